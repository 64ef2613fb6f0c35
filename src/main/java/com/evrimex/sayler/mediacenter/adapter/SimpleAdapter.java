/*
 * Draws FileItems as list rows with an optional icon, a title, a checkbox and a duration, sized by
 * the simple dimensions. The icons flag is fixed at construction and decides whether the image
 * view is shown and passed to the inherited addViews. The two overridden hooks answer
 * ParentAdapter's icon questions for this layout.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.ArrayList;

public class SimpleAdapter extends ParentAdapter
{
	private boolean icons;

	public SimpleAdapter(Context context, ArrayList<FileItem> data, boolean icons)
	{
		super(context, data, R.dimen.simple_width, R.dimen.simple_height);
		this.icons = icons;
	}

	@Override
	protected boolean isIconable()
	{
		return false;
	}

	/**
	 * True only when the inherited url starts with "favorites:" and the item is not a stream, so a
	 * null url always gives false.
	 */
	@Override
	protected boolean isTypeIconable(FileItem item)
	{
		return url != null && url.startsWith("favorites:") && item.getType() != FileItem.TYPE_STREAM;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		ItemHolder holder;

		if (row == null)
		{
			row = inflate(R.layout.listview_item_simple, parent);
			holder = new ItemHolder();

			holder.checkbox = (CheckBox) row.findViewById(R.id.listview_item_simple_checkbox);
			holder.image = (ImageView) row.findViewById(R.id.listview_item_simple_image);
			holder.label = (TextView) row.findViewById(R.id.listview_item_simple_title);
			holder.duration = (TextView) row.findViewById(R.id.listview_item_simple_duration);

			row.setTag(holder);
		} else
			holder = (ItemHolder) row.getTag();

		FileItem item = (FileItem) getItem(position);
		setCheckbox(holder.checkbox, item.isChecked());
		holder.label.setText(item.getTitle());
		// Setting null for a duration of zero or less clears any text left on a recycled row.
		holder.duration.setText(item.getDuration() > 0 ? Util.getTime(item.getDuration()) : null);

		if (icons == false)
			holder.image.setVisibility(View.GONE);

		addViews(position, item, icons ? holder.image : null, holder.label, null, null);

		return row;
	}

	static class ItemHolder
	{
		ImageView image;
		TextView label;
		TextView duration;
		CheckBox checkbox;
	}
}
