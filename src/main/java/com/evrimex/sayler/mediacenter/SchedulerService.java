/*
 * Starts MediaService and the native scheduler through LibIMC when created. On destroy it stops
 * only the scheduler, so MediaService keeps running.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SchedulerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, MediaService.class));
        LibIMC.startScheduler(this);
    }

    @Override
    public void onDestroy() {
        LibIMC.stopScheduler();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }
}
