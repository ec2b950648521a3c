package com.calrador.talkjockey.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bare service that does not support binding.
 */
public class APIService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
