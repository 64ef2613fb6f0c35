package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * List row adapter with an optional number column. Items can be narrowed to one group (the
 * item's album, e.g. a channel group of a playlist); positions are then relative to the group,
 * and getAbsolutePosition / getRelativePosition convert between them and indices in the whole
 * list.
 */
public class ListAdapter extends ParentAdapter
{
	private boolean numbers;
	private String group;

	public ListAdapter(Context context, ArrayList<FileItem> data)
	{
		this(context, data, false);
	}

	public ListAdapter(Context context, ArrayList<FileItem> data, boolean numbers)
	{
		super(context, data, R.dimen.list_width, R.dimen.list_height);
		this.numbers = numbers;
	}

	@Override
	protected boolean isShown(FileItem item)
	{
		return super.isShown(item) && (group == null || group.equals(item.getAlbum()));
	}

	/**
	 * Null shows every group.
	 */
	public void setGroup(String group)
	{
		this.group = group;
		notifyDataSetChanged();
	}

	/**
	 * The groups of the whole list, in the order they first appear. Items without an album belong
	 * to none.
	 */
	private ArrayList<String> getGroups()
	{
		ArrayList<String> groups = new ArrayList<String>();
		ArrayList<FileItem> items = getAllItems();
		if (items != null)
		{
			for (FileItem item : items)
			{
				String album = item != null ? item.getAlbum() : null;
				if (!TextUtils.isEmpty(album) && !groups.contains(album))
					groups.add(album);
			}
		}
		return groups;
	}

	public boolean hasGroups()
	{
		return getGroups().size() > 0;
	}

	/**
	 * Moves to the group after the current one and returns it. After the last group comes null
	 * (all items), and after null the first group.
	 */
	public String getNextGroup()
	{
		ArrayList<String> groups = getGroups();
		int index = group != null ? groups.indexOf(group) : -1;
		setGroup(index + 1 < groups.size() ? groups.get(index + 1) : null);
		return group;
	}

	/**
	 * Moves to the group before the current one and returns it. Before the first group comes null
	 * (all items), and before null the last group.
	 */
	public String getPreviousGroup()
	{
		ArrayList<String> groups = getGroups();
		int index = group != null ? groups.indexOf(group) : groups.size();
		if (index < 0)
			index = groups.size();
		setGroup(index > 0 ? groups.get(index - 1) : null);
		return group;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		ItemHolder holder;

		if (row == null)
		{
			row = inflate(R.layout.listview_item, parent);
			holder = new ItemHolder();

			holder.checkbox = (CheckBox) row.findViewById(R.id.listview_item_checkbox);
			holder.number = (TextView) row.findViewById(R.id.listview_item_number);
			holder.image = (ImageView) row.findViewById(R.id.listview_item_icon);
			holder.label = (TextView) row.findViewById(R.id.listview_item_title);
			holder.summary = (TextView) row.findViewById(R.id.listview_item_summary);
			holder.usage = (TextView) row.findViewById(R.id.listview_item_usage);
			holder.duration = (TextView) row.findViewById(R.id.listview_item_duration);
			holder.progress = (ProgressBar) row.findViewById(R.id.listview_item_progress);

			row.setTag(holder);
		} else
			holder = (ItemHolder) row.getTag();

		FileItem item = (FileItem) getItem(position);
		setCheckbox(holder.checkbox, item.isChecked());

		// The number is the one-based index in the whole list, so a channel keeps its number in
		// every group: index 4 shows "005".
		if (numbers)
		{
			holder.number.setVisibility(View.VISIBLE);
			holder.number.setText(String.format(Locale.getDefault(), "%1$03d", getAbsolutePosition(position) + 1));
		} else
			holder.number.setVisibility(View.GONE);

		holder.label.setText(item.getTitle());

		// Without an annotation the summary names the item's type.
		if (TextUtils.isEmpty(item.getAnnotation()))
			setSummary(item.getType(), holder.summary);
		else
			holder.summary.setText(item.getAnnotation());

		holder.usage.setText(item.getUsage());
		holder.duration.setText(item.getDuration() > 0 ? Util.getTime(item.getDuration()) : null);

		// The bar shows how far the item's time range (e.g. a channel's current programme) has
		// run, and only while it runs.
		int now = (int) (System.currentTimeMillis() / 1000);
		if (item.getTimeEnd() > item.getTimeStart() && now >= item.getTimeStart() && now < item.getTimeEnd())
		{
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setMax(item.getTimeEnd() - item.getTimeStart());
			holder.progress.setProgress(now - item.getTimeStart());
		} else
			holder.progress.setVisibility(View.GONE);

		addViews(position, item, holder.image, holder.label, holder.summary, holder.usage);

		return row;
	}

	static class ItemHolder
	{
		CheckBox checkbox;
		TextView number;
		ImageView image;
		TextView label;
		TextView summary;
		TextView usage;
		TextView duration;
		ProgressBar progress;
	}
}
