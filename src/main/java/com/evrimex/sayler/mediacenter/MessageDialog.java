/*
 * Builds a themed panel dialog from the dialog layout, with an optional title, message, custom
 * views, up to three buttons and a clickable list of labelled items. Each setter fills a view,
 * makes it visible and stores the callback that the matching click handler, wired in the
 * constructor, calls later. List entries live in mItems: setItems replaces that list and addItem
 * appends to it. show makes the list visible when it has entries and refreshes the adapter before
 * showing the dialog.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageDialog extends Dialog {
  /**
   * Per-item click callback that receives the clicked Item and its index in mItems, so one
   * listener can serve several entries.
   */
  public interface OnItemClickListener {
    public void onItemClick (Item item, int position);
  }

  /**
   * Values for Item.group; the shown code only stores them, and entries created by setItems use 0,
   * which matches none of these.
   */
  public static final int GROUP_BEGIN  = 1;
  public static final int GROUP_MIDDLE = 2;
  public static final int GROUP_END    = 3;
  public static final int GROUP_SINGLE = 4;

  /**
   * One list entry; the shorter constructors leave group at 0 and color at -1, and a null listener
   * means a click only cancels the dialog and reaches mListCallback.
   */
  public class Item {
    public String   label    = null;
    public int      group    = 0;
    public int      color    = -1;
    public OnItemClickListener listener = null;

    public Item (String label, int group) {
      this.label = label;
      this.group = group;
    }

    public Item (String label, int group, OnItemClickListener listener) {
      this.label    = label;
      this.group    = group;
      this.listener = listener;
    }

    public Item (String label, int group, int color, OnItemClickListener listener) {
      this.label    = label;
      this.group    = group;
      this.color    = color;
      this.listener = listener;
    }
  } // Item

  /**
   * A null callback means the click does nothing beyond its handler's own work; the left button
   * and the list still cancel the dialog.
   */
  DialogInterface.OnClickListener mLeftCallback   = null;
  DialogInterface.OnClickListener mMiddleCallback = null;
  DialogInterface.OnClickListener mRightCallback  = null;
  DialogInterface.OnClickListener mListCallback   = null;

  private TextView      mTitle;
  private TextView      mMessage;
  private LinearLayout  mViews;
  private Button        mLeft;
  private Button        mMiddle;
  private Button        mRight;
  private ListView      mListView;
  private Adapter       mAdapter;
  /**
   * Starts empty so that show and addItem can use it without a null check; setItems swaps in a new
   * list.
   */
  private ArrayList<Item> mItems = new ArrayList<Item>();

  /**
   * Inflates a layout with no parent, so the view can then be passed to setView, which supplies
   * its own layout params.
   */
  public View inflate (int resource) {
    return getLayoutInflater().inflate(resource, null, false);
  }

  public MessageDialog (Context context) {
    super(context, R.style.AppThemePanel);
    setContentView(R.layout.dialog);

    mTitle    = (TextView)       findViewById(R.id.dialog_title);
    mMessage  = (TextView)       findViewById(R.id.dialog_message);
    mViews    = (LinearLayout)   findViewById(R.id.dialog_view);
    mLeft     = (Button)         findViewById(R.id.dialog_button_left);
    mMiddle   = (Button)         findViewById(R.id.dialog_button_middle);
    mRight    = (Button)         findViewById(R.id.dialog_button_right);
    mListView = (ListView)       findViewById(R.id.dialog_listview);

    // The left (positive) button cancels the dialog before its callback runs and passes 0 as the
    // which argument.
    mLeft.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancel();
        if (mLeftCallback != null)
          mLeftCallback.onClick(MessageDialog.this, 0);
      }
    });

    // The middle and right buttons leave the dialog open, so closing it is up to their callbacks.
    mMiddle.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (mMiddleCallback != null)
          mMiddleCallback.onClick(MessageDialog.this, 0);
      }
    });

    mRight.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (mRightCallback != null)
          mRightCallback.onClick(MessageDialog.this, 0);
      }
    });

    mAdapter = new Adapter(context);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The list cancels the dialog first, then calls the clicked item's own listener, then the
        // shared list callback, so both fire when both are set; for example, tapping the third row
        // passes position 2 to each.
        cancel();
        // Listener by Item
        if (mItems != null && position >= 0 && position < mItems.size()) {
          Item item = mItems.get(position);
          if (item.listener != null) item.listener.onItemClick(item, position);
        }
        // Callback by Array
        if (mListCallback != null)
          mListCallback.onClick(MessageDialog.this, position);
      }
    });
  }

  @Override
  public void setTitle (int resid) {
    // A resource title always makes the title visible, while the String overload below hides it
    // when given null.
    mTitle.setText(resid);
    mTitle.setVisibility(View.VISIBLE);
  }

  public void setTitle (String title) {
    mTitle.setText(title);
    mTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
  }

  public void setMessage (int resid) {
    mMessage.setText(resid);
    mMessage.setVisibility(View.VISIBLE);
  }

  public void setMessage (String message) {
    mMessage.setText(message);
    mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
  }

  /**
   * Positive, neutral and negative map to the left, middle and right buttons; each call overwrites
   * both the label and the callback set by any earlier call.
   */
  public void setPositiveButton (int resid, DialogInterface.OnClickListener listener) {
    mLeft.setText(resid);
    mLeft.setVisibility(View.VISIBLE);
    mLeftCallback = listener;
  }

  public void setPositiveButton (String text, DialogInterface.OnClickListener listener) {
    mLeft.setText(text);
    mLeft.setVisibility(View.VISIBLE);
    mLeftCallback = listener;
  }

  public void setNeutralButton (int resid, DialogInterface.OnClickListener listener) {
    mMiddle.setText(resid);
    mMiddle.setVisibility(View.VISIBLE);
    mMiddleCallback = listener;
  }

  public void setNeutralButton (String text, DialogInterface.OnClickListener listener) {
    mMiddle.setText(text);
    mMiddle.setVisibility(View.VISIBLE);
    mMiddleCallback = listener;
  }

  public void setNegativeButton (int resid, DialogInterface.OnClickListener listener) {
    mRight.setText(resid);
    mRight.setVisibility(View.VISIBLE);
    mRightCallback = listener;
  }

  public void setNegativeButton (String text, DialogInterface.OnClickListener listener) {
    mRight.setText(text);
    mRight.setVisibility(View.VISIBLE);
    mRightCallback = listener;
  }

  /**
   * Replaces all earlier entries, including ones added by addItem, with plain labels of group 0
   * and default color, and routes clicks to listener with the row index.
   */
  public void setItems (int resid, OnClickListener listener) {
    mItems = new ArrayList<Item>();
    String[] items = getContext().getResources().getStringArray(resid);
    if (items != null)
      for (int index = 0; index < items.length; ++index)
        mItems.add(new Item(items[index], 0));
    mListView.setVisibility(View.VISIBLE);
    mListCallback = listener;
    mAdapter.notifyDataSetChanged();
  }

  public void setItems (String[] items, OnClickListener listener) {
    mItems = new ArrayList<Item>();
    if (items != null)
      for (int index = 0; index < items.length; ++index)
        mItems.add(new Item(items[index], 0));
    mListView.setVisibility(View.VISIBLE);
    mListCallback = listener;
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Each call appends another view below the earlier ones instead of replacing them, at full width
   * and sized to its content.
   */
  public void setView (View view) {
    mViews.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    mViews.setVisibility (View.VISIBLE);
  }

  @Override
  public void show () {
    // addItem does not refresh the adapter itself; this check shows the list and refreshes it once
    // at show time, so addItem calls belong before show.
    if (mItems.size() > 0) {
      mListView.setVisibility(View.VISIBLE);
      mAdapter.notifyDataSetChanged();
    }
    super.show();
  }

  /**
   * Resolves the label string immediately from the dialog context's resources.
   */
  public void addItem (int label, int group, MessageDialog.OnItemClickListener listener) {
    mItems.add(new Item(getContext().getResources().getString(label), group, listener));
  }

  public void addItem (String label, int group, MessageDialog.OnItemClickListener listener) {
    mItems.add(new Item(label, group, listener));
  }

  public void addItem (int label, int group, int color, MessageDialog.OnItemClickListener listener) {
    mItems.add(new Item(getContext().getResources().getString(label), group, color, listener));
  }

  public void addItem (String label, int group, int color, MessageDialog.OnItemClickListener listener) {
    mItems.add(new Item(label, group, color, listener));
  }

} // MessageDialog
