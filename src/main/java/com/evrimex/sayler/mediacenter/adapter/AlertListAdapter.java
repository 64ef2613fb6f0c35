package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.loader.CompoundLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;

import java.util.ArrayList;

/**
 * Rows of an AlertDialogBuilder list: the title with its icon on the left, on the background of
 * its group. Reads the given list on every call, so changing it needs only notifyDataSetChanged.
 */
public class AlertListAdapter extends BaseAdapter {
  static class ItemHolder {
    ImageView   image;
    TextView    label;
  } // ItemHolder

  private LayoutInflater  mInflater;
  private Resources       mResources;
  private int             mColor;
  private int             mIconWidth;
  private int             mIconHeight;
  private ArrayList<AlertDialogBuilder.Item> mItems;
  /**
   * -1 means no row is being tracked as selected.
   */
  private int             mListPosition = -1;

  public AlertListAdapter (Context context, ArrayList<AlertDialogBuilder.Item> items) {
    mInflater   = LayoutInflater.from(context);
    mResources  = context.getResources();
    mColor      = mResources.getColor(R.color.text);
    mIconWidth  = mResources.getDimensionPixelSize(R.dimen.shortcut_icon_width);
    mIconHeight = mResources.getDimensionPixelSize(R.dimen.shortcut_icon_height);
    mItems      = items;
  }

  public int getCount() {
    return mItems == null ? 0 : mItems.size();
  }

  public Object getItem(int position) {
    return mItems == null || position >= mItems.size() ? null : mItems.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    View        view     = convertView;
    ItemHolder  holder   = null;

    // Create view
    if (view == null) {
      // Inflated against the parent but not attached, so the row layout params apply; the holder
      // is stored in the tag for view reuse.
      view          = mInflater.inflate(R.layout.dialog_listview_item, parent, false);
      holder        = new ItemHolder();
      holder.image  = (ImageView) view.findViewById(R.id.dialog_listview_item_background);
      holder.label  = (TextView)  view.findViewById(R.id.dialog_listview_item_title);
      view.setTag(holder);
    }
    else
      holder = (ItemHolder) view.getTag();

    // Configure view
    AlertDialogBuilder.Item item = (AlertDialogBuilder.Item) getItem(position);

    // The row tracked as selected has its group background hidden; every other row shows the
    // background for its group.
    if (mListPosition == position)
      holder.image.setVisibility(View.INVISIBLE);
    else
    switch (item.group) {
      case AlertDialogBuilder.GROUP_BEGIN:
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setImageResource(R.drawable.group_background_begin);
        break;
      case AlertDialogBuilder.GROUP_MIDDLE:
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setImageResource(R.drawable.group_background_middle);
        break;
      case AlertDialogBuilder.GROUP_END:
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setImageResource(R.drawable.group_background_end);
        break;
      case AlertDialogBuilder.GROUP_SINGLE:
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setImageResource(R.drawable.group_background_single);
        break;
      default:
        holder.image.setVisibility(View.INVISIBLE);
        break;
    }

    holder.label.setText(item.title);
    // -1 falls back to R.color.text, so -1 (opaque white as an ARGB int) cannot be chosen as an
    // explicit color.
    holder.label.setTextColor(item.color == -1 ? mColor : item.color);

    // The icon goes left of the title: a resource at once, an icon url from the cache or through
    // CompoundLoader. The tag is reset first, so a load started for a recycled row's former item
    // leaves this one alone.
    holder.label.setTag(R.drawable.im_icon, null);
    if (item.iconId != 0)
      holder.label.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
    else if (item.icon != null) {
      Bitmap bitmap = BitmapCache.get(item.icon, mIconWidth, mIconHeight);
      if (bitmap != null)
        holder.label.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mResources, bitmap), null, null, null);
      else {
        holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        new CompoundLoader(item.icon, holder.label, mIconWidth, mIconHeight).execute();
      }
    }
    else
      holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    return view;
  }

  public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
    return new AdapterView.OnItemSelectedListener () {
      public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        // Tracking starts only on a row with a positive group; once it has started, every later
        // selection is tracked, grouped or not.
        if (mItems.get(position).group > 0 || mListPosition >= 0) {
          mListPosition = position;
          notifyDataSetChanged();
        }
      }

      // Clears tracking so all rows show their group backgrounds again.
      public void onNothingSelected(AdapterView<?> adapter) {
        mListPosition = -1;
        notifyDataSetChanged();
      }
    };
  }
} // AlertListAdapter
