/*
 * Binds a list of FileItem programmes to guide rows, reading the given list on every call, so
 * refilling it needs only notifyDataSetChanged. Each row is inflated once and reused through an
 * ItemHolder kept in its tag. The current time in seconds is compared with each programme's start
 * and end to decide whether its bar shows.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Guide rows: the start time and title of each programme, and for the programme on air a bar
 * showing how far it has run. Programme times are in seconds.
 */
public class ProgramAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private java.text.DateFormat timeFormat;
	private ArrayList<FileItem> items;

	public ProgramAdapter(Context context, ArrayList<FileItem> data)
	{
		inflater = LayoutInflater.from(context);
		// The format follows the device's 12 or 24 hour setting.
		timeFormat = DateFormat.getTimeFormat(context);
		items = data;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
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
			// Inflated against the parent without attaching, so the row's layout params apply.
			row = inflater.inflate(R.layout.listview_item_epg, parent, false);
			holder = new ItemHolder();

			holder.label = (TextView) row.findViewById(R.id.listview_item_epg_title);
			holder.progress = (ProgressBar) row.findViewById(R.id.listview_item_epg_progress);

			// The holder in the tag spares later binds of a recycled row the view lookups.
			row.setTag(holder);
		} else
			holder = (ItemHolder) row.getTag();

		FileItem item = (FileItem) getItem(position);
		String title = item.getTitle() != null ? item.getTitle() : "";
		// A programme without a start time shows its title alone.
		if (item.getTimeStart() > 0)
			title = timeFormat.format(new Date(item.getTimeStart() * 1000L)) + "  " + title;
		holder.label.setText(title);

		int now = (int) (System.currentTimeMillis() / 1000);
		// For example, start 1000, end 4600 and now 2800 give max 3600 and progress 1800, half
		// way; INVISIBLE rather than GONE keeps the bar's space in the row.
		if (item.getTimeEnd() > item.getTimeStart() && now >= item.getTimeStart() && now < item.getTimeEnd())
		{
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setMax(item.getTimeEnd() - item.getTimeStart());
			holder.progress.setProgress(now - item.getTimeStart());
		} else
			holder.progress.setVisibility(View.INVISIBLE);

		return row;
	}

	static class ItemHolder
	{
		TextView label;
		ProgressBar progress;
	}
}
