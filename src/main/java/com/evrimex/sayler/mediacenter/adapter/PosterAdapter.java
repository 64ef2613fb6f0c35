package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.util.ArrayList;

/**
 * Grid of posters at the poster_width and poster_height sizes. PosterView gets its images with
 * rounded corners.
 */
public class PosterAdapter extends ParentAdapter
{
	public PosterAdapter(Context context, ArrayList<FileItem> data)
	{
		super(context, data, R.dimen.poster_width, R.dimen.poster_height);
	}

	/**
	 * No type icon is shown while a poster loads, so the cell stays blank until the image arrives.
	 */
	@Override
	protected boolean isIconable()
	{
		return false;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		ItemHolder holder;

		if (row == null)
		{
			row = inflate(R.layout.gridview_item_poster, parent);
			holder = new ItemHolder();

			holder.image = (PosterView) row.findViewById(R.id.gridview_item_poster_icon);
			holder.label = (TextView) row.findViewById(R.id.gridview_item_poster_title);
			holder.checkbox = (CheckBox) row.findViewById(R.id.gridview_item_poster_checkbox);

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
		PosterView image;
		TextView label;
	}
}
