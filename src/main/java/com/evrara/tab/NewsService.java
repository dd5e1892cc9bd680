package com.evrara.tab;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// To be written under the issue "News, messages, dashboard and push messages".
public class NewsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
