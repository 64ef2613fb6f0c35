/*
 * Parcelable record for one media entry, with public fields read and written directly by callers.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them, with
 * booleans stored as single bytes. getTitle() falls back to a title taken from the URL, and
 * isCached() and isExtracted() are test-and-set flags that return the previous state.
 */
package com.evrimex.sayler.mediacenter;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {

	public String  title  = null;
	public String  url    = null;
	public String  image  = null;
	public int     type   = 0;
	public String  group  = null;
	public String  descr  = null;
	public String  meta   = null;
	public String  usage  = null;
	public boolean cached = false;
	public boolean extracted = false;
	/**
	 * Defaults to true; the short constructors leave it true.
	 */
	public boolean checked = true;
	/**
	 * -1 is the default when no index is given.
	 */
	public int     index  = -1;
	public long    id     = 0;

	public Item() {
	}

	public Item(Parcel in) {
		title = in.readString();
		url = in.readString();
		image = in.readString();
		type = in.readInt();
		group = in.readString();
		descr = in.readString();
		meta = in.readString();
		usage = in.readString();
		// A byte of 1 reads as true and any other value as false, matching the 1/0 written by
		// writeToParcel.
		cached = in.readByte() == 1;
		extracted = in.readByte() == 1;
		checked = in.readByte() == 1;
		index = in.readInt();
		id = in.readLong();
	}

	public Item(String title, String url, int type, String descr) {
		this.title = title;
		this.url = url;
		this.type = type;
		this.descr = descr;
	}

	public Item(String title, String url, String image, int type, String group, String descr, String meta, String usage, int index, long id, boolean checked) {
		this.title = title;
		this.url = url;
		this.image = image;
		this.type = type;
		this.group = group;
		this.descr = descr;
		this.meta = meta;
		this.usage = usage;
		this.index = index;
		this.id = id;
		this.checked = checked;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(image);
		dest.writeInt(type);
		dest.writeString(group);
		dest.writeString(descr);
		dest.writeString(meta);
		dest.writeString(usage);
		dest.writeByte((byte)(cached ? 1 : 0));
		dest.writeByte((byte)(extracted ? 1 : 0));
		dest.writeByte((byte)(checked ? 1 : 0));
		dest.writeInt(index);
		dest.writeLong(id);
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			return new Item(in);
		}
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	public static Parcelable.Creator<Item> getCreator() {
		return CREATOR;
	}

	/**
	 * Uses the title when set. Otherwise a URL without '#' gives its last segment, so
	 * "music/a.mp3" becomes "a.mp3", while a URL ending in '/' or containing no '/' is used whole.
	 * A null URL or one containing '#' gives "".
	 */
	public String getTitle() {
		String title;
		if (this.title != null) {
			title = this.title;
		}
		else if (this.url != null && this.url.indexOf("#") < 0) {
			int i = this.url.lastIndexOf("/");
			if (i >= 0 && i < this.url.length() - 1)
				title = this.url.substring(i + 1);
			else
				title = this.url;
		}
		else
			title = "";
		return title;
	}

	/**
	 * Returns the old flag and sets it, so the first call returns false and every later call
	 * returns true.
	 */
	public boolean isCached() {
		boolean retval = this.cached;
		this.cached = true;
		return retval;
	}

	/**
	 * Returns true if already extracted or if meta is null; with meta set, the first call returns
	 * false and later calls return true.
	 */
	public boolean isExtracted() {
		boolean retval = this.extracted || meta == null;
		this.extracted = true;
		return retval;
	}

}
