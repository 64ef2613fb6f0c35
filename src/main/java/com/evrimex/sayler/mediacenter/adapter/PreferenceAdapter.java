/*
 * Backs a list of Preference rows for one File. The File's preference list and URL are taken once
 * at construction, with an empty list as fallback so the count never meets null. Each getView call
 * first sets label and summary from the Preference. It then either shows a checkbox or replaces
 * the summary with the current value, formatted by the preference type.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.Preference;

import java.util.ArrayList;

/**
 * Shows the preferences of one File. Checkbox and list rows read SharedPreferences, where
 * SetupFragment stores them, and the other rows show the value returned by LibIMC.getprop.
 */
public class PreferenceAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private SharedPreferences sp;
	private ArrayList<Preference> items;
	private String url;

	public PreferenceAdapter(Context context, File file)
	{
		sp = Mediacenter.getAppPreferences();
		inflater = LayoutInflater.from(context);
		items = file.getPreferences() != null ? file.getPreferences() : new ArrayList<Preference>();
		url = file.getURL();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		ItemHolder holder;

		if (row == null)
		{
			row = inflater.inflate(R.layout.listview_item_preference, parent, false);
			holder = new ItemHolder();

			holder.label = (TextView) row.findViewById(R.id.listview_item_preference_label);
			holder.summary = (TextView) row.findViewById(R.id.listview_item_preference_summary);
			holder.checkbox = (CheckBox) row.findViewById(R.id.listview_item_preference_checkbox);

			row.setTag(holder);
		} else
			holder = (ItemHolder) row.getTag();

		Preference preference = (Preference) getItem(position);
		holder.label.setText(preference.getLabel());
		holder.summary.setText(preference.getSummary());

		// type 3: checkbox preference
		if (preference.getType() == Preference.TYPE_CHECKBOX)
		{
			holder.checkbox.setVisibility(View.VISIBLE);
			boolean checked = true;

			// String.valueOf turns a null uses value into "null", so the contains test cannot
			// throw. For a boot use the box is checked only when LibIMC.isRunable also agrees.
			if (String.valueOf(preference.getUses()).contains("boot"))
			{
				checked = LibIMC.isRunable(url, preference.getName());
			}
			// The stored flag defaults to false, so a preference that was never stored shows
			// unchecked whatever isRunable returns.
			holder.checkbox.setChecked(sp.getBoolean(preference.getName(), false) && checked);
		} else
		{
			// Both branches set the checkbox visibility, because a recycled row may have held a
			// different preference type.
			holder.checkbox.setVisibility(View.GONE);
			String value = preference.getType() == Preference.TYPE_LIST ? sp.getString(preference.getName(), null) : LibIMC.getprop(preference.getName(), preference.isEncrypted());

			// An empty or missing value falls back to the default. If that is null too, the
			// summary taken from getSummary above stays.
			if (TextUtils.isEmpty(value))
			{
				value = preference.getDefault();
			}

			if (value != null)
			{
				switch (preference.getType())
				{
					// password
					case Preference.TYPE_PASSWORD:
						holder.summary.setText("********");
						break;

					// list
					case Preference.TYPE_LIST:
						ArrayList<Preference.Entry> entries = preference.getEntries();

						// With no entries the Preference's own summary stays; with entries but no
						// matching value the summary is cleared to null. For example, value "2"
						// matching an entry whose value is "2" shows that entry's label.
						if (entries != null)
						{
							String summary = null;

							for (Preference.Entry entry : entries)
							{
								if (entry.value != null && value.equals(entry.value))
								{
									summary = entry.label;
									break;
								}
							}
							holder.summary.setText(summary);
						}
						break;

					default:
						holder.summary.setText(value);
				}
			}
		}
		return row;
	}

	static class ItemHolder
	{
		TextView label;
		TextView summary;
		CheckBox checkbox;
	}
}
