/*
 * Grid adapter that shows each item as a poster image with its title, keeping the row's views in
 * an ItemHolder set as the row's tag. Posters are scaled to 192 by 275, and no placeholder icon
 * shows while one loads because isIconable is false.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class PosterAdapter extends ParentAdapter {

	static class ItemHolder {
		PosterView image = null;
		TextView label = null;
	}

	public PosterAdapter(Context context, ArrayList<Item> items, String url) {
		super(context, items, url);
    }

    @Override
    protected boolean isIconable() {
    	return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
		if (v == null) {
			v = inflate(R.layout.gridview_item_poster, parent);
			ItemHolder holder = new ItemHolder();
			holder.image = (PosterView)v.findViewById(R.id.gridview_item_poster_image);
			holder.label = (TextView)v.findViewById(R.id.gridview_item_poster_title);
			v.setTag(holder);
		}
		ItemHolder holder = (ItemHolder)v.getTag();
		Item item = (Item)getItem(position);
		holder.label.setText(item.getTitle());
		// No summary or usage view is passed, so extraction updates only the title.
		fill(position, item, holder.image, 192, 275, holder.label, null, null);
    	return v;
    }

}
