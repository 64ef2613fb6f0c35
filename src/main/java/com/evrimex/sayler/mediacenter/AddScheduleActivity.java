/*
 * Collects a recording schedule from the user (label, begin and end times, an optional weekday
 * mask and a target device) and submits it through LibIMC.addRecord. The launching intent prefills
 * the form. Choosing an entry in the type spinner calls refresh(), which toggles the weekday
 * checkboxes and records the mode. getWeekdays() later reads that mode to decide whether the
 * checkboxes count. The device spinner reads mDevices, which gets an automatic entry at position 0
 * that maps to a null device on submit.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AddScheduleActivity extends Activity {

	/**
	 * Intent extra keys read in onCreate: callers pass the title and url, and may pass begin and
	 * end strings to override the default time window.
	 */
	public static String TITLE = "title";
	public static String URL   = "url";
	public static String BEGIN = "begin";
	public static String END   = "end";

	/**
	 * These values equal the positions in the mType spinner, because refresh() compares the
	 * position with them directly.
	 */
	private static int MODE_PERIOD   = 0;
	private static int MODE_WEEKDAYS = 1;

	private EditText  mLabel;
	private Spinner   mType;
	private EditText  mBegin;
	private EditText  mEnd;
	private LinearLayout mWeek;
	private CheckBox  mWeek1;
	private CheckBox  mWeek2;
	private CheckBox  mWeek3;
	private CheckBox  mWeek4;
	private CheckBox  mWeek5;
	private CheckBox  mWeek6;
	private CheckBox  mWeek7;
	private Spinner   mDevice;

	/**
	 * The last type position seen by refresh(), which getWeekdays() uses to decide whether the
	 * weekday checkboxes contribute anything.
	 */
	private int mMode = MODE_PERIOD;
	private String mUrl;
	private ArrayList<Device> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.addschedule);

        mLabel = (EditText)findViewById(R.id.addschedule_label);
        mType  = (Spinner)findViewById(R.id.addschedule_type);
        mBegin = (EditText)findViewById(R.id.addschedule_begin);
        mEnd   = (EditText)findViewById(R.id.addschedule_end);
        mWeek  = (LinearLayout)findViewById(R.id.addschedule_week);
        mWeek1 = (CheckBox)findViewById(R.id.addschedule_week1);
        mWeek2 = (CheckBox)findViewById(R.id.addschedule_week2);
        mWeek3 = (CheckBox)findViewById(R.id.addschedule_week3);
        mWeek4 = (CheckBox)findViewById(R.id.addschedule_week4);
        mWeek5 = (CheckBox)findViewById(R.id.addschedule_week5);
        mWeek6 = (CheckBox)findViewById(R.id.addschedule_week6);
        mWeek7 = (CheckBox)findViewById(R.id.addschedule_week7);
        mDevice = (Spinner)findViewById(R.id.addschedule_device);

        Intent intent = getIntent();
        mLabel.setText(intent.getStringExtra(TITLE));

        // The spinner position goes straight to refresh(), which relies on positions matching the
        // MODE constants.
        mType.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				refresh(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        mUrl = intent.getStringExtra(URL);
        String begin = intent.getStringExtra(BEGIN);
        // End is taken from the intent only when begin is present and may then be null. Otherwise
        // begin is now and end is 3600000 ms (one hour) later, so a begin of 20:15 gives an end of
        // 21:15 on the same formatted pattern.
        if (begin != null) {
        	mBegin.setText(begin);
        	mEnd.setText(intent.getStringExtra(END));
        } else {
            Date dt = new Date();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    		mBegin.setText(df.format(dt));
    		dt.setTime(dt.getTime() + 3600000);
    		mEnd.setText(df.format(dt));
    	}

        // Position 0 becomes the automatic entry with a null path, which onClick turns into a null
        // device argument.
        mDevices = LibIMC.getDevices();
        mDevices.add(0, new Device(getString(R.string.deviceauto), null, ""));
		// Hand-written adapter that reads mDevices directly; observer registration calls are
		// ignored, so later changes to the list are not announced to the spinner.
		mDevice.setAdapter(new SpinnerAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				Device device = (Device)getItem(position);
				ItemHolder holder;
				// Row views are inflated once and their TextViews cached in an ItemHolder tag, so
				// a recycled convertView only gets new text.
				if (v == null) {
					v = getLayoutInflater().inflate(R.layout.device_item_row, parent, false);
					holder = new ItemHolder();
					holder.label = (TextView)v.findViewById(R.id.device_item_row_label);
					holder.free = (TextView)v.findViewById(R.id.device_item_row_free);
					v.setTag(holder);
				}
				else {
					holder = (ItemHolder)v.getTag();
				}
				holder.label.setText(device.label);
				holder.free.setText(device.free);
				return v;
			}
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return getView(position, convertView, parent);
			}
			public int getCount() {
				return mDevices.size();
			}
			public Object getItem(int position) {
				return mDevices.get(position);
			}
			public long getItemId(int position) {
				return position;
			}
			public int getItemViewType(int position) {
				return 0;
			}
			public int getViewTypeCount() {
				return 0;
			}
			public boolean hasStableIds() {
				return false;
			}
			public boolean isEmpty() {
				return mDevices.size() == 0;
			}
			public void registerDataSetObserver(DataSetObserver observer) {
			}
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}
		});

        ((Button)findViewById(R.id.addschedule_add)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	String device = null;
		    	// Only entries with a non-null path send their label as the device; the automatic
		    	// entry at position 0 sends null.
		    	int idx = mDevice.getSelectedItemPosition();
		    	if (mDevices.get(idx).path != null)
		    		device = mDevices.get(idx).label;
		    	int retval = LibIMC.addRecord(
		    			mLabel.getText().toString(),
		    			mUrl,
		    			mBegin.getText().toString(),
		    			mEnd.getText().toString(),
		    			getWeekdays(),
		    			device);
		    	// Only the three listed error codes show the error toast and keep the screen open;
		    	// every other return value is treated as success and closes the activity.
		    	switch (retval) {
		    	case LibIMC.RECORD_ERR_URL:
		    	case LibIMC.RECORD_ERR_BEGIN:
		    	case LibIMC.RECORD_ERR_END:
		    		Toast.makeText(AddScheduleActivity.this, R.string.schedule_error, Toast.LENGTH_SHORT).show();
		    		break;
		    	default:
		    		Toast.makeText(AddScheduleActivity.this, R.string.schedule_success, Toast.LENGTH_SHORT).show();
		    		finish();
		    		break;
		    	}
			}
        });

        ((Button)findViewById(R.id.addschedule_cancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
        });
    }

    /**
     * Shows the weekday row only in weekday mode. On a switch from period to weekdays, the regex
     * drops a leading "digits-digits-digits " date, so "…-…-… 20:15" becomes "20:15". Switching
     * back does not restore the dates.
     */
    private void refresh(int position) {
    	mWeek.setVisibility(position == MODE_WEEKDAYS ? View.VISIBLE : View.GONE);
    	if (position == MODE_WEEKDAYS && mMode == MODE_PERIOD) {
    		mBegin.setText(mBegin.getText().toString().replaceAll("\\d+-\\d+-\\d+ ", ""));
    		mEnd.setText(mEnd.getText().toString().replaceAll("\\d+-\\d+-\\d+ ", ""));
    	}
    	mMode = position;
    }

    /**
     * Builds a bit mask by OR-ing one Record constant per checked box; for example, the second and
     * sixth boxes give MONDAY | FRIDAY. In period mode the result is always 0.
     */
    private int getWeekdays() {
    	int weekdays = 0;
    	if (mMode == MODE_WEEKDAYS) {
    		if (mWeek1.isChecked()) weekdays |= Record.SUNDAY;
    		if (mWeek2.isChecked()) weekdays |= Record.MONDAY;
    		if (mWeek3.isChecked()) weekdays |= Record.TUESDAY;
    		if (mWeek4.isChecked()) weekdays |= Record.WEDNESDAY;
    		if (mWeek5.isChecked()) weekdays |= Record.THURSDAY;
    		if (mWeek6.isChecked()) weekdays |= Record.FRIDAY;
    		if (mWeek7.isChecked()) weekdays |= Record.SATURDAY;
    	}
    	return weekdays;
    }

	static class ItemHolder {
		TextView label;
		TextView free;
	}

}
