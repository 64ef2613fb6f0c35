/*
 * Describes one entry of a pick-list dialog: a label given as a string or as a string resource, a
 * click listener and an optional tag. create turns a list of Options into a MessageDialog whose
 * item texts follow list order. Tapping an item calls back the Option at the same index. show
 * builds and displays the dialog in one step.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class Option {

    public interface OnItemClickListener {
        public void onItemClick(Option o);
    }

    /**
     * resid is used only when label is null; the String constructors leave it at 0.
     */
    public int resid  = 0;
    public String label = null;
    private OnItemClickListener mListener = null;
    private Object mTag = null;

    public Option(final int resid, OnItemClickListener listener) {
        init(resid, null, listener, null);
    }

    public Option(final int resid, OnItemClickListener listener, Object tag) {
        init(resid, null, listener, tag);
    }

    public Option(final String label, OnItemClickListener listener) {
        init(0, label, listener, null);
    }

    public Option(final String label, OnItemClickListener listener, Object tag) {
        init(0, label, listener, tag);
    }

    private void init(final int resid, final String label, OnItemClickListener listener, Object tag) {
        this.resid      = resid;
        this.label      = label;
        this.mListener  = listener;
        this.mTag       = tag;
    }

    /**
     * Does nothing when no listener was given.
     */
    public void click() {
        if (mListener != null) {
            mListener.onItemClick(this);
        }
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public static Dialog create(Context context, final int resid,
            final ArrayList<Option> options) {

        MessageDialog dialog = new MessageDialog(context);

        // A resid of 0 or below leaves the dialog without a title.
        if (resid > 0)
            dialog.setTitle(resid);

        // With a null list the dialog shows only its title.
        if (options != null) {
            String[] items = new String[options.size()];

            for (int i = 0; i < options.size(); ++i) {
                Option op = options.get(i);
                // The string label takes precedence, and resid is looked up only when label is
                // null.
                items[i] = (op.label != null) ? op.label : context.getString(op.resid);
            }

            dialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes items, and items was filled in the same order as options. The
                    // list is read at click time, so changing it after create changes which Option
                    // is clicked.
                    options.get(which).click();
                }
            });

        }
        
        return dialog;
    }

    public static void show(Context context, final int resid,
            final ArrayList<Option> options) {
        create(context, resid, options).show();
    }    
}
