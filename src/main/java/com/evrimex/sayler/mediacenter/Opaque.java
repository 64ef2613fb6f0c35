/*
 * Carries a URL, a title, scroll position, history index, view mode, item and menu lists,
 * key-value maps and descriptions, and passes them through a Parcel. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, so adding or moving a field needs the
 * same change in both. Each collection is written as a count followed by its entries, and a null
 * or empty collection writes 0.
 */
package com.evrimex.sayler.mediacenter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class Opaque implements Parcelable {

  public static Parcelable.Creator<Opaque> getCreator() {
    return CREATOR;
  }

  public static final Parcelable.Creator<Opaque> CREATOR = new Parcelable.Creator<Opaque>() {
    @Override
    public Opaque createFromParcel(Parcel source) {
      return new Opaque(source);
    }

    @Override
    public Opaque[] newArray(int size) {
      return new Opaque[size];
    }
  };

  public String                url;
  public String                url_link;
  public String                title;
  public int                   position     = 0;     // Scroll position
  public boolean               refresh      = false; // Refresh data
  public int                   history      = -1;    // Position in history
  public int                   type         = 0;
  public int                   view         = 0;     // Current view
  /**
   * items starts empty, while menu, values, descr and headers stay null until filled; the Parcel
   * constructor leaves them null when their count is 0, so an empty collection comes back as null.
   */
  public ArrayList<Item>       items        = new ArrayList<Item>();
  public ArrayList<Item>       menu         = null;
  public HashMap<String,String> values      = null;
  public ArrayList<String>     descr        = null;
  public boolean               linked       = false;
  public HashMap<String,String> headers     = null;

  public Opaque (String url, String title, int position, boolean refresh, int history) {
    this.url      = url;
    this.title    = title;
    this.position = position;
    this.refresh  = refresh;
    this.history  = history;
    // view starts from LibIMC's value for root and is replaced with its folder value when
    // LibIMC.isFolder accepts the url.
    this.view     = LibIMC.getView("root", 2);
    if (LibIMC.isFolder(url))
      this.view = LibIMC.getView("folder", 1);
  }

  public Opaque (Parcel in) {
    url      = in.readString();
    url_link = in.readString();
    title    = in.readString();
    position = in.readInt();
    // Booleans travel as one byte, 1 for true, and any other byte reads as false.
    refresh  = in.readByte() == 1;
    history  = in.readInt();
    type     = in.readInt();
    view     = in.readInt();
    // items is only appended to here, while the other collections are created only when their
    // count is above 0.
    int count = in.readInt();
    for (int index = 0; index < count; ++index)
      items.add(new Item(in));
    if ((count = in.readInt()) > 0) {
      menu = new ArrayList<Item>();
      for (int index = 0; index < count; ++index)
        menu.add(new Item(in));
    }
    if ((count = in.readInt()) > 0) {
      values = new HashMap<String,String>();
      for (int index = 0; index < count; ++index)
        values.put(in.readString(), in.readString());
    }
    if ((count = in.readInt()) > 0) {
      descr = new ArrayList<String>();
      for (int index = 0; index < count; ++index)
        descr.add(in.readString());
    }
    linked = in.readByte() == 1;
    if ((count = in.readInt()) > 0) {
      headers = new HashMap<String,String>();
      for (int index = 0; index < count; ++index)
        headers.put(in.readString(), in.readString());
    }
  }

  /**
   * Leaves every field at its initializer: null strings, view 0, history -1 and an empty items
   * list.
   */
  public Opaque() {

  }

  public int size() {
    return items == null ? 0 : items.size();
  }

  /**
   * Returns null only when items is null; otherwise an index outside 0 to size()-1 throws from
   * ArrayList.get.
   */
  public Item get(int index) {
    return items == null ? null : items.get(index);
  }

  @Override
  public int describeContents() {
    // Returns 0 to report that no file descriptors are written into the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int count;
    dest.writeString(url);
    dest.writeString(url_link);
    dest.writeString(title);
    dest.writeInt(position);
    dest.writeByte((byte) (refresh ? 1 : 0));
    dest.writeInt(history);
    dest.writeInt(type);
    dest.writeInt(view);
    // Writes the count first and then each entry, matching the order the Parcel constructor reads
    // them; each Item writes its own fields.
    dest.writeInt(count = items ==  null ? 0 : items.size());
    if (count > 0)
      for (Item item : items)
        item.writeToParcel(dest, flags);
    dest.writeInt(count = menu ==  null ? 0 : menu.size());
    if (count > 0)
      for (Item item : menu)
        item.writeToParcel(dest, flags);
    // Map entries are written as key then value in keySet iteration order; the reader puts them
    // into a new HashMap, so that order does not matter.
    dest.writeInt(count = values == null ? 0 : values.size());
    if (count > 0)
      for (String key : values.keySet()) {
        dest.writeString(key);
        dest.writeString(values.get(key));
      }
    dest.writeInt(count = descr == null ? 0 : descr.size());
    if (count > 0)
      for (String value : descr)
        dest.writeString(value);
    dest.writeByte((byte) (linked ? 1 : 0));
    dest.writeInt(count = headers == null ? 0 : headers.size());
    if (count > 0)
      for (String key : headers.keySet()) {
        dest.writeString(key);
        dest.writeString(headers.get(key));
      }
  }

} // Opaque
