/*
 * Adapter for a grid of items that builds on ParentAdapter. Each cell is inflated once and its
 * image and title views are cached in an ItemHolder tag. Each call sets the item title and passes
 * the image view, a 128 by 128 size and the label to the inherited fill().
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GridAdapter extends ParentAdapter {

	public GridAdapter(Context context, ArrayList<Item> source, String mountpoint) {
		super(context, source, mountpoint);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		View v = convertView;
		if (v == null) {
			v = inflate(R.layout.gridview_item, parent);
			holder = new ItemHolder();
			holder.image = (ImageView)v.findViewById(R.id.gridview_item_image);
			holder.label = (TextView)v.findViewById(R.id.gridview_item_title);
			v.setTag(holder);
		}
		else
			holder = (ItemHolder)v.getTag();
		// Item data comes from the inherited getItem(); the cached views are only rebound here.
		Item item = (Item)getItem(position);
		holder.label.setText(item.getTitle());
		fill(position, item, holder.image,
				128, 128,
				holder.label, null, null);
		return v;
	}

	static class ItemHolder
	{
		ImageView image;
		TextView label;
	}

}
