package com.evrara.tab;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrara.tab.tasks.AsyncTaskCompleteListener;
import com.evrara.tab.tasks.NewsTask;

/**
 * Fetches one news article through NewsTask (feed and cache) and answers on the caller's Messenger
 * with the XML in "newsList". A failed fetch gets no answer: the caller's timeout reports it.
 */
public class NewsService extends Service implements AsyncTaskCompleteListener<String> {

	Messenger messenger;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		messenger = intent.getParcelableExtra("MESSENGER");
		new NewsTask(this, intent.getStringExtra("id"), intent.getStringExtra("type"), this).execute();
		// Not restarted if killed; the caller's timeout covers a lost fetch.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskComplete(String news) {
		Message message = Message.obtain();
		message.getData().putString("newsList", news);
		try {
			messenger.send(message);
		} catch (RemoteException e) {
		}
		stopSelf();
	}

	@Override
	public void onTaskCancelled(String result) {
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
