/*
 * Builds styled alert dialogs. Callers chain addItem calls and setters, which only record state
 * (items, gravity, dim flag, focus hint) or put a custom message view in place, and show() then
 * applies all of it. show() lets the base builder create the dialog with a one-entry placeholder
 * list. It then restyles the platform panels, title, list and buttons, found by their android:id
 * names, and gives the list an AlertListAdapter over the collected items. A clicked row dismisses
 * the dialog before calling that item's own listener, so item listeners run after the dialog is
 * gone.
 */
package com.evrimex.sayler.mediacenter.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.AlertListAdapter;

import java.util.ArrayList;

public class AlertDialogBuilder extends AlertDialog.Builder {
    /**
     * Values for an item's group argument; items added without a group keep 0, which none of these
     * constants uses.
     */
    public static final int GROUP_BEGIN = 1;
    public static final int GROUP_END = 3;
    public static final int GROUP_MIDDLE = 2;
    public static final int GROUP_SINGLE = 4;
    /**
     * Used to resolve title string resources and to inflate the message and error views.
     */
    private Context mContext;
    /**
     * Items in the order added. show() hands this list to the adapter and indexes it by the
     * clicked row position, so the order decides which listener a row fires.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Window gravity for the shown dialog; 0 leaves the platform placement unchanged.
     */
    private int mGravity = 0;
    /**
     * Set by setMessage and setError. show() then focuses the positive button, but only when the
     * dialog has no list view.
     */
    private boolean mSelectPositive = false;
    /**
     * True by default, so dialogs show without the dimmed backdrop unless addDimBehind() is
     * called.
     */
    private boolean mClearDimBehind = true;

    public AlertDialogBuilder(Context context) {
        super(context);
        this.mContext = context;
    }

    public AlertDialogBuilder addDimBehind() {
        this.mClearDimBehind = false;
        return this;
    }

    /**
     * Resource-id overloads resolve the title once, at add time, through the builder's context.
     * The shorter forms default group to 0 and color to -1, the same defaults the Item fields
     * carry.
     */
    public AlertDialogBuilder addItem(int iconId, int titleId, int group, int color, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(iconId, this.mContext.getString(titleId), group, color, listener));
        return this;
    }

    public AlertDialogBuilder addItem(int iconId, int titleId, int group, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(iconId, this.mContext.getString(titleId), group, -1, listener));
        return this;
    }

    public AlertDialogBuilder addItem(int iconId, int titleId, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(iconId, this.mContext.getString(titleId), 0, -1, listener));
        return this;
    }

    /**
     * Title-only items keep Item's defaults: iconId 0, no icon string, group 0 and color -1.
     */
    public AlertDialogBuilder addItem(int titleId, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(this.mContext.getString(titleId), listener));
        return this;
    }

    public AlertDialogBuilder addItem(int iconId, String title, int group, int color, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(iconId, title, group, color, listener));
        return this;
    }

    public AlertDialogBuilder addItem(int iconId, String title, int group, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(iconId, title, group, -1, listener));
        return this;
    }

    public AlertDialogBuilder addItem(int iconId, String title, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(iconId, title, 0, -1, listener));
        return this;
    }

    public AlertDialogBuilder addItem(String title, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(title, listener));
        return this;
    }

    /**
     * Only this overload records the icon as a string instead of an int id; iconId then stays 0.
     */
    public AlertDialogBuilder addItem(String icon, String title, int group, int color, DialogInterface.OnClickListener listener) {
        this.mItems.add(new AlertDialogBuilder.Item(icon, title, group, color, listener));
        return this;
    }

    public AlertDialogBuilder clearDimBehind() {
        this.mClearDimBehind = true;
        return this;
    }

    /**
     * True once any addItem overload has run; show() uses the same test to decide whether to
     * install the placeholder list.
     */
    public boolean hasItems() {
        return this.mItems.size() > 0;
    }

    /**
     * Inflates with no parent, so the root's layout params are not applied; the result is meant to
     * be passed to setView.
     */
    public View inflate(int layoutId) {
        return LayoutInflater.from(this.mContext).inflate(layoutId, null, false);
    }

    /**
     * Works like setMessage but uses the error layout. Because it goes through setView, this view
     * replaces any custom view set earlier on this builder.
     */
    public AlertDialogBuilder setError(int resId) {
        this.mSelectPositive = true;
        TextView view = (TextView)this.inflate(R.layout.textview_error);
        // The scrolling movement method lets long text scroll inside the TextView.
        view.setMovementMethod(new ScrollingMovementMethod());
        view.setText(resId);
        return (AlertDialogBuilder)this.setView(view);
    }

    public AlertDialogBuilder setError(CharSequence text) {
        this.mSelectPositive = true;
        TextView view = (TextView)this.inflate(R.layout.textview_error);
        view.setMovementMethod(new ScrollingMovementMethod());
        view.setText(text);
        return (AlertDialogBuilder)this.setView(view);
    }

    public AlertDialogBuilder setGravity(int gravity) {
        this.mGravity = gravity;
        return this;
    }

    @Override
    public AlertDialogBuilder setIcon(int iconId) {
        return (AlertDialogBuilder)super.setIcon(iconId);
    }

    @Override
    public AlertDialogBuilder setMessage(int resId) {
        // Replaces the platform message with a scrollable custom view, so setMessage, setError and
        // setView share one view slot and the last call wins.
        this.mSelectPositive = true;
        TextView view = (TextView)this.inflate(R.layout.textview_message);
        view.setMovementMethod(new ScrollingMovementMethod());
        view.setText(resId);
        return (AlertDialogBuilder)this.setView(view);
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence text) {
        this.mSelectPositive = true;
        TextView view = (TextView)this.inflate(R.layout.textview_message);
        view.setMovementMethod(new ScrollingMovementMethod());
        view.setText(text);
        return (AlertDialogBuilder)this.setView(view);
    }

    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        return (AlertDialogBuilder)super.setTitle(titleId);
    }

    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        return (AlertDialogBuilder)super.setTitle(title);
    }

    @Override
    @SuppressLint({"NewApi"})
    public AlertDialog show() {
        if (this.mItems.size() > 0) {
            // Placeholder entry so the dialog creates its ListView; the real adapter is set below
            this.setItems(new CharSequence[]{""}, new DialogInterface.OnClickListener() {
                // Clicks never reach this no-op, because the row click listener set further down
                // replaces the list's listener.
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
        }

        // Styling must follow super.show(), which creates the dialog and its content views;
        // findViewById finds nothing before that.
        final AlertDialog dialog = super.show();
        if (this.mClearDimBehind) {
            // Clearing FLAG_DIM_BEHIND leaves whatever is behind the dialog at full brightness.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if (this.mGravity != 0) {
            // The gravity is changed on the window's attributes, and setAttributes is what makes
            // the window apply the change.
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.gravity = this.mGravity;
            dialog.getWindow().setAttributes(attributes);
        }

        Resources resources = dialog.getContext().getResources();
        // Panel ids are looked up by name because they are internal platform ids. getIdentifier
        // returns 0 where the running platform lacks one, and that panel is then skipped.
        int identifier = resources.getIdentifier("android:id/parentPanel", null, null);
        if (identifier != 0) {
            dialog.findViewById(identifier).setBackgroundResource(R.drawable.dialog_background);
        }

        identifier = resources.getIdentifier("android:id/topPanel", null, null);
        if (identifier != 0) {
            dialog.findViewById(identifier).setBackgroundResource(R.drawable.dialog_top_panel_background);
        }

        identifier = resources.getIdentifier("android:id/contentPanel", null, null);
        if (identifier != 0) {
            dialog.findViewById(identifier).setBackgroundResource(android.R.color.transparent);
        }

        identifier = resources.getIdentifier("android:id/customPanel", null, null);
        if (identifier != 0) {
            dialog.findViewById(identifier).setBackgroundResource(android.R.color.transparent);
        }

        identifier = resources.getIdentifier("android:id/buttonPanel", null, null);
        if (identifier != 0) {
            dialog.findViewById(identifier).setBackgroundResource(android.R.color.transparent);
        }

        identifier = resources.getIdentifier("android:id/alertTitle", null, null);
        View view;
        if (identifier != 0) {
            view = dialog.findViewById(identifier);
            if (view != null && view instanceof TextView) {
                TextView titleView = (TextView)view;
                titleView.setTextColor(Color.WHITE);
                // The size uses COMPLEX_UNIT_PX because getDimension already converts the dimen to
                // pixels.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.big_text_size));
            }
        }

        identifier = resources.getIdentifier("android:id/titleDivider", null, null);
        if (identifier != 0) {
            view = dialog.findViewById(identifier);
            if (view != null) {
                // GONE rather than INVISIBLE, so the divider also stops taking up layout space.
                view.setVisibility(View.GONE);
            }
        }

        // Whenever items were added, the placeholder ensures there is a list view here; otherwise
        // one exists only if the caller set a list some other way.
        ListView listView = dialog.getListView();
        if (listView != null) {
            listView.setSelector(R.drawable.focus_selector);
            // Zero divider height removes the gaps between rows.
            listView.setDividerHeight(0);
            if (this.mItems.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                // The adapter is built with the dialog's themed context and given mItems,
                // replacing the adapter that the platform built for the placeholder.
                AlertListAdapter adapter = new AlertListAdapter(dialog.getContext(), this.mItems);
                listView.setAdapter(adapter);
                listView.setOnItemSelectedListener(adapter.getOnItemSelectedListener());
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        // Dismissing first means the item listener runs after the dialog has
                        // closed. The value passed as which is the row position, also the index
                        // into mItems, and a null listener makes the click only close the dialog.
                        dialog.dismiss();
                        AlertDialogBuilder.Item item = AlertDialogBuilder.this.mItems.get(position);
                        if (item.listener != null) {
                            item.listener.onClick(dialog, position);
                        }

                    }
                });
                // When items are present the list takes focus, and the positive-button branch
                // below is not reached, even after setMessage.
                listView.requestFocus();
            }
        } else if (this.mSelectPositive) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.requestFocus();
            }
        }

        int color = resources.getColor(R.color.text);
        float textSize = resources.getDimension(R.dimen.small_text_size);

        // button1 to button3 are the platform's positive, negative and neutral buttons. Each one
        // found gets the focus selector background, the app text color and the small text size.
        for(int i = 1; i <= 3; ++i) {
            identifier = resources.getIdentifier("android:id/button" + i, null, null);
            if (identifier != 0) {
                View buttonView = dialog.findViewById(identifier);
                if (buttonView != null && buttonView instanceof Button) {
                    Button button = (Button)buttonView;
                    button.setBackgroundResource(R.drawable.focus_selector);
                    button.setTextColor(color);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }

        return dialog;
    }

    /**
     * One dialog row. Depending on the constructor, either the int iconId or the string icon is
     * set. The package-visible listener is invoked by the row click handler in show().
     */
    public static class Item {
        public int color = -1;
        public int group = 0;
        public int iconId = 0;
        DialogInterface.OnClickListener listener;
        public String title;
        public String icon;

        public Item(int iconId, String title, int group, int color, DialogInterface.OnClickListener listener) {
            this.iconId = iconId;
            this.title = title;
            this.group = group;
            this.color = color;
            this.listener = listener;
        }

        public Item(String title, DialogInterface.OnClickListener listener) {
            this.title = title;
            this.listener = listener;
        }

        public Item(String icon, String title, int group, int color, DialogInterface.OnClickListener listener) {
            this.icon = icon;
            this.title = title;
            this.group = group;
            this.color = color;
            this.listener = listener;
        }
    }
}
