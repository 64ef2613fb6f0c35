/*
 * Draws each FileItem as a grid cell with an icon, a title and a checkbox, sized by the grid
 * dimensions handed to ParentAdapter. getView inflates a cell only once and keeps its three views
 * in an ItemHolder stored as the view tag. Every call then refreshes the title and checked state,
 * and passes the icon and label to the inherited addViews.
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

import java.util.ArrayList;

public class GridAdapter extends ParentAdapter
{
	public GridAdapter(Context context, ArrayList<FileItem> data)
	{
		super(context, data, R.dimen.grid_width, R.dimen.grid_height);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		ItemHolder holder;

		// A null row means there is nothing to recycle; a recycled row already carries its
		// ItemHolder as its tag.
		if (row == null)
		{
			row = inflate(R.layout.gridview_item, parent);
			holder = new ItemHolder();

			holder.image = (ImageView) row.findViewById(R.id.gridview_item_icon);
			holder.label = (TextView) row.findViewById(R.id.gridview_item_title);
			holder.checkbox = (CheckBox) row.findViewById(R.id.gridview_item_checkbox);

			row.setTag(holder);
		} else
			holder = (ItemHolder) row.getTag();

		FileItem item = (FileItem) getItem(position);
		holder.label.setText(item.getTitle());
		setCheckbox(holder.checkbox, item.isChecked());
		addViews(position, item, holder.image, holder.label, null, null);

		return row;
	}

	static class ItemHolder
	{
		CheckBox checkbox;
		ImageView image;
		TextView label;
	}
}
