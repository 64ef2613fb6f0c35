/*
 * Keeps a horizontal row of buttons, one per Top entry, with mTop holding the entries in the same
 * order as the child views, so the two lists must change together. add appends a button and its
 * entry, clear and clear(position) remove them from the end, and setItems rebuilds the whole row
 * from a list. Each button carries its entry as its tag, and a click hands that entry to the
 * registered TopView.OnClickListener. Each entry also keeps a position value that callers read and
 * write by index.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TopView extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private Resources mResources;
    private LayoutParams mLayoutParams;
    private int mColor;
    /**
     * Entry i belongs to child view i; clear(position) relies on this when it removes both from
     * the end.
     */
    private ArrayList<Top> mTop = new ArrayList<Top>();
    private OnClickListener mListener = null;

    public interface OnClickListener {
        void onClick(Top top);
    }

    public TopView(Context context) {
        super(context);
        init(context);
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds one LayoutParams that every button shares: 48 dp high converted to pixels (density
     * 2.0 gives 96 px), width wrapping the content, and a 5 px gap on the right.
     */
    private void init(Context context) {
        mContext = getContext();
        mResources = getResources();
        mColor = mResources.getColor(R.color.text);
        float density = mResources.getDisplayMetrics().density;
        int height = Math.round(48 * density);
        mLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        mLayoutParams.setMargins(0, 0, 5, 0);
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public void clear() {
        removeAllViews();
        mTop.clear();
    }

    public void clear(int position) {
        // Pops buttons and entries from the end until only the first position entries remain: with
        // 5 entries, clear(2) removes three and keeps indexes 0 and 1, and clear(0) empties the
        // row.
        while (mTop.size() >= position + 1) {
            removeViewAt(getChildCount() - 1);
            mTop.remove(mTop.size() - 1);
        }
    }

    public void setItems(ArrayList<Top> array) {
        clear();
        // The two fixed URLs get built-in icons through the resource overload and become icon-only
        // buttons; every other item becomes a text button whose image string, if any, is loaded
        // later.
        for (Top item : array)
            if ("services://".equals(item.url))
                add(item.title, item.url, item.position, R.drawable.im_icon);
            else if ("device://".equals(item.url))
                add(item.title, item.url, item.position, R.drawable.im_filemanager);
            else
                add(item.title, item.url, item.position, item.image);
    }

    /**
     * Returns the live list, not a copy; changing it adds or removes no buttons.
     */
    public ArrayList<Top> getItems() {
        return mTop;
    }

    public void add(String title, String url, int position, int image) {
        // mTop.size() is read before the append, so it equals the index the new entry will occupy.
        Top Top = new Top(title, url, position, null, mTop.size());
        ImageButton b = new ImageButton(mContext);
        b.setBackgroundResource(R.drawable.btn_row_selector);
        // The resource is decoded at full size and then passed through Util.scaleBitmap with a 32
        // by 32 bound; this button shows no title.
        Bitmap bitmap = BitmapFactory.decodeResource(mResources, image);
        bitmap = Util.scaleBitmap(bitmap, 32, 32);
        b.setImageBitmap(bitmap);
        b.setOnClickListener(this);
        b.setPadding(10, 5, 10, 5);
        b.setTag(Top);
        addView(b, mLayoutParams);
        mTop.add(Top);
    }

    public void add(String title, String url, int position, String image) {
        Top Top = new Top(title, url, position, image, mTop.size());
        Button b = new Button(mContext);
        b.setBackgroundResource(R.drawable.btn_row_selector);
        b.setText(title);
        b.setTextColor(mColor);
        // A null image leaves a text-only button; otherwise an Imager fetches it and sets it as
        // the left drawable when it finishes.
        if (image != null)
            new Imager(image, b).execute();
        b.setSingleLine();
        b.setOnClickListener(this);
        b.setPadding(10, 5, 10, 5);
        b.setTag(Top);
        addView(b, mLayoutParams);
        mTop.add(Top);
    }

    public void onClick(View v) {
        // Each button made by add has its entry as its tag; nothing is sent when no listener is
        // set.
        Top Top = (Top) v.getTag();
        if (mListener != null && Top != null)
            mListener.onClick(Top);
    }

    class Imager extends AsyncWorker {

        private volatile String url;
        private Bitmap bitmap = null;
        /**
         * Held weakly so a pending load does not keep a removed button reachable; if the button is
         * gone when the load ends, the icon is dropped.
         */
        private WeakReference<Button> buttonReference;

        public Imager(String url, Button b) {
            super();
            this.url = url;
            this.buttonReference = new WeakReference<Button>(b);
        }

        public boolean doInBackground() {
            bitmap = (Bitmap) LibIMC.getImageCache(url);
            if (bitmap == null)
                bitmap = (Bitmap) LibIMC.getImage(url);
            bitmap = Util.scaleBitmap(bitmap, 32, 32);
            return (bitmap != null);
        }

        public void onPostExecute() {
            Button b = buttonReference.get();
            if (b != null) {
                b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mResources, bitmap), null, null, null);
                b.setCompoundDrawablePadding(8);
            }
            bitmap = null;
        }
    }

    public void setLastPosition(int position) {
        // Writes only to the newest entry, and does nothing when the row is empty.
        int index = mTop.size() - 1;
        if (index >= 0)
            mTop.get(index).position = position;
    }

    public int getPosition(int index) {
        // Out-of-range indexes read as 0 rather than throwing.
        return (index >= 0 && index < mTop.size()) ? mTop.get(index).position : 0;
    }

    public void setPosition(int index, int position) {
        if (index >= 0 && index < mTop.size())
            mTop.get(index).position = position;
    }

    public Top getLastTop() {
        int index = mTop.size() - 1;
        return (index >= 0) ? mTop.get(index) : null;
    }

    public Top getLastTop(int position) {
        // Counts from the end, 1 being the last entry: with 4 entries, getLastTop(2) returns index
        // 2; a position above the size gives null.
        int index = mTop.size() - position;
        return (index >= 0) ? mTop.get(index) : null;
    }

    public int size() {
        return mTop.size();
    }
}
