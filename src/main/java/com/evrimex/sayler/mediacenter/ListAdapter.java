/*
 * Binds each Item to a list row whose optional checkbox and three-digit number are switched on by
 * constructor flags that stay fixed for the adapter's life. Rows and their child views are reused
 * through an ItemHolder tag. Each call sets the visibility of the checkbox and number in both
 * branches, so a recycled row does not keep the previous item's setting. The summary is the item's
 * own text or, when that is null, comes from setSummary by type, and the remaining work goes to
 * the parent's fill at 48 by 48.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ListAdapter extends ParentAdapter {
  /**
   * Both flags default to false, so the three-argument constructor shows neither the checkbox nor
   * the number.
   */
  private boolean mNumbers = false;
  private boolean mChecked = false;

  public ListAdapter(Context ctx, ArrayList<Item> array, String query) {
    super(ctx, array, query);
  }

  public ListAdapter(Context ctx, ArrayList<Item> array, String query, boolean displayNumber) {
    super(ctx, array, query);
    mNumbers = displayNumber;
  }

  public ListAdapter(Context ctx, ArrayList<Item> array, String query, boolean displayNumber, boolean checked) {
    super(ctx, array, query);
    mNumbers = displayNumber;
    mChecked = checked;
  }

  @Override
  @SuppressLint("DefaultLocale")
  public View getView(int position, View convertView, ViewGroup parent) {
    ItemHolder holder;
    View        view;
    if (convertView == null) {
      view = inflate(R.layout.listview_item_row, parent);
      holder = new ItemHolder();
      holder.check  = (CheckBox) view.findViewById(R.id.listview_item_row_checked);
      holder.number = (TextView) view.findViewById(R.id.listview_item_row_number);
      holder.image  = (ImageView) view.findViewById(R.id.listview_item_row_image);
      holder.label  = (TextView) view.findViewById(R.id.listview_item_row_title);
      holder.descr  = (TextView) view.findViewById(R.id.listview_item_row_summary);
      holder.usage  = (TextView) view.findViewById(R.id.listview_item_row_usage);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ItemHolder) view.getTag();
    }

    Item   item = (Item) getItem(position);

    if (mChecked) {
      holder.check.setVisibility(View.VISIBLE);
      holder.check.setChecked(item.checked);
    } else {
      holder.check.setVisibility(View.GONE);
    }

    if (mNumbers) {
      holder.number.setVisibility(View.VISIBLE);
      // The number is one more than getGroupPosition, zero-padded to at least three digits: a
      // group position of 4 prints 005, and 1234 prints 1235 with no truncation.
      String txt = String.format(Locale.getDefault(), "%1$03d", getGroupPosition(position) + 1);
      holder.number.setText(txt);
    } else {
      holder.number.setVisibility(View.GONE);
    }

    holder.label.setText(item.getTitle());
    if (item.descr == null)
      setSummary(item.type, holder.descr);
    else
      holder.descr.setText(item.descr);
    holder.usage.setText(item.usage);
    fill(position, item, holder.image, 48, 48, holder.label, holder.descr, holder.usage);
    return(view);
  }

  static class ItemHolder {
    CheckBox check;
    TextView number, label, descr, usage;
    ImageView image;
  }
}
