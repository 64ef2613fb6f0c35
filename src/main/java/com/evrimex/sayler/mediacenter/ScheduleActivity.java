/*
 * Lists recording schedules and keeps them current by polling. onCreate shows LibIMC.getRecords()
 * at once, then starts a RefreshTask. Each task merges a fresh record list into its own copy in
 * the background, swaps the copy into the adapter's list on the UI thread, and posts the next task
 * 5 seconds later. Tapping a record offers actions chosen by its state.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.adapter.RecordAdapter;

import java.util.ArrayList;

public class ScheduleActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Created on the UI thread, so it runs the delayed start of each next refresh there.
	 */
	private Handler mHandler = new Handler();
	private ListView mList = null;
	private ArrayList<Record> mArray = null;
	private RecordAdapter mAdapter = null;
	/**
	 * Replaced by each new cycle, so onDestroy cancels the task that is running or last ran.
	 */
	private RefreshTask mTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule);
        mList = (ListView)findViewById(R.id.schedule_listview);
        mArray = new ArrayList<Record>();
        mAdapter = new RecordAdapter(this, mArray);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        ArrayList<Record> array = LibIMC.getRecords();
        if (array != null) {
        	mArray.addAll(array);
        	mAdapter.notifyDataSetChanged();
        }
		mTask = new RefreshTask();
		mTask.execute();
    }

    @Override
    protected void onDestroy() {
    	// Ends the refresh loop: drops the queued next cycle, and a cancelled task schedules none.
    	mHandler.removeCallbacksAndMessages(null);
    	mTask.cancel(false);
    	super.onDestroy();
    }

    /**
     * The actions call LibIMC only; the list changes when a later refresh reads the records again.
     * Cancel is offered for running records, resume for canceled ones and states at or above
     * STATE_ERROR, and remove for all.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	final Record item = mArray.get(position);
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.action);
		if (item.state == Record.STATE_RUNNING) {
			dialog.addItem(R.string.cancel, 0, new MessageDialog.OnItemClickListener() {
				public void onItemClick(MessageDialog.Item it, int index) {
					LibIMC.cancelRecord(item.id);
			    }
			});
		}
		if (item.state == Record.STATE_CANCELED || item.state >= Record.STATE_ERROR) {
			dialog.addItem(R.string.resume, 0, new MessageDialog.OnItemClickListener() {
				public void onItemClick(MessageDialog.Item it, int index) {
					LibIMC.resumeRecord(item.id);
			    }
			});
		}
		dialog.addItem(R.string.remove, 0, new MessageDialog.OnItemClickListener() {
			public void onItemClick(MessageDialog.Item it, int index) {
				LibIMC.removeRecord(item.id);
			}
		});
		dialog.show();
    }

	public class RefreshTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Record> mTaskArray = new ArrayList<Record>();

		public RefreshTask() {
			// Copies references, so these records are the same objects mArray holds, and the
			// updates below change them in place.
			mTaskArray.addAll(mArray);
		}

		/**
		 * Linear search by id; returns null when the array is null or has no match.
		 */
		private Record find(ArrayList<Record> array, long id) {
			if (array != null) {
		        for (int i = 0; i < array.size(); i++) {
		        	if (array.get(i).id == id) return array.get(i);
		        }
	        }
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<Record> array = LibIMC.getRecords();
			if (array != null) {
	            int i = 0;
	            Record item = null;
	            Record cur = null;
	            for (i = 0; i < array.size(); i++) {
	            	item = array.get(i);
	            	cur = find(mTaskArray, item.id);
	            	// Records that are new in this poll are appended; known ones keep their object
	            	// and take the new field values.
	            	if (cur == null) {
	            		mTaskArray.add(item);
	            	} else {
						cur.begin = item.begin;
						cur.end = item.end;
						cur.state = item.state;
						cur.title = item.title;
						cur.url = item.url;
						cur.weekdays = item.weekdays;
						cur.written = item.written;
	            	}
	            }
	            // Drops records that the poll no longer returns.
	            for (i = 0; i < mTaskArray.size(); i++) {
	            	item = mTaskArray.get(i);
	            	cur = find(array, item.id);
	            	if (cur == null) {
	            		mTaskArray.remove(item);
	            		// the next record has shifted into slot i
	            		i--;
	            	}
	            }
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// mArray changes only here on the UI thread, keeping the adapter's list in step with
			// notifyDataSetChanged.
			mArray.clear();
			mArray.addAll(mTaskArray);
        	mAdapter.notifyDataSetChanged();
        	mHandler.postDelayed(new Runnable() {
					public void run() {
						mTask = new RefreshTask();
						mTask.execute();
					}
				}, 5000);
		}
	}

}
