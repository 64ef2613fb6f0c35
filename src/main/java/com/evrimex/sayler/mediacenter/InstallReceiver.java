/*
 * On Android 10 and later, reacts to two broadcasts. A package-replaced broadcast relaunches
 * MainActivity with PACKAGE_UPDATED set. An install-complete broadcast whose status asks for user
 * action starts the confirmation intent it carries. Both starts add FLAG_ACTIVITY_NEW_TASK because
 * they are launched from a receiver's context rather than an activity.
 */
package com.evrimex.sayler.mediacenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.evrimex.sayler.mediacenter.util.Update;
import com.evrimex.sayler.mediacenter.util.Util;

public class InstallReceiver extends BroadcastReceiver {

	public static final String PACKAGE_UPDATED = "PACKAGE_UPDATED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Util.hasAndroid10())
			if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
				Intent i = new Intent(context, MainActivity.class);
				i.putExtra(PACKAGE_UPDATED, true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} else if(Update.ACTION_INSTALL_COMPLETE.equals(intent.getAction())
					&& intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(confirm);
			}
	}
}
