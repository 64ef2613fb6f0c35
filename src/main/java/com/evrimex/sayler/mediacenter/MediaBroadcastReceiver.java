/*
 * Launches activities from system broadcasts according to the auto_app and demo preferences. On
 * boot, "filemanager" starts the file manager and "disable" stops any later auto-launch. Other
 * values wait for a connectivity broadcast while some network is connected, then start TV playback
 * for "iptv" or the main activity for "application". Separately, when demo is on, boot and
 * media-mount broadcasts start demo playback if LibIMC returns any demos.
 */
package com.evrimex.sayler.mediacenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class MediaBroadcastReceiver extends BroadcastReceiver 
{	
	/**
	 * A static field, so it lasts only as long as the process; once it is true, connectivity
	 * broadcasts launch nothing.
	 */
	private static boolean mLaunched = false;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		String action = intent.getAction();
		String launch;
		if(Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			launch = shared.getString("auto_app", "disable");
			if("filemanager".equals(launch))
			{
				Intent intentFileManager = new Intent(context, FileManager.class);
				intentFileManager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentFileManager);
				mLaunched = true;			
			}
			else if("disable".equals(launch))
				mLaunched = true;
		}
		if(!mLaunched)
		{
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{ 
				if(isConnected(context))
				{
					launch = shared.getString("auto_app", "disable");
					Intent intentLaunch = null;
					if("iptv".equals(launch))
						intentLaunch = new Intent(context, TVPlayback.class);
					else if("application".equals(launch))
						intentLaunch = new Intent(context, MainActivity.class);
					if(intentLaunch != null)
					{
						intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentLaunch);					
					}
					// Set even when the preference names no activity, so only the first connected
					// broadcast is acted on.
					mLaunched = true;
				}
			}
		}
		// The demo preference counts as on when it has never been set.
		if(shared.getBoolean("demo", true))
		{
			if(Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MEDIA_MOUNTED.equals(action))
			{
				ArrayList<Item> list = LibIMC.getDemos();
				if(list != null && list.size() > 0)
				{
					Intent intentDemos = new Intent(context, DemoPlayback.class);
					intentDemos.putParcelableArrayListExtra(Media.EXTRA_LIST, list);
					intentDemos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentDemos.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intentDemos);					
				}
			}
		}
	}
	/**
	 * True when any network reported by ConnectivityManager is in the CONNECTED state, and false
	 * for an empty array.
	 */
	private boolean isConnected(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = connectivity.getAllNetworkInfo();		
		for(int i = 0; i < networkInfo.length; i++)
		   	if(networkInfo[i].getState().equals(NetworkInfo.State.CONNECTED))
		   		return true;
		return false;
	}
}
