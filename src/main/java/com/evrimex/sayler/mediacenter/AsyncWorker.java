/*
 * Runs doInBackground() on a shared cached thread pool. If it returns true and the thread was not
 * interrupted, the same object is posted to the main looper, where the second run() call sees
 * mRunning set and invokes onPostExecute(). Subclasses override both hooks.
 */
package com.evrimex.sayler.mediacenter;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncWorker implements Runnable {

	private static ExecutorService mExecutor = Executors.newCachedThreadPool();
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mRunning = false;

	public void execute() {
		mExecutor.execute(this);
	}

	public void run() {
		if (!mRunning) {
			mRunning = true;
			if (doInBackground() && !Thread.currentThread().isInterrupted())
				mHandler.post(this);
		}
		else {
			onPostExecute();
		}
	}

	public boolean doInBackground() {
		return false;
	}

	public void onPostExecute() {
	}

}
