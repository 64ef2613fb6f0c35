package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A titled link: a title, the path it opens and an optional icon path. Its parcel form is the
 * three strings in that order; FileItem writes its own fields after them.
 */
public class MenuItem implements Parcelable {

    public static final Parcelable.Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
        @Override
        public MenuItem createFromParcel(Parcel in) { return new MenuItem(in); }
        @Override
        public MenuItem[] newArray(int size) { return new MenuItem[size]; }
    };

    protected String title;
    protected String path;
    protected String icon;

    public MenuItem() {
    }

    public MenuItem(String title, String path, String icon) {
        this.title = title;
        this.path = path;
        this.icon = icon;
    }

    public MenuItem(MenuItem item) {
        title = item.title;
        path = item.path;
        icon = item.icon;
    }

    /**
     * Must mirror writeToParcel.
     */
    public MenuItem(Parcel in) {
        title = in.readString();
        path = in.readString();
        icon = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(path);
        parcel.writeString(icon);
    }

    public String getIcon() {
        return icon;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
