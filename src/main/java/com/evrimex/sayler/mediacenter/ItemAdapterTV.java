/*
 * Binds a list of Item records to television list rows, each showing its 1-based position, its
 * title, a type icon with a label, and an optional remote picture. getView reuses row views
 * through an ItemHolder stored in the view tag. It picks the icon and label from item.type, then
 * lets a cached item.bitmap and a non-empty item.info override them. Pictures load one at a time:
 * getView starts an ImageLoader only when none is pending. The loader's onPostExecute clears that
 * slot and calls notifyDataSetChanged, so the next redraw starts the following item's download.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ItemAdapterTV extends BaseAdapter
{
    /**
     * Held by reference, not copied, so items the caller changes show up after
     * notifyDataSetChanged, since every getView reads the list again.
     */
    private ArrayList<Item> ItemList;
    private LayoutInflater mInflater;
    /**
     * The single pending download, or null when none runs; getView checks it so at most one
     * ImageLoader is active.
     */
    private ImageLoader mLoader;

    public ItemAdapterTV(Context context, ArrayList<Item> data)
    {
        ItemList = data;
        mInflater = LayoutInflater.from(context);
        mLoader = null;
    }

    @Override
    public int getCount()
    {
        return ItemList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return ItemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are the positions themselves, so an item's id changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ItemHolder holder;
        
        // A row is inflated only when the list has none to recycle; recycled rows carry their
        // holder in the tag, which skips the findViewById lookups.
        if (view == null) 
        {
            view = mInflater.inflate(R.layout.listview_item_row_tv, parent, false);
            holder = new ItemHolder();
            holder.numberTV = (TextView) view.findViewById(R.id.numberTV);
            holder.imageTV = (ImageView) view.findViewById(R.id.imageTV);
            holder.titleTV = (TextView) view.findViewById(R.id.titleTV);
            holder.nowTV = (TextView) view.findViewById(R.id.nowTV);
            view.setTag(holder);
        }
        else
            holder = (ItemHolder) view.getTag();

        Item item = ItemList.get(position);

        // Number
        holder.numberTV.setText(String.valueOf(position + 1));

        // Title
        holder.titleTV.setText(item.title);

        // Icon
        switch (item.type)
        {
            // Types 1 and 2 share the folder look. Types 4 and 5 share the video icon but differ
            // in label, so type 4 reads as a stream. Any other value, such as 0, gets the unknown
            // icon and the no_tv_info text.
            case 1:
            case 2:
                holder.imageTV.setImageResource(R.drawable.ic_folder);
                holder.nowTV.setText(R.string.info_type_folder);
                break;
            case 3:
                holder.imageTV.setImageResource(R.drawable.ic_playlist);
                holder.nowTV.setText(R.string.info_type_playlist);
                break;
            case 5:
                holder.imageTV.setImageResource(R.drawable.ic_video);
                holder.nowTV.setText(R.string.info_type_video);
                break;
            case 4:
                holder.imageTV.setImageResource(R.drawable.ic_video);
                holder.nowTV.setText(R.string.info_type_stream);
                break;
            case 6:
                holder.imageTV.setImageResource(R.drawable.ic_music);
                holder.nowTV.setText(R.string.info_type_audio);
                break;
            default:
                holder.imageTV.setImageResource(R.drawable.ic_unknown);
                holder.nowTV.setText(R.string.no_tv_info);
        }

        // Image (only one loader runs at a time)
        if (item.bitmap != null)
            holder.imageTV.setImageBitmap(item.bitmap);
        else
        {
            // tryImage is set before the download starts, so each item is tried at most once, even
            // if the download fails. An item reached while another loader runs is skipped here and
            // picked up on a later redraw.
            if (item.tryImage == false && item.image != null && item.image.length() > 0)
            {
                if (mLoader == null)
                {
                    item.tryImage = true;
                    mLoader = (ImageLoader) (new ImageLoader(item, holder, this)).execute(item.image);
                }
            }
        }

        // Non-empty info replaces the type label chosen above.
        if (item.info != null && item.info.length() > 0)
            holder.nowTV.setText(item.info);
        
        return view;
    }

    public void CancelLoader()
    {
        // cancel(true) may interrupt the download thread; the field is cleared either way so the
        // next getView can start a new loader.
        if (mLoader != null)
            mLoader.cancel(true);
        mLoader = null;
    }

    static class ItemHolder
    {
        TextView numberTV;
        TextView titleTV;
        ImageView imageTV;
        TextView nowTV;
    }

    /**
     * Downloads one picture on a background thread, then on the UI thread stores it in the item so
     * later getView calls show it directly.
     */
    private class ImageLoader extends AsyncTask<String, Void, Bitmap>
    {
        private ItemHolder mHolder;
        private Item mItem;
        private ItemAdapterTV mAdapter;
        
        public ImageLoader(Item item, ItemHolder holder, ItemAdapterTV adapter)
        {
            mItem = item;
            mHolder = holder;
            mAdapter = adapter;
        }

        @Override
        protected Bitmap doInBackground(String... param)
        {
            Bitmap bitmap = null;
            
            try
            {
                URL imageURL = new URL(param[0]);
                HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
                // Connecting and reading each wait at most 30 seconds; on a timeout or any other
                // failure the exception is printed and null is returned.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                // Releases the connection together with its input stream.
                conn.disconnect();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            // A null bitmap leaves the item without a picture, and since its tryImage stays true
            // it is not fetched again.
            if (bitmap != null && mHolder != null)
            {
                mItem.bitmap = bitmap;
                mHolder.imageTV.setImageBitmap(bitmap);
            }
            // Freeing the slot before requesting a redraw lets that redraw's getView start the
            // next item's download.
            mLoader = null;
            mAdapter.notifyDataSetChanged();
        }
    }
}
