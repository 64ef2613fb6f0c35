/*
 * Extends MenuItem with media metadata: a type code, album, annotation, a time range, catch-up
 * settings, size and free space, start and duration, edit, remove and check flags, nested menu
 * items and description strings. Parcel form writes the MenuItem part first, then these fields in
 * a fixed order that the Parcel constructor reads back identically, with lists written as a count
 * followed by entries. The copy and full constructors share list references rather than copying
 * them. isCached and isExtracted are synchronized test-and-set checks: each reports "first time"
 * once, until rewindCache or rewindExtract clears its flag.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class FileItem extends MenuItem implements Parcelable {

    /**
     * Negative, so neither filter value equals any of the TYPE_ codes below.
     */
    public static final int FILTER_ALL = -2;
    public static final int FILTER_MEDIA = -1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_SERVER = 2;
    public static final int TYPE_FOLDER = 3;
    public static final int TYPE_COLLECTION = 4;
    public static final int TYPE_PLAYLIST = 5;
    public static final int TYPE_PLUGIN = 6;
    public static final int TYPE_STREAM = 7;
    public static final int TYPE_VIDEO = 8;
    public static final int TYPE_AUDIO = 9;
    public static final int TYPE_PHOTO = 10;
    public static final int TYPE_DOCUMENT = 11;
    public static final int TYPE_APPLICATION = 12;
    public static final int TYPE_SUBTITLE = 14;
    public static final int TYPE_TEXT = 15;

    public static final Parcelable.Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) { return new FileItem(in); }
        @Override
        public FileItem[] newArray(int size) { return new FileItem[size]; }
    };

    protected long id = 0;
    protected int type = TYPE_UNKNOWN;
    protected String annotation;
    protected String album;
    protected int timeStart;
    protected int timeEnd;
    protected String quality;
    protected String catchupSource;
    protected int catchupDays;
    protected long size;
    protected long free;
    protected int start;
    protected int duration;
    protected boolean editable;
    protected boolean removeable;
    protected boolean checked;
    protected String meta;
    protected ArrayList<MenuItem> menuItems;
    protected ArrayList<String> descriptions;
    protected boolean detailed;
    /**
     * One-shot markers driven by isCached and isExtracted; they start false in every constructor.
     */
    protected boolean cached;
    protected boolean extracted;

    public FileItem() {
    }

    /**
     * menuItems and descriptions are kept by reference; cached and extracted start false.
     */
    public FileItem(MenuItem item, long id, int type, String album, String annotation, int timeStart, int timeEnd, String meta, String quality, String catchupSource, int catchupDays, long size, long free, int start, int duration, boolean editable, boolean removeable, boolean checked, ArrayList<MenuItem> menuItems, ArrayList<String> descriptions, boolean details) {
        super(item);
        this.id = id;
        this.type = type;
        this.album = album;
        this.annotation = annotation;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.meta = meta;
        this.quality = quality;
        this.catchupSource = catchupSource;
        this.catchupDays = catchupDays;
        this.size = size;
        this.free = free;
        this.start = start;
        this.duration = duration;
        this.editable = editable;
        this.removeable = removeable;
        this.checked = checked;
        this.menuItems = menuItems;
        this.descriptions = descriptions;
        detailed = details;
    }

    /**
     * Copies every field except cached and extracted, which start false in the copy; both lists
     * are shared with the source item.
     */
    public FileItem(FileItem item) {
        super(item);
        id = item.id;
        type = item.type;
        album = item.album;
        annotation = item.annotation;
        timeStart = item.timeStart;
        timeEnd = item.timeEnd;
        meta = item.meta;
        quality = item.quality;
        catchupSource = item.catchupSource;
        catchupDays = item.catchupDays;
        size = item.size;
        free = item.free;
        start = item.start;
        duration = item.duration;
        editable = item.editable;
        removeable = item.removeable;
        checked = item.checked;
        menuItems = item.menuItems;
        descriptions = item.descriptions;
        detailed = item.detailed;
    }

    /**
     * Reads the MenuItem part first, then mirrors writeToParcel. A zero count leaves a list null,
     * so empty lists become null after a round trip.
     */
    public FileItem(Parcel in) {
        super(in);
        id = in.readLong();
        type = in.readInt();
        album = in.readString();
        annotation = in.readString();
        timeStart = in.readInt();
        timeEnd = in.readInt();
        meta = in.readString();
        quality = in.readString();
        catchupSource = in.readString();
        catchupDays = in.readInt();
        size = in.readLong();
        free = in.readLong();
        start = in.readInt();
        duration = in.readInt();
        editable = in.readByte() > 0;
        removeable = in.readByte() > 0;
        checked = in.readByte() > 0;
        int count = in.readInt();
        if (count > 0) {
            menuItems = new ArrayList<>();
            for (int i = 0; i < count; i++)
                menuItems.add(new MenuItem(in));
        }
        count = in.readInt();
        if (count > 0) {
            descriptions = new ArrayList<>();
            for (int i = 0; i < count; i++)
                descriptions.add(in.readString());
        }
        detailed = in.readByte() > 0;
        cached = in.readByte() > 0;
        extracted = in.readByte() > 0;
    }

    /**
     * All other fields keep their defaults; id is 0, and the third MenuItem argument is passed as
     * null.
     */
    public FileItem(String title, String url, int type) {
        super(title, url, null);
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(id);
        parcel.writeInt(type);
        parcel.writeString(album);
        parcel.writeString(annotation);
        parcel.writeInt(timeStart);
        parcel.writeInt(timeEnd);
        parcel.writeString(meta);
        parcel.writeString(quality);
        parcel.writeString(catchupSource);
        parcel.writeInt(catchupDays);
        parcel.writeLong(size);
        parcel.writeLong(free);
        parcel.writeInt(start);
        parcel.writeInt(duration);
        parcel.writeByte((byte) (editable ? 1 : 0));
        parcel.writeByte((byte) (removeable ? 1 : 0));
        parcel.writeByte((byte) (checked ? 1 : 0));
        if (menuItems != null) {
            parcel.writeInt(menuItems.size());
            for (MenuItem item : menuItems)
                item.writeToParcel(parcel, i);
        } else {
            parcel.writeInt(0);
        }
        if (descriptions != null) {
            parcel.writeInt(descriptions.size());
            for (String s : descriptions)
                parcel.writeString(s);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeByte((byte) (detailed ? 1 : 0));
        parcel.writeByte((byte) (cached ? 1 : 0));
        parcel.writeByte((byte) (extracted ? 1 : 0));
    }

    public String getAlbum() {
        return album;
    }

    public String getAnnotation() {
        return annotation;
    }

    public int getCatchupDays() {
        return catchupDays;
    }

    public String getCatchupSource() {
        return catchupSource;
    }

    public ArrayList<String> getDescriptions() {
        return descriptions;
    }

    public int getDuration() {
        return duration;
    }

    public long getFree() {
        return free;
    }

    public long getId() {
        return id;
    }

    public ArrayList<MenuItem> getMenuItems() {
        return menuItems;
    }

    public String getMeta() {
        return meta;
    }

    public String getQuality() {
        return quality;
    }

    public long getSize() {
        return size;
    }

    public int getStart() {
        return start;
    }

    public int getTimeEnd() {
        return timeEnd;
    }

    public int getTimeStart() {
        return timeStart;
    }

    /**
     * Joins name and title with "_" when name is non-null and the title is non-empty, otherwise
     * returns the path. Example: name "ch" and title "News" give "ch_News".
     */
    public String getTimeURL(String name) {
        return name != null && !TextUtils.isEmpty(getTitle()) ?  name + "_" + getTitle() : getPath();
    }

    public int getType() {
        return type;
    }

    /**
     * With free and size both positive it returns "free / size", each formatted by
     * FileUtils.getSize; with only size positive it returns that size alone; otherwise it returns
     * null. Locale.ENGLISH keeps the separator format independent of device locale.
     */
    public String getUsage() {
        return free > 0 && size > 0 ? String.format(Locale.ENGLISH, "%1$s / %2$s", FileUtils.getSize(free), FileUtils.getSize(size)) : size > 0 ? FileUtils.getSize(size) : null;
    }

    /**
     * Returns false only on the first call after construction or rewindCache, and marks the item
     * cached in the same step. Being synchronized, only one of several concurrent callers sees
     * false.
     */
    public synchronized boolean isCached() {
        if (cached) return true;
        else {
            cached = true;
            return false;
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Plain read of the flag, unlike isExtracted, which also sets it.
     */
    public boolean isExtract() {
        return extracted;
    }

    /**
     * Returns false only once, when meta starts with "#" and has not been marked yet, and sets the
     * mark in the same step. Null meta or meta without "#" always yields true.
     */
    public synchronized boolean isExtracted() {
        if (meta != null && meta.startsWith("#") && !extracted) {
            extracted = true;
            return false;
        } else return true;
    }

    public boolean isRemoveable() {
        return removeable;
    }

    /**
     * Lets the next isCached call report false again.
     */
    public synchronized void rewindCache() {
        cached = false;
    }

    /**
     * Lets the next isExtracted call return false again when meta starts with "#".
     */
    public synchronized void rewindExtract() {
        extracted = false;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setCatchupDays(int days) {
        catchupDays = days;
    }

    public void setCatchupSource(String catchupSource) {
        this.catchupSource = catchupSource;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDescriptions(ArrayList<String> descriptions) {
        this.descriptions = descriptions;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMenu(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setRemoveable(boolean removeable) {
        this.removeable = removeable;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setTimeEnd(int timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setTimeStart(int timeStart) {
        this.timeStart = timeStart;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Flips the flag in place; unlike the synchronized methods above, this is not synchronized.
     */
    public void toggleChecked() {
        checked = !checked;
    }
}
