/*
 * Reacts to boot, connectivity and media-mounted broadcasts. Using the "auto_app" preference, it
 * starts at most one app screen per process: the file manager at boot, or the IPTV or main screen
 * once the network is up. Each connectivity change is reported to LibIMC.sysevent as connect or
 * disconnect, and when demos are enabled it may start DemoPlayback with the demo list.
 */
package com.evrimex.sayler.mediacenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.evrimex.sayler.mediacenter.util.Demo;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class StartReceiver extends BroadcastReceiver {
	/**
	 * Stops the auto-launch from repeating for the life of the process (each broadcast gets a new
	 * receiver instance).
	 */
	private static boolean launched = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = Mediacenter.getAppPreferences();
		String app = pref.getString("auto_app", "disable");
		String action = intent.getAction();
		boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
		// True only for a connectivity broadcast that arrives while the network is connected.
		boolean connect = ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && Util.isNetworkConnected(context);

		// At boot only "filemanager" launches right away and "disable" is marked as done; "iptv"
		// and "application" wait for a connection.
		if (boot) {
			if ("filemanager".equals(app)) {
				Intent launch = new Intent();
				launch.setClassName(context.getPackageName(), "com.evrimex.sayler.mediacenter.FileManager");
				// A receiver's context is not an activity, so the new task flag is needed to start
				// one.
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
				launched = true;
			} else if ("disable". equals(app)) {
				launched = true;
			}
		}

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			HashMap<String, String> map = new HashMap<String, String>();
			// Every connectivity broadcast is reported, including losing the connection.
			map.put("type", connect ? "connect" : "disconnect");
			LibIMC.sysevent(map);
		}

		if (!launched && connect) {
			Intent launch = null;
			if ("iptv".equals(app)) {
				launch = new Intent(context, TVPlayback.class);
			} else if ("application".equals(app)) {
				launch = new Intent(context, MainActivity.class);
			}
			if (launch != null) {
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
			}
			// Set even when the preference matched no launch target, so later broadcasts stop
			// trying.
			launched = true;
		}

		// Demos are on unless the preference was turned off.
		if (pref.getBoolean("demo", true)) {
			Demo demos = LibIMC.getDemos();
			if (demos != null && demos.items != null) {
				if (pref.getBoolean("random", false))
					Collections.shuffle(demos.items, new Random(System.nanoTime()));
				// Type 3 starts on boot or media mount and type 5 on a network connection; other
				// types start nothing.
				if ((demos.type == 3 && (boot || Intent.ACTION_MEDIA_MOUNTED.equals(action))) ||
						(demos.type == 5 && connect)) {
					Intent launch = new Intent(context, DemoPlayback.class);
					launch.putParcelableArrayListExtra("LIST", demos.items);
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// With the clear flags the demo starts in a fresh task that replaces whatever
					// that task held.
					launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(launch);
				}
			}
		}
	}
}
