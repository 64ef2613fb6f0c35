/*
 * Binds each Item to a large grid cell. A new cell is inflated and its image and title views are
 * cached in an ItemHolder stored as the view's tag, while a recycled cell reuses that holder. The
 * title is set here, and the rest goes to the parent's fill at 256 by 256.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LargeAdapter extends ParentAdapter {

  public LargeAdapter(Context ctx, ArrayList<Item> array, String query) {
    super(ctx, array, query);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ItemHolder holder;
    View view;
    if (convertView == null) {
      view = inflate(R.layout.gridview_item_large, parent);
      holder = new ItemHolder();
      holder.image = (ImageView) view.findViewById(R.id.gridview_item_large_image);
      holder.label = (TextView) view.findViewById(R.id.gridview_item_large_title);
      view.setTag(holder);
    } else {
      view = convertView;
      // A recycled view is expected to come from this adapter, so its tag is an ItemHolder; a view
      // inflated from another layout would fail this cast.
      holder = (ItemHolder) view.getTag();
    }

    Item item = (Item) getItem(position);
    holder.label.setText(item.getTitle());
    fill(position, item, holder.image, 256, 256, holder.label, null, null);
    return (view);
  }

  static class ItemHolder {
    ImageView image;
    TextView label;
  }
}
