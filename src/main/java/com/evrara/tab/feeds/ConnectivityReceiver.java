/*
 * Reports network changes to a listener. bind registers for connectivity broadcasts and keeps the
 * context as listener when it implements OnNetworkAvailableListener; unbind unregisters and drops
 * it. Each broadcast reads the active network again and calls one of the two callbacks. unbind
 * needs an earlier bind on the same context, since Android throws when an unregistered receiver is
 * unregistered.
 */
package com.evrara.tab.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the connectivity broadcasts while bound and tells the bound context, when it is an
 * OnNetworkAvailableListener, whether the network is there.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public interface OnNetworkAvailableListener {
		public void onNetworkAvailable();
		public void onNetworkUnavailable();
	}

	private ConnectivityManager connectivityManager;
	private OnNetworkAvailableListener listener = null;

	public ConnectivityReceiver(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void bind(Context context) {
		// A context that doesn't implement the interface still registers, but its broadcasts are
		// ignored; hasConnection and getConnectionType still work.
		if (context instanceof OnNetworkAvailableListener) {
			listener = (OnNetworkAvailableListener) context;
		}
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unbind(Context context) {
		context.unregisterReceiver(this);
		listener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			if (hasConnection()) {
				listener.onNetworkAvailable();
			} else {
				listener.onNetworkUnavailable();
			}
		}
	}

	public boolean hasConnection() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network (null) counts as no connection.
		return networkInfo != null && networkInfo.isConnected();
	}

	public String getConnectionType() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Gives "none" without an active network, and otherwise the platform's type name, such as
		// WIFI or MOBILE.
		return networkInfo == null ? "none" : networkInfo.getTypeName();
	}
}
