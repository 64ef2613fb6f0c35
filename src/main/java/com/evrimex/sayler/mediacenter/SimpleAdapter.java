/*
 * List adapter that shows only each item's title, with the title TextView itself stored as the
 * row's tag.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleAdapter extends ParentAdapter {

	public SimpleAdapter(Context context, ArrayList<Item> items, String url) {
		super(context, items, url);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
		TextView holder = null;
		if (v == null) {
			v = inflate(R.layout.listview_item_simple, parent);
			holder = (TextView)v.findViewById(R.id.listview_item_simple_title);
			v.setTag(holder);
		}
		holder = (TextView)v.getTag();
		Item item = (Item)getItem(position);
		holder.setText(item.getTitle());
		// With no image view and zero sizes, fill only starts metadata extraction, which can
		// update the title.
		fill(position, item, null, 0, 0, holder, null, null);
    	return v;
    }

}
