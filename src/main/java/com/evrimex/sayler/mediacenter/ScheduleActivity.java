package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists recording schedule entries and polls LibIMC every 5 seconds to refresh them. Tapping an
 * entry offers cancel, resume or remove, depending on its state.
 */
public class ScheduleActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Index-aligned with week_string_days. Each entry is a day flag tested against a record's
	 * weekdays bitmask.
	 */
	private static int week_days[] = {
		Record.SUNDAY,
		Record.MONDAY,
		Record.TUESDAY,
		Record.WEDNESDAY,
		Record.THURSDAY,
		Record.FRIDAY,
		Record.SATURDAY,
	};

	private static int week_string_days[] = {
		R.string.week1,
		R.string.week2,
		R.string.week3,
		R.string.week4,
		R.string.week5,
		R.string.week6,
		R.string.week7,
	};

	/**
	 * Indexed by record state, and colors must keep the same length and order.
	 */
	private static int states[] = {
		R.string.state_idle,
		R.string.state_prepare,
		R.string.state_record,
		R.string.state_complete,
		R.string.state_completed,
		R.string.state_cancel,
		R.string.state_canceled,
		R.string.state_error,
		R.string.state_error_reading,
		R.string.state_error_writing
	};

	private static int colors[] = {
		R.color.text,
		R.color.text,
		R.color.red,
		R.color.yellow,
		R.color.green,
		R.color.text,
		R.color.text,
		R.color.yellow,
		R.color.yellow,
		R.color.yellow
	};

	private Handler mHandler = new Handler();
	private ListView mList = null;
	private ArrayList<Record> mArray = null;
	private Adapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.schedule);
        mList = (ListView)findViewById(R.id.schedule_listview);
        mArray = new ArrayList<Record>();
        mAdapter = new Adapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        // The first load runs synchronously, so the list is filled before the first background
        // refresh.
        ArrayList<Record> array = LibIMC.getRecords();
        if (array != null) {
        	mArray.addAll(array);
        	mAdapter.notifyDataSetChanged();
        }
		RefreshTask task = new RefreshTask();
		task.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Captured as final so the dialog callbacks act on the tapped record, even if mArray is
    	// refilled before a choice is made.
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
		// Offering resume relies on every error state being numbered at or above STATE_ERROR.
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

    private String getWeekdays(int weekdays) {
    	String s = "";
    	// A day matches only when all bits of its flag are set in weekdays. For example, a value
    	// holding just the Monday and Friday flags gives those two labels joined by ", ".
    	for (int day = 0; day < week_days.length; day++) {
    		if ((week_days[day] & weekdays) == week_days[day]) {
    			if (s.length() > 0) s += ", ";
    			s += getString(week_string_days[day]);
    		}
    	}
    	return s;
    }

    private String getState(int state) {
    	// States outside the array show "?" instead of failing on the lookup.
    	return state >= 0 && state < states.length ? getString(states[state]) : "?";
    }

	static class ItemHolder {
		TextView begin = null;
		TextView end = null;
		TextView label = null;
		TextView state = null;
		TextView written = null;
	}

	public class Adapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public Adapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mArray != null ? mArray.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mArray != null ? mArray.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.listview_item_schedule, parent, false);
				ItemHolder holder = new ItemHolder();
				holder.begin = (TextView)v.findViewById(R.id.listview_item_schedule_begin);
				holder.end = (TextView)v.findViewById(R.id.listview_item_schedule_end);
				holder.label = (TextView)v.findViewById(R.id.listview_item_schedule_title);
				holder.state = (TextView)v.findViewById(R.id.listview_item_schedule_state);
				holder.written = (TextView)v.findViewById(R.id.listview_item_schedule_written);
				v.setTag(holder);
			}
			ItemHolder holder = (ItemHolder)v.getTag();
			Record item = (Record)getItem(position);
			holder.begin.setText(item.begin);
			holder.end.setText(item.end);
			holder.label.setText(item.title);
			// The color is set only for known states, so any other state keeps the color the
			// recycled view last had.
			if (item.state >= 0 && item.state < colors.length) 
				holder.state.setTextColor(getResources().getColor(colors[item.state]));
			String state = getState(item.state);
			if (item.weekdays > 0) state += " (" + getWeekdays(item.weekdays) + ")";
			holder.state.setText(state);
			holder.written.setText(item.written);
			// A written value of "0" hides the field.
			holder.written.setVisibility("0".equals(item.written) ? View.GONE : View.VISIBLE);
			return v;
		}

	}

	/**
	 * One refresh cycle. It merges fresh records into a copy of mArray by id, swaps the result
	 * into mArray on the UI thread and schedules the next cycle.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Record> mTaskArray = new ArrayList<Record>();

		public RefreshTask() {
			// The copy is made on the UI thread at creation. The list belongs to the task, but its
			// Record objects are the same ones mArray holds.
			mTaskArray.addAll(mArray);
		}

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
	            // Drops records the library no longer reports.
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
			mArray.clear();
			mArray.addAll(mTaskArray);
        	mAdapter.notifyDataSetChanged();
        	// Each cycle schedules the next one 5000 ms after it finishes.
        	mHandler.postDelayed(new Runnable() {
					public void run() {
						RefreshTask task = new RefreshTask();
						task.execute();
					}
				}, 5000);
		}
	}

}
