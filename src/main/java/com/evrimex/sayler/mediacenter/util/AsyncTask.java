/*
 * Runs a subclass's doInBackground on a thread from one cached pool shared by every task, and when
 * it returns true posts onPostExecute to a handler on the main looper. The cancel flag is checked
 * before the background work, after it, and again on the main thread just before onPostExecute. So
 * cancel skips any step not yet begun, but it does not interrupt a doInBackground that is already
 * running.
 */
package com.evrimex.sayler.mediacenter.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncTask {
    private static final Executor sExecutor = Executors.newCachedThreadPool();
    private final AtomicBoolean canceled = new AtomicBoolean();
    private static Handler sHandler;

    protected AsyncTask() {
    }

    public void cancel() {
        canceled.set(true);
    }

    protected abstract boolean doInBackground();

    public void execute() {
        sExecutor.execute(new BackgroundRunnable(this));
    }

    /**
     * Created lazily under the class lock, so pool threads finishing at the same time share one
     * main-looper handler.
     */
    private static Handler getHandler() {
        synchronized (AsyncTask.class) {
            if (sHandler == null)
                sHandler = new Handler(Looper.getMainLooper());
            return sHandler;
        }
    }

    protected abstract void onPostExecute();

    final boolean isCancelled() {
        return canceled.get();
    }

    static class BackgroundRunnable implements Runnable {
        private AsyncTask _task;

        BackgroundRunnable(AsyncTask task) {
            _task = task;
        }

        public void run() {
            if (!_task.isCancelled() &&
                    !Thread.currentThread().isInterrupted()) {
                // A false result means no foreground step is posted at all.
                if (_task.doInBackground()) {
                    if (!_task.isCancelled()) {
                        getHandler().post(new ForegroundRunnable(_task));
                    }
                }
            }
        }
    }

    static class ForegroundRunnable implements Runnable {
        private AsyncTask _task;

        ForegroundRunnable(AsyncTask task) {
            _task = task;
        }

        public void run() {
            if (!_task.isCancelled()) {
                _task.onPostExecute();
            }
        }
    }
}
