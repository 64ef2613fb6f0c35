/*
 * Draws each FileItem as a large grid tile with an icon, a title and a checkbox, using the large
 * dimensions and large layout. Like the other ParentAdapter subclasses, it caches the tile's views
 * in an ItemHolder stored as the view tag. On every call it refreshes the title and checked state,
 * then passes the icon and label to addViews with no extra views.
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

public class TubeAdapter extends ParentAdapter
{
	public TubeAdapter(Context context, ArrayList<FileItem> data)
	{
		super(context, data, R.dimen.large_width, R.dimen.large_height);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		ItemHolder holder;

		if (row == null)
		{
			row = inflate(R.layout.gridview_item_large, parent);
			holder = new ItemHolder();

			holder.image = (ImageView) row.findViewById(R.id.gridview_item_large_icon);
			holder.label = (TextView) row.findViewById(R.id.gridview_item_large_title);
			holder.checkbox = (CheckBox) row.findViewById(R.id.gridview_item_large_checkbox);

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
