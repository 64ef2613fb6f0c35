/*
 * Starts activities automatically when a broadcast arrives, based on the shared app preferences.
 * The "auto_app" preference picks what opens at boot or when a network connects. The "launched"
 * field keeps that choice to one launch per receiver instance. Separately, when the "demo"
 * preference is on, LibIMC supplies a demo list that is played by DemoPlayback if the demo type
 * matches the broadcast.
 */
package com.evrimex.sayler.mediacenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrimex.sayler.mediacenter.util.Demo;

import java.util.Collections;
import java.util.Random;

public class MediacenterBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Becomes true once a boot or connectivity launch has been handled, so later connectivity
	 * broadcasts on the same instance skip the auto-launch.
	 */
	private boolean launched=false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing "auto_app" preference counts as "disable".
		SharedPreferences shared=Mediacenter.getAppPreferences();
		String auto=shared.getString("auto_app", "disable");
		String action=intent.getAction();
		boolean isBooted=Intent.ACTION_BOOT_COMPLETED.equals(action);
		// True only for a connectivity broadcast while at least one network reports CONNECTED; a
		// boot broadcast always leaves this false.
		boolean isConnected=ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && isNetworkConnected(context);
		if (isBooted)
		{
			if ("filemanager".equals(auto))
			{
				Intent i=new Intent();
				i.setClassName(context.getPackageName(), "com.evrimex.sayler.mediacenter.FileManager");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				launched=true;
			}
			else if ("disable".equals(auto))
				launched=true;
		}
		if (!launched && isConnected)
		{
			Intent i=null;
			if ("iptv".equals(auto))
				i=new Intent(context, TVPlayback.class);
			else if ("application".equals(auto))
				i=new Intent(context, MainActivity.class);
			if (i!=null)
			{
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			// Set even when no activity matched, so an unknown "auto_app" value is also settled
			// after one connection.
			launched=true;
		}
		// The demo check runs whatever the launch branches did, and it is on unless the preference
		// is set to false.
		if (shared.getBoolean("demo", true))
		{
			Demo demo=LibIMC.getDemos();
			if (demo!=null && demo.items!=null)
			{
				if (shared.getBoolean("random", false))
					Collections.shuffle(demo.items, new Random(System.nanoTime()));
				// Type 3 plays on boot or media mount; type 5 plays when a network connects.
				if ((demo.type==3 && (isBooted || Intent.ACTION_MEDIA_MOUNTED.equals(action))) || (demo.type==5 && isConnected))
				{
					Intent i=new Intent(context, DemoPlayback.class);
					i.putParcelableArrayListExtra("LIST", demo.items);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Together with NEW_TASK, CLEAR_TASK clears any existing task, so the demo
					// starts alone in a fresh task.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(i);
				}
			}
		}
	}
	
	/**
	 * Scans every network and returns true as soon as one is CONNECTED; with no
	 * ConnectivityManager it returns false.
	 */
	private boolean isNetworkConnected(Context context)
	{
		ConnectivityManager manager=(ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager!=null)
		{
			NetworkInfo[] info=manager.getAllNetworkInfo();
			for (NetworkInfo ni : info)
				if (ni.getState().equals(NetworkInfo.State.CONNECTED))
					return true;
		}
		return false;
	}
}
