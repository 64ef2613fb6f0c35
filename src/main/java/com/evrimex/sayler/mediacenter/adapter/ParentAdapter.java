package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.loader.SummaryLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base adapter for FileItem lists and grids. It shows the part of the list that passes the type
 * filter, the search text and, on the services list outside editing, the checked (not hidden)
 * state. Positions given to getItem and getView are positions among the shown items. Images are
 * loaded in the background at the size given by the two dimension resources, and item details
 * are fetched once per item through SummaryLoader. Subclasses supply getView.
 */
public abstract class ParentAdapter extends BaseAdapter implements SummaryLoader.OnEventListener
{
	private Resources resources;
	private LayoutInflater inflater;
	private ArrayList<FileItem> items;
	/**
	 * Indices into items of the shown entries, in list order. Rebuilt whenever what is shown may
	 * have changed.
	 */
	private ArrayList<Integer> shown = new ArrayList<Integer>();
	/**
	 * items.size() at the last rebuild, so a list that grew or shrank without a notify is noticed.
	 */
	private int shownSize = -1;
	private AdapterView<?> view;
	private boolean editing = false;
	private int filter = FileItem.FILTER_ALL;
	private String searchText;

	protected String url;
	private int width;
	private int height;

	public ParentAdapter(Context context, ArrayList<FileItem> data, int widthId, int heightId)
	{
		this(context, data, null, widthId, heightId);
	}

	public ParentAdapter(Context context, ArrayList<FileItem> data, String url, int widthId, int heightId)
	{
		resources = context.getResources();
		inflater = LayoutInflater.from(context);
		items = data;
		this.url = url;
		width = resources.getDimensionPixelSize(widthId);
		height = resources.getDimensionPixelSize(heightId);
		rebuild();
	}

	protected View inflate(int resId, ViewGroup parent)
	{
		return inflater.inflate(resId, parent, false);
	}

	/**
	 * Whether a type icon stands in while an item's own image loads. The services and device
	 * lists show none.
	 */
	protected boolean isIconable()
	{
		return !(File.HOME.equals(url) || File.FILEMANAGER.equals(url));
	}

	/**
	 * Whether an item without an image of its own shows the icon of its type.
	 */
	protected boolean isTypeIconable(FileItem item)
	{
		return true;
	}

	/**
	 * An item is shown when it passes the type filter and contains the search text in its title
	 * (ignoring case). On the services list an unchecked item is hidden, except while editing,
	 * when every item is shown so that it can be checked again.
	 */
	protected boolean isShown(FileItem item)
	{
		if (item == null)
			return false;

		if (!editing && File.HOME.equals(url) && !item.isChecked())
			return false;

		if (!isFiltered(item.getType()))
			return false;

		if (searchText != null && searchText.length() > 0)
		{
			String title = item.getTitle();
			if (title == null || !title.toLowerCase(Locale.getDefault()).contains(searchText.toLowerCase(Locale.getDefault())))
				return false;
		}
		return true;
	}

	/**
	 * FILTER_ALL passes every type. FILTER_MEDIA passes video, audio and photo, and a single type
	 * filter (video, audio, photo or document) passes that type; the document filter passes text
	 * too. Under any filter the entries that lead somewhere (devices, servers, folders,
	 * collections, playlists, plugins and streams) stay, so the listing can still be browsed.
	 */
	private boolean isFiltered(int type)
	{
		if (filter == FileItem.FILTER_ALL)
			return true;

		if (type >= FileItem.TYPE_DEVICE && type <= FileItem.TYPE_STREAM)
			return true;

		if (filter == FileItem.FILTER_MEDIA)
			return type == FileItem.TYPE_VIDEO || type == FileItem.TYPE_AUDIO || type == FileItem.TYPE_PHOTO;

		return type == filter || filter == FileItem.TYPE_DOCUMENT && type == FileItem.TYPE_TEXT;
	}

	private void rebuild()
	{
		shown.clear();
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (isShown(items.get(i)))
					shown.add(i);
			}
			shownSize = items.size();
		} else
			shownSize = -1;
	}

	private void check()
	{
		if ((items != null ? items.size() : -1) != shownSize)
			rebuild();
	}

	@Override
	public void notifyDataSetChanged()
	{
		rebuild();
		super.notifyDataSetChanged();
	}

	/**
	 * Rewinds the extraction of every item, so the next bind fetches its details again.
	 */
	public void notifySummaryChanged()
	{
		if (items != null)
		{
			for (FileItem item : items)
			{
				if (item != null)
					item.rewindExtract();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		check();
		return shown.size();
	}

	@Override
	public Object getItem(int position)
	{
		check();
		return position >= 0 && position < shown.size() ? items.get(shown.get(position)) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Index in the whole list of the shown item at position, or -1 when out of range.
	 */
	public int getAbsolutePosition(int position)
	{
		check();
		return position >= 0 && position < shown.size() ? shown.get(position) : -1;
	}

	/**
	 * Position among the shown items of the entry at index in the whole list, or -1 when that
	 * entry is not shown.
	 */
	public int getRelativePosition(int index)
	{
		check();
		return shown.indexOf(index);
	}

	/**
	 * The whole list, whatever is shown. This is the list the adapter was given, not a copy.
	 */
	public ArrayList<FileItem> getAllItems()
	{
		return items;
	}

	/**
	 * A new list of the shown items, in the order shown.
	 */
	public ArrayList<FileItem> getItems()
	{
		check();
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		for (int index : shown)
			result.add(items.get(index));
		return result;
	}

	public void setItems(ArrayList<FileItem> data)
	{
		items = data;
		notifyDataSetChanged();
	}

	public void setFile(File file)
	{
		url = file != null ? file.getURL() : null;
		notifyDataSetChanged();
	}

	public void setFilter(int filter)
	{
		this.filter = filter;
		notifyDataSetChanged();
	}

	/**
	 * Null or empty text shows every item.
	 */
	public void setSearchText(String text)
	{
		searchText = text;
		notifyDataSetChanged();
	}

	public boolean isEditing()
	{
		return editing;
	}

	public void setEditing(boolean editing)
	{
		this.editing = editing;
		notifyDataSetChanged();
	}

	/**
	 * The view showing this adapter; rows that finish loading details are redrawn in it.
	 */
	public void setView(AdapterView<?> view)
	{
		this.view = view;
	}

	/**
	 * Removes the shown item at position from the whole list.
	 */
	public void remove(int position)
	{
		int index = getAbsolutePosition(position);
		if (index >= 0)
		{
			items.remove(index);
			notifyDataSetChanged();
		}
	}

	/**
	 * Drops the view, so loads that finish later redraw nothing.
	 */
	public void release()
	{
		view = null;
	}

	/**
	 * The checkbox shows only while editing.
	 */
	protected void setCheckbox(CheckBox checkbox, boolean checked)
	{
		if (checkbox != null)
		{
			checkbox.setVisibility(editing ? View.VISIBLE : View.GONE);
			checkbox.setChecked(checked);
		}
	}

	/**
	 * Sets the text of a type into view.
	 */
	protected void setSummary(int type, TextView view)
	{
		switch (type)
		{
			case FileItem.TYPE_DEVICE:
			case FileItem.TYPE_SERVER:
			case FileItem.TYPE_FOLDER:
			case FileItem.TYPE_COLLECTION:
				view.setText(R.string.type_folder);
				break;
			case FileItem.TYPE_PLAYLIST:
				view.setText(R.string.type_playlist);
				break;
			case FileItem.TYPE_PLUGIN:
				view.setText(R.string.type_plugin);
				break;
			case FileItem.TYPE_STREAM:
				view.setText(R.string.type_stream);
				break;
			case FileItem.TYPE_VIDEO:
				view.setText(R.string.type_video);
				break;
			case FileItem.TYPE_AUDIO:
				view.setText(R.string.type_audio);
				break;
			case FileItem.TYPE_PHOTO:
				view.setText(R.string.type_photo);
				break;
			case FileItem.TYPE_DOCUMENT:
			case FileItem.TYPE_TEXT:
				view.setText(R.string.type_document);
				break;
			case FileItem.TYPE_APPLICATION:
				view.setText(R.string.type_application);
				break;
			default:
				view.setText(R.string.type_none);
				break;
		}
	}

	/**
	 * The icon of an item's type at the adapter's size. Scaled icons are cached under the
	 * resource id and the size.
	 */
	private Bitmap getTypeIcon(FileItem item)
	{
		int resId;
		switch (item.getType())
		{
			case FileItem.TYPE_DEVICE:
			case FileItem.TYPE_SERVER:
			case FileItem.TYPE_FOLDER:
			case FileItem.TYPE_COLLECTION:
				resId = R.drawable.im_folder;
				break;
			case FileItem.TYPE_PLAYLIST:
			case FileItem.TYPE_PLUGIN:
				resId = R.drawable.im_item;
				break;
			case FileItem.TYPE_STREAM:
				resId = R.drawable.im_iptv;
				break;
			case FileItem.TYPE_VIDEO:
				resId = "iso".equals(Util.getExtension(item.getPath())) ? R.drawable.im_type_iso : R.drawable.im_type_video;
				break;
			case FileItem.TYPE_AUDIO:
				resId = R.drawable.im_type_audio;
				break;
			case FileItem.TYPE_PHOTO:
				resId = R.drawable.im_type_photo;
				break;
			case FileItem.TYPE_DOCUMENT:
			case FileItem.TYPE_TEXT:
				resId = R.drawable.im_type_document;
				break;
			default:
				resId = R.drawable.im_disable;
				break;
		}

		String key = "drawable:" + resId;
		Bitmap icon = BitmapCache.get(key, width, height);
		if (icon == null)
		{
			icon = Util.scaleBitmap(BitmapFactory.decodeResource(resources, resId), width, height);
			// Nothing is cached when decoding fails, so the next bind tries again.
			if (icon != null)
				BitmapCache.put(key, icon, width, height);
		}
		return icon;
	}

	/**
	 * Fills a row's image and starts fetching the item's details; any view may be null. An image
	 * from the cache shows at once; otherwise the type icon (when isIconable) stands in until
	 * ImageLoader brings it. The first load of an item may fetch the image, later ones read only
	 * what LibIMC keeps cached. An icon starting with "#" is not an image yet: the details bring
	 * the real one, and the row is redrawn then.
	 */
	protected void addViews(int position, FileItem item, ImageView image, TextView title, TextView summary, TextView usage)
	{
		if (image != null)
		{
			String icon = item.getIcon();
			if (!TextUtils.isEmpty(icon) && !icon.startsWith("#"))
			{
				Bitmap bitmap = BitmapCache.get(icon, width, height);
				if (bitmap != null)
				{
					image.setTag(R.drawable.im_icon, icon);
					image.setImageBitmap(bitmap);
				} else
				{
					image.setImageBitmap(isIconable() ? getTypeIcon(item) : null);
					new ImageLoader(icon, image)
							.resize(width, height)
							.setCache(item.isCached())
							.execute();
				}
			} else
			{
				// A recycled row may still wait for another item's image; the new tag makes that
				// load leave this view alone.
				image.setTag(R.drawable.im_icon, null);
				image.setImageBitmap(isTypeIconable(item) ? getTypeIcon(item) : null);
			}
		}

		// Views that a recycled row used for another item drop that item's pending details.
		if (title != null)
			title.setTag(item.getMeta());
		if (summary != null)
			summary.setTag(item.getMeta());
		if (usage != null)
			usage.setTag(item.getMeta());

		if (!item.isExtracted())
		{
			new SummaryLoader(item, position, title, summary, usage)
					.setOnEventListener(this)
					.execute();
		}
	}

	/**
	 * Rebinds the row at position when it is on screen.
	 */
	@Override
	public void onRedraw(int position)
	{
		if (view != null && position >= 0 && position < getCount())
		{
			View row = view.getChildAt(position - view.getFirstVisiblePosition());
			if (row != null)
				getView(position, row, view);
		}
	}
}
