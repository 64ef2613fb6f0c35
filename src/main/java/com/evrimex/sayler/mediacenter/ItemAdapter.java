/*
 * Supplies rows for list and grid widgets from a list of Item objects, choosing one of five row
 * builders by the layout id given to the constructor. Each bind ends in startAsync, which looks
 * for the item's image in an in-memory LRU cache, then through LibIMC.getCache, and only then
 * starts a background ImageLoader; it may also start an AnnotationLoader that merges fetched
 * metadata into the item. startAsync starts a loader of a kind only while its field is null, and
 * each loader clears that field and calls notifyDataSetChanged when done, so later binds can start
 * the next one. When a group is set, counting, item lookup and position mapping consider only
 * items whose group equals it.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {

  private static final String TAG = "ItemAdapter";  
  /**
   * When non-null, the adapter shows only items whose group equals this value; null shows every
   * item.
   */
  private String mGroup;
  private ArrayList<Item> ItemList;
  private LayoutInflater mInflater;
  /**
   * Layout id that getView switches on to pick the row builder.
   */
  private int mResID;
  private ImageLoader mImageLoader;
  private AnnotationLoader mAnnotationLoader;
  private boolean mNumberVisible;
  private Context mContext;
  /**
   * Bitmaps keyed by the path chosen in startAsync; always accessed inside synchronized blocks on
   * itself because ImageLoader writes it from a background thread.
   */
  private LruCache<String, Bitmap> mImageCache;

  /**
   * Fetches metadata for one item off the UI thread, then copies each non-null field of the result
   * onto that same item object.
   */
  private class AnnotationLoader extends AsyncTask<String, Void, Item> {
    
    private Item mItem;

    public AnnotationLoader(Item item) {
      this.mItem = item;
    }

    @Override
    protected Item doInBackground(String... params) {
      return LibIMC.getMetaAnnotation(params[0]);
    }

    @Override
    protected void onPostExecute(Item item) {
      super.onPostExecute(item);
      if (!isCancelled()) {
        if (item != null) {
          if (item.title != null)
            mItem.title = item.title;
          if (item.mrl != null)
            mItem.mrl = item.mrl;
          // A new image drops any cached bitmap under its key and clears tryImage, so the next
          // bind looks the image up again and may start an ImageLoader.
          if (item.image != null) {
            mItem.image = item.image;
            mItem.tryImage = false;
            String path;
            if ((mItem.mrl != null) && mItem.mrl.contains("IMC.zip") && item.image.contains("#self"))
              path = mItem.mrl;
            else
              path = item.image;    

            synchronized (mImageCache) {
              mImageCache.remove(path);
            }
          }
          if (item.annotation != null)
            mItem.annotation = item.annotation;
          if (item.group != null)
            mItem.group = item.group;
        }
        // Clearing the field lets startAsync start the next item's annotation load; the refresh
        // rebinds rows so the merged fields appear.
        mAnnotationLoader = null;
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Loads an item's image bytes through LibIMC.getExternalFile using the item's mrl and the image
   * path, decodes them and caches the bitmap, keeping any bitmap already stored under that key.
   */
  private class ImageLoader extends AsyncTask<String, Void, Bitmap> {
    
    /**
     * Weak so a pending load does not keep a recycled row's ImageView alive; the view may be gone
     * by the time the bitmap arrives.
     */
    private final WeakReference<ImageView> mImageReference;
    private Item mItem;
		
    public ImageLoader(Item item, ImageView image) {
      this.mItem = item;
      this.mImageReference = new WeakReference<ImageView>(image);
    }
	
    @Override
    protected Bitmap doInBackground(String... params) {
      Bitmap bitmap = null;

      if ((mItem.mrl != null) && (!isCancelled())) {

        byte[] b = LibIMC.getExternalFile(mItem.mrl, params[0]);
        if (b != null) {
          bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
          if (bitmap != null) {
            String path;
            if (mItem.mrl.contains("IMC.zip") && mItem.image.contains("#self"))
              path = mItem.mrl;
            else
              path = mItem.image;

            synchronized (mImageCache) {
              if (mImageCache.get(path) == null) {
                mImageCache.put(path, bitmap);
              }
            }
          }
        }
        else {
          Log.e(TAG, "Can't load image from " + params[0] + " at " + mItem.mrl);
        }
      }

      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      if (!isCancelled()) {
        if ((mImageReference != null) && (bitmap != null)) {
          final ImageView image = mImageReference.get();
          if (image != null) {
            image.setImageBitmap(bitmap);
          }
        }
        // tryImage is set even when loading failed, so startAsync will not retry this item until
        // an annotation supplies a new image and resets the flag.
        mItem.tryImage = true;
        mImageLoader = null;
        notifyDataSetChanged();
      }
    }
  }

  /**
   * View holders are stored in each row's tag so recycled rows skip the findViewById lookups.
   */
  static class ItemHolder {
    ImageView imgIcon;
    TextView txtTitle;
    TextView txtNow;
    TextView txtNumber;
  }

  static class ItemHolderGrid {
    ImageView imgIcon;
    TextView txtTitle;
  }

  /**
   * Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
   */
  public ItemAdapter(Context context, ArrayList<Item> data, int resid) {
    mImageLoader = null;
    mAnnotationLoader = null;
    mNumberVisible = false;
    mGroup = null;
    mContext = context;
    ItemList = data;
    mInflater = LayoutInflater.from(context);
    mResID = resid;

    // Capacity is 32 MiB counted in bytes by sizeOf; a 500x750 ARGB_8888 bitmap takes 2000 * 750 =
    // 1,500,000 bytes, so about 22 of them fit before the least recently used are evicted.
    mImageCache = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
      }
    };
  }

  /**
   * Shows the item's image from the fastest source available and starts at most one background
   * load per kind; the ImageView may be null, in which case only the annotation step can run.
   */
  private void startAsync(Item item, ImageView image) {
    if ((item.image) != null && (image != null)) {
      String path;
      // Key rule shared with both loaders: an mrl containing "IMC.zip" with an image containing
      // "#self" is keyed by the mrl, any other item by its image string.
      if ((item.mrl != null) && item.mrl.contains("IMC.zip") && item.image.contains("#self"))
        path = item.mrl;
      else
        path = item.image;    
      Bitmap bitmap = null;
      synchronized (mImageCache) {
        bitmap = mImageCache.get(path);
      }
      // On a memory miss, bytes from LibIMC.getCache are decoded and promoted into the memory
      // cache so the next bind finds them directly.
      if (bitmap == null) {
        byte[] b = LibIMC.getCache(path);
        if (b != null) {
          bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
          if (bitmap != null) {
            synchronized (mImageCache) {
              mImageCache.put(path, bitmap);
            }
          }
        }
      }
      // A network load starts only with no bitmap found, the item not yet tried and no other
      // ImageLoader running; otherwise the row waits for the rebind triggered when the running
      // loader finishes.
      if ((bitmap == null) && (!item.tryImage) && (mImageLoader == null)){
        mImageLoader = new ImageLoader(item, image);
        mImageLoader.execute(item.image);
      }
      else {
        if (bitmap != null)
          image.setImageBitmap(bitmap);
      }
    }
    else if ((item.mrl != null) && (image != null)) {
      Bitmap bitmap = null;      
      if (item.resid > 0)
        bitmap = BitmapFactory.decodeResource(mContext.getResources(), item.resid);
        
      if (bitmap != null)
        image.setImageBitmap(bitmap);
    }
    // tryInfo is set before starting so later rebinds of the same item do not fetch its annotation
    // again.
    if ((!item.tryInfo) && (mAnnotationLoader == null) && (item.meta != null)) {
      item.tryInfo = true;
      mAnnotationLoader = new AnnotationLoader(item);
      mAnnotationLoader.execute(item.meta);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = null;

    // A layout id matching none of the five cases yields a null row.
    switch (mResID) {
    case R.layout.gridview_item:
      row = getViewGrid(position, convertView, parent);
      break;
    case R.layout.gridview_item_large:
      row = getViewGridLarge(position, convertView, parent);
      break;
    case R.layout.gridview_item_poster:
      row = getViewGridPoster(position, convertView, parent);
      break;
    case R.layout.listview_item_row:
      row = getViewList(position, convertView, parent);
      break;
    case R.layout.listview_item_simple:
      row = getViewSimple(position, convertView, parent);
      break;
    }
    
    return row;
  }

  @SuppressLint("DefaultLocale")
  private View getViewList(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ItemHolder holder = null;

    if (row == null) {
      row = mInflater.inflate(R.layout.listview_item_row, parent, false);

      holder = new ItemHolder();
      holder.txtNumber = (TextView) row.findViewById(R.id.txtNumber);
      holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
      holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
      holder.txtNow = (TextView) row.findViewById(R.id.txtNow);

      row.setTag(holder);
    }
    else {
      holder = (ItemHolder) row.getTag();
    }

    Item item = (Item) getItem(position);

    if (mNumberVisible) {
      holder.txtNumber.setVisibility(View.VISIBLE);
      // Number is getGroupPosition(position) + 1, zero-padded to three digits: without a group,
      // position 4 gives "005"; with group items at indexes 2 and 7, position 1 maps to index 7
      // and shows "008".
      String txt = String.format("%1$03d", getGroupPosition(position) + 1);
      holder.txtNumber.setText(txt);
    }
    else 
      holder.txtNumber.setVisibility(View.GONE);
        
    holder.txtTitle.setText(item.title);

    // Types 1 and 2 share the folder look and 4 and 5 share the video icon with different labels;
    // any other type gets the unknown icon.
    switch (item.type) {
    case 1:
    case 2:
      holder.imgIcon.setImageResource(R.drawable.ic_folder);
      holder.txtNow.setText(R.string.info_type_folder);
      break;
    case 3:
      holder.imgIcon.setImageResource(R.drawable.ic_playlist);
      holder.txtNow.setText(R.string.info_type_playlist);
      break;
    case 4:
      holder.imgIcon.setImageResource(R.drawable.ic_video);
      holder.txtNow.setText(R.string.info_type_stream);
      break;
    case 5:
      holder.imgIcon.setImageResource(R.drawable.ic_video);
      holder.txtNow.setText(R.string.info_type_video);
      break;
    case 6:
      holder.imgIcon.setImageResource(R.drawable.ic_music);
      holder.txtNow.setText(R.string.info_type_audio);
      break;
    case 7:
      holder.imgIcon.setImageResource(R.drawable.ic_playlist);
      holder.txtNow.setText(R.string.info_type_plugin);
      break;
    default:
      holder.imgIcon.setImageResource(R.drawable.ic_unknown);
      holder.txtNow.setText(R.string.no_tv_info);
      break;      
    }

    // A non-empty annotation replaces the type label set above.
    if ((item.annotation != null) && (item.annotation.length() > 0))
      holder.txtNow.setText(item.annotation);

    // Runs after the type icon is set, so a cached or loaded image replaces that icon.
    startAsync(item, holder.imgIcon);

    return row;
  }

  /**
   * Title-only row; the tag holds the TextView itself, and a null ImageView means only the
   * annotation load can be started.
   */
  private View getViewSimple(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    TextView holder = null;

    if (row == null) {
      row = mInflater.inflate(R.layout.listview_item_simple, parent, false);
      holder = (TextView) row.findViewById(R.id.simpleTitle);
      row.setTag(holder);
    }
    else {
      holder = (TextView) row.getTag();
    }

    Item item = (Item) getItem(position);

    holder.setText(item.title);

    startAsync(item, null);

    return row;
  }

  private View getViewGrid(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ItemHolderGrid holder = null;

    if (row == null) {
      row = mInflater.inflate(R.layout.gridview_item, parent, false);

      holder = new ItemHolderGrid();
      holder.imgIcon = (ImageView) row.findViewById(R.id.grid_image);
      holder.txtTitle = (TextView) row.findViewById(R.id.grid_text);

      row.setTag(holder);
    }
    else {
      holder = (ItemHolderGrid) row.getTag();
    }

    Item item = (Item) getItem(position);

    holder.txtTitle.setText(item.title);
    // The placeholder is set first so a recycled row never keeps the previous item's image; folder
    // types 1 and 2 then get the folder image.
    holder.imgIcon.setImageResource(R.drawable.im_disable);

    switch (item.type) {
    case 1:
    case 2:
      holder.imgIcon.setImageResource(R.drawable.im_folder);
      break;
    }

    startAsync(item, holder.imgIcon);

    return row;
  }

  private View getViewGridLarge(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ItemHolderGrid holder = null;

    if (row == null) {
      row = mInflater.inflate(R.layout.gridview_item_large, parent, false);

      holder = new ItemHolderGrid();
      holder.imgIcon = (ImageView) row.findViewById(R.id.grid_large_image);
      holder.txtTitle = (TextView) row.findViewById(R.id.grid_large_text);

      row.setTag(holder);
    }
    else {
      holder = (ItemHolderGrid) row.getTag();
    }

    Item item = (Item) getItem(position);

    holder.txtTitle.setText(item.title);
    // Same placeholder and folder handling as the plain grid, using the large layout's views.
    holder.imgIcon.setImageResource(R.drawable.im_disable);

    switch (item.type) {
    case 1:
    case 2:
      holder.imgIcon.setImageResource(R.drawable.im_folder);
      break;
    }

    startAsync(item, holder.imgIcon);

    return row;
  }

  /**
   * Poster rows have no title view, so txtTitle stays null and only the image is bound.
   */
  private View getViewGridPoster(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ItemHolderGrid holder = null;

    if (row == null) {
      row = mInflater.inflate(R.layout.gridview_item_poster, parent, false);

      holder = new ItemHolderGrid();
      holder.imgIcon = (ImageView) row.findViewById(R.id.grid_poster_image);

      row.setTag(holder);
    }
    else {
      holder = (ItemHolderGrid) row.getTag();
    }

    Item item = (Item) getItem(position);
    holder.imgIcon.setImageResource(R.drawable.im_disable);
    startAsync(item, holder.imgIcon);

    return row;
  }

  public void setNumberVisible(boolean vis) {
    mNumberVisible = vis;
  }

  /**
   * Makes items of type 4 eligible for a fresh annotation fetch on their next bind; it does not
   * refresh the widget itself.
   */
  public void updateInfo() {
    for (int i = 0; i < ItemList.size(); i++) {
      if (ItemList.get(i).type == 4)
        ItemList.get(i).tryInfo = false;
    }
  }

  /**
   * cancel(false) lets running background work finish, but a cancelled task skips its
   * onPostExecute body, so both fields are cleared here to let new loads start.
   */
  public void cancel() {
    if (mImageLoader != null) {
      mImageLoader.cancel(false);
      mImageLoader = null;
    }
    if (mAnnotationLoader != null)
      mAnnotationLoader.cancel(false);
    mAnnotationLoader = null;
  }

  public void setGroup(String group) {
    mGroup = group;
  }

  /**
   * Maps a position among group items to its index in the full list, or -1 when there are too few
   * matches; without a group it returns the position unchanged.
   */
  public int getGroupPosition(int position) {
    int resid = position;
    if (mGroup != null) {
      int size = 0;
      resid = -1;
      for (int i = 0; i < ItemList.size(); i++) {
        if ((ItemList.get(i).group != null) && (mGroup.equals(ItemList.get(i).group))) {
          if (size == position) {
            resid = i;
            break;
          }
          size++;
        }
      }
    }
    return resid;
  }
  
  /**
   * Inverse of getGroupPosition: with group items at indexes 2 and 7, index 7 gives 1, while an
   * index outside the group gives 0.
   */
  public int getAbsPosition(int position) {
    int resid = position;
    if (mGroup != null) {
      int size = 0;
      resid = 0;
      for (int i = 0; i < ItemList.size(); i++) {
        if ((ItemList.get(i).group != null) && (mGroup.equals(ItemList.get(i).group))) {
          if (i == position) {
            resid = size;
            break;
          }
          size++;
        }
      }
    }
    return resid;
  }
  
  @Override
  public boolean isEnabled(int position) {
    return super.isEnabled(position);
  }
  
  /**
   * With a group set, counts only the items whose group equals it.
   */
  @Override
  public int getCount() {
    int resid = ItemList.size();
    if (mGroup != null) {
      resid = 0;
      for (int i = 0; i < ItemList.size(); i++)
        if ((ItemList.get(i).group != null) && (mGroup.equals(ItemList.get(i).group)))
          resid++;
    }
    return resid;
  }

  @Override
  public Object getItem(int position) {
    // Walks the list counting group matches and returns the match whose rank equals the position.
    if (mGroup != null) {  
      int size = 0;
      for (int i = 0; i < ItemList.size(); i++) {
        if ((ItemList.get(i).group != null) && (mGroup.equals(ItemList.get(i).group))) {
          if (position == size)
            return ItemList.get(i);
          size++;
        }
      }
    }
    return ItemList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

}
