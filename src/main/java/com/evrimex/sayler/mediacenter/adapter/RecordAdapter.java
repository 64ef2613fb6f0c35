package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.Record;

import java.util.ArrayList;

/**
 * Rows of the recording schedule: begin, end, title, state (with its weekdays) and the amount
 * written. Reads the given list on every call, so refilling it needs only notifyDataSetChanged.
 */
public class RecordAdapter extends BaseAdapter {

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

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<Record> mArray = null;

    private String getWeekdays(int weekdays) {
    	String s = "";
    	// A day matches only when all bits of its flag are set in weekdays. For example, a value
    	// holding just the Monday and Friday flags gives those two labels joined by ", ".
    	for (int day = 0; day < week_days.length; day++) {
    		if ((week_days[day] & weekdays) == week_days[day]) {
    			if (s.length() > 0) s += ", ";
    			s += mContext.getString(week_string_days[day]);
    		}
    	}
    	return s;
    }

    private String getState(int state) {
    	// States outside the array show "?" instead of failing on the lookup.
    	return state >= 0 && state < states.length ? mContext.getString(states[state]) : "?";
    }

	static class ItemHolder {
		TextView begin = null;
		TextView end = null;
		TextView label = null;
		TextView state = null;
		TextView written = null;
	}

	public RecordAdapter(Context context, ArrayList<Record> array) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mArray = array;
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
			holder.state.setTextColor(mContext.getResources().getColor(colors[item.state]));
		String state = getState(item.state);
		if (item.weekdays > 0) state += " (" + getWeekdays(item.weekdays) + ")";
		holder.state.setText(state);
		holder.written.setText(item.written);
		// A written value of "0" hides the field.
		holder.written.setVisibility("0".equals(item.written) ? View.GONE : View.VISIBLE);
		return v;
	}
}
