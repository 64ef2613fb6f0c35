/*
 * Ties the LibIMC web service to this Android service's lifetime, starting it on creation and
 * stopping it on destruction; binding returns null.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WebService extends Service {
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LibIMC.startWebService(this);
	}
	
	@Override
	public void onDestroy() {
		LibIMC.stopWebService();
		super.onDestroy();
	}
}
