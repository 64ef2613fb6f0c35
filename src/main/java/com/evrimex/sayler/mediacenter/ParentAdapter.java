/*
 * List and grid adapter over a shared ArrayList of Item that shows only the items passing a group
 * filter and a checked filter. Subclasses build each row in getView and call fill. fill shows a
 * cached bitmap or a type icon at once, then starts an Imager to load the item's image and an
 * Extractor to load its metadata. Both workers tag the target views with the item's key and write
 * only while the tag still matches, so a recycled row is left alone. Item images and scaled type
 * icons share one LruCache that is sized in bytes.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ParentAdapter extends BaseAdapter {

	private final static String TAG = "ParentAdapter";

    /**
     * Budget in bytes, one eighth of the heap limit: with a 64 MB limit this is 8 MB, logged as
     * 8192 KB. It matches sizeOf, which counts each bitmap's bytes.
     */
    private final static int DEFAULT_CACHE_SIZE = (int)(Runtime.getRuntime().maxMemory() / 8);

    private Resources mResources = null;
    private LayoutInflater mInflater = null;
    private ArrayList<Item> mItems = null;
    /**
     * Holds two kinds of entries: item images keyed by their image string, and type icons keyed by
     * the drawable id as a string.
     */
    private LruCache<String, Bitmap> mCache = null;
    private String mUrl = null;
    private String mGroup = null;
    private boolean mCheckable = false;
    private ListView mListView = null;
    private GridView mGridView = null;

    public ParentAdapter(Context context, ArrayList<Item> items, String url) {
    	mResources = context.getResources();
    	mInflater = LayoutInflater.from(context);
    	mUrl = url;
    	mItems = items;
        Log.i(TAG, "LruCache " + (DEFAULT_CACHE_SIZE / 1024) + " KB");
        mCache = new LruCache<String, Bitmap>(DEFAULT_CACHE_SIZE) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
    }

    public void setCheckable(boolean checkable) {
    	mCheckable = checkable;
    }

    public void setListView(ListView view) {
    	mListView = view;
    }

    public void setGridView(GridView view) {
    	mGridView = view;
    }

    protected View inflate(int resid, ViewGroup parent) {
    	return mInflater.inflate(resid, parent, false);
    }

    /**
     * False for the two root addresses, so fill shows no placeholder there while an item image is
     * loading.
     */
    protected boolean isIconable() {
    	return !("services://".equals(mUrl) || "device://".equals(mUrl));
    }

	/**
	 * Refreshes one row in place by passing its current child view back to getView. The child
	 * index is the position minus the first visible position, and getChildAt returns null for
	 * off-screen rows, which are then skipped. The ListView wins if both views are set.
	 */
	private void redrawItem(int position) {
		if (mListView != null) {
			View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			if (v != null) getView(position, v, mListView);
		} else
		if (mGridView != null) {
			View v = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
			if (v != null) getView(position, v, mGridView);
		}
	}

	protected void setSummary(int type, TextView view) {
		switch (type) {
			case 6:
				view.setText(R.string.type_audio);
				break;
			case 5:
				view.setText(R.string.type_video);
				break;
			case 9:
				view.setText(R.string.type_document);
				break;
			case 8:
				view.setText(R.string.type_photo);
				break;
			case 1:
			case 2:
				view.setText(R.string.type_folder);
				break;
			case 7:
				view.setText(R.string.type_plugin);
				break;
			case 3:
				view.setText(R.string.type_playlist);
				break;
			case 4:
				view.setText(R.string.type_stream);
				break;
			case 10:
				view.setText(R.string.type_application);
				break;
			default:
				view.setText(R.string.type_none);
				break;
		}
	}

	private Bitmap getIcon(String url, int type, int width, int height) {
		int resid = 0;
		switch (type) {
			case 6:
				resid = R.drawable.im_type_audio;
				break;
			case 5:
				String ext = Util.getExtension(url);
				if (".iso".equalsIgnoreCase(ext)) { resid = R.drawable.im_type_iso; break; }
				resid = R.drawable.im_type_video;
				break;
			case 9:
				resid = R.drawable.im_type_document;
				break;
			case 8:
				resid = R.drawable.im_type_photo;
				break;
			case 1:
			case 2:
				resid = R.drawable.im_folder;
				break;
			default:
				resid = R.drawable.im_disable;
				break;
		}

		// The decoded drawable is scaled once and cached; a null scale result is not cached, so
		// the next call decodes again.
		String key = String.valueOf(resid);
		Bitmap icon = mCache.get(key);
		if (icon == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(mResources, resid);
			icon = Util.scaleBitmap(bitmap, width, height);
			if (icon != null) mCache.put(key, icon);
		}

		return icon;
	}

	protected void fill(int position, Item item, ImageView image, int width, int height, TextView title, TextView summary, TextView usage) {
		if (image != null) {
			if (item.image != null) {
				Bitmap bmp = mCache.get(item.image);
				if (bmp != null) {
					image.setImageBitmap(bmp);
				} else {
					// Placeholder while the Imager runs; the Imager caches its result under
					// item.image, so the next fill of this item takes the branch above.
					image.setImageBitmap(isIconable() ? getIcon(item.url, item.type, width, height) : null);
					new Imager(item.image, item.isCached(), image, width, height).execute();
				}
			} else {
				image.setImageBitmap(getIcon(item.url, item.type, width, height));
			}
		}
		if (!item.isExtracted()) new Extractor(position, item, title, summary, usage).execute();
	}

	class Imager extends AsyncWorker {

		private volatile String url = null;
		private Bitmap bitmap = null;
		private boolean fromCache = false;
		private WeakReference<ImageView> imageViewReference = null;
		private int width = 0;
		private int height = 0;

		public Imager(String meta, boolean cached, ImageView image, int w, int h) {
            url = meta;
            fromCache = cached;
            imageViewReference = new WeakReference<ImageView>(image);
            width = w;
            height = h;
            // The tag marks which image this view waits for; a later Imager on the same recycled
            // view replaces it, and this one then drops its result.
            image.setTag(meta);
		}

		@Override
		public boolean doInBackground() {
			bitmap = (Bitmap)LibIMC.getImageCache(url);
			// Looks in the image cache first, and fetches the image only when that misses and the
			// item is not marked cached.
			if (bitmap == null && !fromCache) bitmap = (Bitmap)LibIMC.getImage(url);
			bitmap = Util.scaleBitmap(bitmap, width, height);
			return bitmap != null;
		}

		@Override
		public void onPostExecute() {
			ImageView view = imageViewReference.get();
            // The tag check keeps a view that was reused for another item from getting this
            // bitmap.
            if (view != null && url.equals(view.getTag())) {
                mCache.put(url, bitmap);
            	view.setImageBitmap(bitmap);
            }
            bitmap = null;
		}
	}

	class Extractor extends AsyncWorker {

		private volatile String url = null;
		private int position = 0;
		private Item item = null;
		private WeakReference<TextView> titleViewReference = null;
		private WeakReference<TextView> summaryViewReference = null;
		private WeakReference<TextView> usageViewReference = null;
		private Item res = null;

		public Extractor(int position, Item item, TextView titleView, TextView summaryView, TextView usageView) {
			url = item.meta;
            this.position = position;
            this.item = item;
            titleViewReference = new WeakReference<TextView>(titleView);
            summaryViewReference = new WeakReference<TextView>(summaryView);
            usageViewReference = new WeakReference<TextView>(usageView);
            if (titleView != null) titleView.setTag(item.meta);
            if (summaryView != null) summaryView.setTag(item.meta);
            if (usageView != null) usageView.setTag(item.meta);
		}

		@Override
		public boolean doInBackground() {
			// Asks for the annotation by appending &type=annotation to the item's meta string; any
			// reply that is not an Item counts as failure.
			Object o = LibIMC.meta(url + "&type=annotation");
			if (o != null && (o instanceof Item)) res = (Item)o;
			return res != null;
		}

		@Override
		public void onPostExecute() {
			if (res.title != null) {
				item.title = res.title;
				TextView view = titleViewReference.get();
				if (view != null && item.meta.equals(view.getTag())) view.setText(res.title);
			}
			if (res.url != null) item.url = res.url;
			// A new image also clears cached, so the next Imager fetches it instead of stopping at
			// the cache miss. redrawItem then reruns fill for the row, which starts that Imager.
			if (res.image != null) {
				item.image = res.image;
				item.cached = false;
				redrawItem(position);
			}
			if (res.descr != null) {
				item.descr = res.descr;
				TextView view = summaryViewReference.get();
				if (view != null && item.meta.equals(view.getTag())) view.setText(res.descr);
			}
			if (res.group != null) item.group = res.group;
			if (res.usage != null) {
				item.usage = res.usage;
				TextView view = usageViewReference.get();
				if (view != null && item.meta.equals(view.getTag())) view.setText(res.usage);
			}
			res = null;
		}
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	return null;
    }

    /**
     * Marks every item that has a meta string as not extracted, so each visible row's next fill
     * starts a new Extractor.
     */
    public void notifySummaryChanged() {
        if (mItems != null) {
            for (Item item : mItems) if (item.meta != null) item.extracted = false;
            notifyDataSetChanged();
        }
    }

	/**
	 * A null mGroup means no group filter, and with mCheckable false only checked items count.
	 * Example: A checked, B unchecked and C checked, with no group, give a count of 2.
	 */
	@Override
	public int getCount() {
		int count = 0;
        if (mItems != null) {
            for (Item item : mItems) {
				if (mGroup != null && !mGroup.equals(item.group)) continue;
				if (!mCheckable && !item.checked) continue;
				count++;
			}
        }
		return count;
	}

	@Override
	public Object getItem(int pos) {
		int cur = 0;
		if (mItems != null) {
        	for (Item item : mItems) {
				if (mGroup != null && !mGroup.equals(item.group)) continue;
				if (!mCheckable && !item.checked) continue;
				if (pos == cur) return item;
				cur++;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    public void setGroup(String g) {
    	mGroup = g;
    }

    /**
     * Maps a filtered position to its index in mItems, or -1 past the end. With A, B unchecked, C
     * and mCheckable false, position 1 gives index 2.
     */
    public int getGroupPosition(int pos) {
    	int cur = 0;
		if (mItems != null) {
    		int i = 0;
        	for (Item item : mItems) {
				if ((mGroup == null || mGroup.equals(item.group)) && (mCheckable || item.checked)) {
					if (pos == cur) return i;
					cur++;
				}
				i++;
			}
        }
        return -1;
    }

    /**
     * Reverse of getGroupPosition: maps an index in mItems to its filtered position. With A, B
     * unchecked, C, index 2 gives 1. An index whose item fails the filters, such as 1, never
     * matches and returns 0.
     */
    public int getAbsPosition(int pos) {
    	int cur = 0;
		if (mItems != null) {
        	int i = 0;
        	for (Item item : mItems) {
				if ((mGroup == null || mGroup.equals(item.group)) && (mCheckable || item.checked)) {
					if (pos == i) return cur;
					cur++;
				}
				i++;
			}
		}
        return 0;
    }
}
