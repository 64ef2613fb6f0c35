/*
 * Collects a recording schedule and submits it through LibIMC.addRecord: a title, source URL,
 * begin and end, an optional weekday mask and a target device. Callers set it up with the chained
 * setCaption, setSource and setPeriod, which store values in fields and also push them into the
 * views once those exist. Text watchers and the checkbox and spinner listeners keep the fields in
 * step with the views. onSaveInstanceState persists the fields and onCreate restores them, so the
 * views can be rebuilt from the fields alone. A successful submit or a cancel pops the back stack.
 */
package com.evrimex.sayler.mediacenter.app;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.Device;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AddScheduleFragment extends BaseFragment implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Mode values must equal positions in the type spinner, since the selected position is passed
	 * straight to setMode.
	 */
	private final static int MODE_PERIOD = 0;
	private final static int MODE_WEEKDAYS = 1;

	public static String EXTRA_CAPTION = "CAPTION";
	public static String EXTRA_TITLE = "TITLE";
	public static String EXTRA_URL = "URL";
	public static String EXTRA_BEGIN = "BEGIN";
	public static String EXTRA_END = "END";
	public static String EXTRA_MODE = "MODE";
	public static String EXTRA_WEEKDAYS = "WEAKDAYS";
	public static String EXTRA_DEVICE = "DEVICE";

	/**
	 * Bit mask with every day set; it is the default, so a new weekday schedule covers the whole
	 * week.
	 */
	private final static int ALL_WEEKDAYS = Record.SUNDAY | Record.MONDAY | Record.TUESDAY | Record.WEDNESDAY | Record.THURSDAY | Record.FRIDAY | Record.SATURDAY;

	private boolean mCaption = false;
	private int mMode = MODE_PERIOD;
	private int mWeekdays = ALL_WEEKDAYS;
	private String mTitle;
	private String mURL;
	private String mBegin;
	private String mEnd;
	private String mDevice;

	private EditText mTitleView;
	private EditText mBeginView;
	private EditText mEndView;
	private LinearLayout mWeekLayout;

	private ArrayList<Device> mDevices;

	/**
	 * Index i here pairs with mWeekdaysView[i], whose checkboxes are bound in order week1 to
	 * week7, so both arrays must keep the same order.
	 */
	private int[] WEEKDAYS = new int[]
	{ Record.SUNDAY, Record.MONDAY, Record.TUESDAY, Record.WEDNESDAY, Record.THURSDAY, Record.FRIDAY, Record.SATURDAY };

	private CheckBox[] mWeekdaysView = new CheckBox[7];

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			mCaption = savedInstanceState.getBoolean(EXTRA_CAPTION);
			mMode = savedInstanceState.getInt(EXTRA_MODE);
			mTitle = savedInstanceState.getString(EXTRA_TITLE);
			mURL = savedInstanceState.getString(EXTRA_URL);
			mWeekdays = savedInstanceState.getInt(EXTRA_WEEKDAYS);
			mBegin = savedInstanceState.getString(EXTRA_BEGIN);
			mEnd = savedInstanceState.getString(EXTRA_END);
			mDevice = savedInstanceState.getString(EXTRA_DEVICE);
		} else
		{
			// setPeriod may already have filled mBegin before onCreate, and only then is the
			// default skipped. Otherwise begin is now and end is 3600 × 1000 ms later, so 14:05
			// gives 15:05.
			if (TextUtils.isEmpty(mBegin))
			{
				Date date = new Date();
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				mBegin = format.format(date);
				date.setTime(date.getTime() + 3600 * 1000);
				mEnd = format.format(date);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_add_schedule, container, false);
		// Caption mode lays a translucent black background (alpha 0x9f) under the form and shows
		// the caption view.
		if (mCaption)
		{
			view.setBackgroundColor(0x9f000000);
			view.findViewById(R.id.fragment_add_schedule_caption).setVisibility(View.VISIBLE);
		}

		mTitleView = (EditText) view.findViewById(R.id.fragment_add_schedule_label);
		Spinner spinner = (Spinner) view.findViewById(R.id.fragment_add_schedule_type);
		mBeginView = (EditText) view.findViewById(R.id.fragment_add_schedule_begin);
		mEndView = (EditText) view.findViewById(R.id.fragment_add_schedule_end);
		mWeekLayout = (LinearLayout) view.findViewById(R.id.fragment_add_schedule_week);

		mWeekdaysView[0] = (CheckBox) view.findViewById(R.id.fragment_add_schedule_week1);
		mWeekdaysView[1] = (CheckBox) view.findViewById(R.id.fragment_add_schedule_week2);
		mWeekdaysView[2] = (CheckBox) view.findViewById(R.id.fragment_add_schedule_week3);
		mWeekdaysView[3] = (CheckBox) view.findViewById(R.id.fragment_add_schedule_week4);
		mWeekdaysView[4] = (CheckBox) view.findViewById(R.id.fragment_add_schedule_week5);
		mWeekdaysView[5] = (CheckBox) view.findViewById(R.id.fragment_add_schedule_week6);
		mWeekdaysView[6] = (CheckBox) view.findViewById(R.id.fragment_add_schedule_week7);

		Spinner deviceSpinner = (Spinner) view.findViewById(R.id.fragment_add_schedule_device);

		// Fields are written into the views before the watchers are attached, so this initial fill
		// does not call afterTextChanged.
		mTitleView.setText(mTitle);
		mBeginView.setText(mBegin);
		mEndView.setText(mEnd);
		mTitleView.addTextChangedListener(this);
		mBeginView.addTextChangedListener(this);
		mEndView.addTextChangedListener(this);

		for (int i = 0; i < 7; i++)
		{
			// Each box is checked from its bit in the mask before its listener is attached, so
			// restoring does not rebuild the mask.
			mWeekdaysView[i].setChecked((mWeekdays & WEEKDAYS[i]) != 0);
			mWeekdaysView[i].setOnCheckedChangeListener(this);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				setMode(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});

		// load devices
		mDevices = LibIMC.getDevices();
		// The first entry is the automatic choice, with a null path; inserting it requires
		// getDevices to return a mutable list.
		mDevices.add(0, new Device(getString(R.string.deviceauto), null, ""));
		deviceSpinner.setAdapter(new DeviceAdapter(inflater, mDevices));

		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Device device = mDevices.get(position);
				// The device is remembered by label; choosing the automatic entry stores null,
				// which is what addRecord then receives.
				mDevice = device.path != null ? device.label : null;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});

		// Re-selects the saved device by its label; with no match the spinner keeps its default
		// position.
		if (mDevice != null)
			for (int i = 0; i < mDevices.size(); i++)
			{
				Device device = mDevices.get(i);

				if (mDevice.equals(device.label))
				{
					deviceSpinner.setSelection(i);
					break;
				}
			}

		view.findViewById(R.id.fragment_add_schedule_add).setOnClickListener(this);
		view.findViewById(R.id.fragment_add_schedule_cancel).setOnClickListener(this);

		mWeekLayout.setVisibility(mMode == MODE_WEEKDAYS ? View.VISIBLE : View.INVISIBLE);
		mTitleView.setFocusable(true);
		mTitleView.requestFocus();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Drops view references once the view is gone. setSource and setPeriod test these for
		// null, so afterwards they only update the fields.
		mDevices = null;
		mTitleView = null;
		mBeginView = null;
		mEndView = null;
		mWeekLayout = null;

		for (int i = 0; i < mWeekdaysView.length; i++)
			mWeekdaysView[i] = null;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_CAPTION, mCaption);
		outState.putInt(EXTRA_MODE, mMode);
		outState.putString(EXTRA_TITLE, mTitle);
		outState.putString(EXTRA_URL, mURL);
		outState.putInt(EXTRA_WEEKDAYS, mWeekdays);
		outState.putString(EXTRA_BEGIN, mBegin);
		outState.putString(EXTRA_END, mEnd);
		outState.putString(EXTRA_DEVICE, mDevice);
	}

	/**
	 * Only has an effect if called before onCreateView, the only place the caption flag is read.
	 */
	public AddScheduleFragment setCaption()
	{
		mCaption = true;
		return this;
	}

	/**
	 * Returns this so calls chain. Before the view exists only the fields change, and onCreateView
	 * later copies them in.
	 */
	public AddScheduleFragment setSource(String title, String url)
	{
		mTitle = title;
		mURL = url;

		if (mTitleView != null)
			mTitleView.setText(title);

		return this;
	}

	public AddScheduleFragment setPeriod(String begin, String end)
	{
		mBegin = begin;
		mEnd = end;

		if (mBeginView != null)
			mBeginView.setText(begin);

		if (mEndView != null)
			mEndView.setText(end);

		return this;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{}

	@Override
	public void afterTextChanged(Editable s)
	{
		// One watcher serves all three fields, so every change re-reads all of them rather than
		// only the edited one.
		mTitle = mTitleView.getText() != null ? mTitleView.getText().toString() : null;
		mBegin = mBeginView.getText() != null ? mBeginView.getText().toString() : null;
		mEnd = mEndView.getText() != null ? mEndView.getText().toString() : null;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.fragment_add_schedule_add:
				// The weekday mask is sent only in weekday mode; period mode sends 0.
				int ret = LibIMC.addRecord(mTitle, mURL, mBegin, mEnd, mMode == MODE_WEEKDAYS ? mWeekdays : 0, mDevice);

				switch (ret)
				{
					// error results
					case -3:
					case -2:
					case -1:
						Util.showToast(getActivity(), R.string.schedule_error, Color.RED, R.drawable.ic_action_error);
						break;

					// Any return value other than -1, -2 or -3 counts as success, showing a toast
					// and closing the form. On an error the form stays open.
					default:
						Util.showToast(getActivity(), R.string.schedule_success, Color.WHITE, R.drawable.ic_action_warning);
						getFragmentManager().popBackStack();
						break;
				}
				break;

			case R.id.fragment_add_schedule_cancel:
				getFragmentManager().popBackStack();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Rebuilds the whole mask from all seven boxes instead of flipping one bit, so only Sunday
		// and Friday checked gives SUNDAY | FRIDAY.
		mWeekdays = 0;

		for (int i = 0; i < 7; i++)
		{
			if (mWeekdaysView[i].isChecked())
				mWeekdays |= WEEKDAYS[i];
		}
	}

	private void setMode(int mode)
	{
		mWeekLayout.setVisibility(mode == MODE_WEEKDAYS ? View.VISIBLE : View.INVISIBLE);

		// Only a switch from period to weekday mode strips the leading
		// digits-dash-digits-dash-digits group and its space, leaving just a time such as "14:05".
		// Setting the text fires afterTextChanged, which stores the trimmed values. Switching back
		// does not restore the date, and mBegin and mEnd must be non-null here.
		if (mode == MODE_WEEKDAYS && mMode == MODE_PERIOD)
		{
			mBeginView.setText(mBegin.replaceAll("\\d+-\\d+-\\d+ ", ""));
			mEndView.setText(mEnd.replaceAll("\\d+-\\d+-\\d+ ", ""));
		}
		// mMode is updated only after the comparison above, which needs the previous mode.
		mMode = mode;
	}

	/**
	 * Implements SpinnerAdapter directly and ignores observer registration, so the device list is
	 * treated as fixed once handed over.
	 */
	static class DeviceAdapter implements SpinnerAdapter
	{
		private LayoutInflater _inflater;
		private ArrayList<Device> _devices;

		DeviceAdapter(LayoutInflater inflater, ArrayList<Device> devices)
		{
			_inflater = inflater;
			_devices = devices;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{}

		@Override
		public boolean isEmpty()
		{
			return _devices.size() == 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			ItemHolder holder;

			if (row == null)
			{
				row = _inflater.inflate(R.layout.device_item_row, parent, false);
				holder = new ItemHolder();

				holder.label = (TextView) row.findViewById(R.id.device_item_row_label);
				holder.free = (TextView) row.findViewById(R.id.device_item_row_free);

				row.setTag(holder);
			} else
				holder = (ItemHolder) row.getTag();

			Device item = (Device) getItem(position);
			holder.label.setText(item.label);
			holder.free.setText(item.free);

			return row;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return _devices.get(position);
		}

		@Override
		public int getCount()
		{
			return _devices.size();
		}

		/**
		 * Drop-down rows reuse getView, so they look the same as the closed spinner.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getView(position, convertView, parent);
		}
	}

	/**
	 * Holds the label and free-space text views of a device row. DeviceAdapter can reach its
	 * private fields because both are nested in the same outer class.
	 */
	static class ItemHolder
	{
		private TextView label;
		private TextView free;
	}
}
