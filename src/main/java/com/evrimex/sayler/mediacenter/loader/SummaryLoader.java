/*
 * Fetches annotation metadata for a FileItem and merges it into that item and into the TextViews
 * of its list row. The constructor tags each non-null view with the item's meta URL.
 * doInBackground asks LibIMC for a FileItem built from that URL. onPostExecute copies each
 * non-empty field into the item and updates the title and summary views only while their tags
 * still match. It calls onRedraw with the row position when the icon, size, free space, duration
 * or time range changed. The item, the views and the listener are all held weakly.
 */
package com.evrimex.sayler.mediacenter.loader;

import android.text.TextUtils;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.AsyncTask;

import java.lang.ref.WeakReference;

public class SummaryLoader extends AsyncTask {
	private WeakReference<FileItem> itemReference;
	/**
	 * The position is handed back unchanged to onRedraw so the caller can find the row.
	 */
	private int position;
	private WeakReference<TextView> titleReference;
	private WeakReference<TextView> summaryReference;
	private WeakReference<TextView> usageReference;
	private WeakReference<OnEventListener> listener;
	private FileItem result;
	private volatile String url;

	public interface OnEventListener {
		void onRedraw(int position);
	}

	public SummaryLoader(FileItem item, int position, TextView title,
			TextView summary, TextView usage) {
		itemReference = new WeakReference<FileItem>(item);
		url = item.getMeta();
		this.position = position;
		titleReference = new WeakReference<TextView>(title);
		summaryReference = new WeakReference<TextView>(summary);
		usageReference = new WeakReference<TextView>(usage);
		if (title != null) {
			// Plain setTag is used, so these views carry the URL as their default tag rather than
			// under a resource key.
			title.setTag(url);
		}
		if (summary != null) {
			summary.setTag(url);
		}
		if (usage != null) {
			usage.setTag(url);
		}
	}

	@Override
	public boolean doInBackground() {
		// A query parameter is appended to the item's meta, so a meta of "a?id=5" becomes
		// "a?id=5&type=annotation".
		Object object = LibIMC.meta(url + "&type=annotation");
		// Any reply that is not a FileItem, including null, leaves result null and makes the task
		// report failure.
		if (object != null && object instanceof FileItem) {
			result = (FileItem) object;
		}
		return result != null;
	}

	@Override
	public void onPostExecute() {
		FileItem item = itemReference.get();
		if (item != null) {
			boolean dirty = false;
			if (!TextUtils.isEmpty(result.getTitle())) {
				item.setTitle(result.getTitle());
				TextView title = titleReference.get();
				// The view is written only if it still shows this item; the item itself is updated
				// either way.
				if (title != null && url.equals(title.getTag())) {
					title.setText(result.getTitle());
				}
			}
			if (!TextUtils.isEmpty(result.getPath())) {
				item.setPath(result.getPath());
			}
			// The icon is taken only when the item has none or its current icon starts with "#";
			// any other existing icon is kept.
			if (!TextUtils.isEmpty(result.getIcon())
					&& (TextUtils.isEmpty(item.getIcon()) || item.getIcon()
							.startsWith("#"))) {
				item.setIcon(result.getIcon());
				item.rewindCache();
				dirty = true;
			}
			if (!TextUtils.isEmpty(result.getAnnotation())) {
				item.setAnnotation(result.getAnnotation());
				TextView summary = summaryReference.get();
				if (summary != null && url.equals(summary.getTag())) {
					summary.setText(result.getAnnotation());
				}
			}
			if (!TextUtils.isEmpty(result.getAlbum())) {
				item.setAlbum(result.getAlbum());
			}
			// A negative size, free value or duration in the result means no value, and an equal
			// value is not a change, so neither marks the row dirty.
			if (result.getSize() >= 0 && item.getSize() != result.getSize()) {
				item.setSize(result.getSize());
				dirty = true;
			}
			if (result.getFree() >= 0 && item.getFree() != result.getFree()) {
				item.setFree(result.getFree());
				dirty = true;
			}
			if (result.getDuration() >= 0
					&& item.getDuration() != result.getDuration()) {
				item.setDuration(result.getDuration());
				dirty = true;
			}
			// The time range is copied only when end is after start, so start 100 with end 100 is
			// ignored.
			if (result.getTimeEnd() > result.getTimeStart()) {
				item.setTimeStart(result.getTimeStart());
				item.setTimeEnd(result.getTimeEnd());
				dirty = true;
			}
			// Title and summary already went straight to their views, so only the other changes
			// ask for a redraw, and only when a listener was set and is still alive.
			if (dirty && (listener != null)) {
				OnEventListener onEventListener = listener.get();
				if (onEventListener != null) {
					onEventListener.onRedraw(position);
				}
			}
		}
	}

	public SummaryLoader setOnEventListener(OnEventListener listener) {
		this.listener = new WeakReference<OnEventListener>(listener);
		return this;
	}

}
