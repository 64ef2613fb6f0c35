/*
 * Describes one media listing or server reply that can cross process or component boundaries as an
 * Android Parcel. Besides the FileItem data it inherits, it carries a view code that tells the
 * loader how to present the reply: a plain list, an error or message, a keyword or login prompt, a
 * selection, playback and so on. It also holds the child items, preferences, paging links and
 * login fields. Parcel support is symmetric: writeToParcel and the Parcel constructor must handle
 * every field in the same order, starting with the FileItem part.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FileItemList extends FileItem implements Parcelable {

    /**
     * View codes stored in view; FileLoader.onPostExecute switches on them to choose a dialog, a
     * status report or playback.
     */
    public static final int VIEW_SIMPLE = 0;
    public static final int VIEW_LIST = 1;
    public static final int VIEW_GRID = 2;
    public static final int VIEW_TUBE = 3;
    public static final int VIEW_POSTER = 4;
    public static final int VIEW_ANNOTATION = 5;
    public static final int VIEW_KEYWORD = 6;
    public static final int VIEW_MESSAGE = 7;
    public static final int VIEW_ERROR = 8;
    public static final int VIEW_SELECT = 9;
    public static final int VIEW_LOGIN = 10;
    public static final int VIEW_REFRESH = 11;
    public static final int VIEW_PLAYBACK = 12;
    public static final int VIEW_SETUP = 13;
    public static final int VIEW_AUTHENTICATION = 14;
    public static final int VIEW_AUTH_TOKEN = 15;
    public static final int VIEW_BACK = 16;
    public static final int VIEW_PASS = 17;

    public final static String VIEWTYPE_FOLDER = "FOLDER";

    protected String actions;
    /**
     * Defaults to VIEW_SIMPLE, so a list built with the empty constructor falls through to
     * FileLoader's type-based handling.
     */
    protected int view = VIEW_SIMPLE;
    protected boolean directly;
    protected boolean seekable;
    /**
     * May be null; after a Parcel round trip an empty list also comes back as null.
     */
    protected ArrayList<FileItem> items;
    protected ArrayList<Preference> preferences;
    protected String viewType;
    protected boolean filterable;
    protected String next;
    protected String previous;
    protected String message;
    protected String error;
    protected String keyword;
    protected String username;
    protected String password;
    protected String scope;
    protected String typeString;

    public FileItemList() {
    }

    /**
     * Builds a bare status reply such as VIEW_ERROR or VIEW_MESSAGE; cmd becomes the message text
     * that FileLoader shows in its dialog.
     */
    public FileItemList(int view, String cmd, String error) {
        this.view = view;
        message = cmd;
        this.error = error;
    }

    /**
     * Copies only the FileItem part and the view code from source; every other field keeps its
     * default. The given list is stored as is, so later changes to it show up here.
     */
    public FileItemList(FileItemList source, ArrayList<FileItem> files) {
        super(source);
        view = source.view;
        items = files;
    }

    /**
     * Fills every field at once; cmd is stored as message, query as keyword, name as username and
     * type as typeString.
     */
    public FileItemList(FileItem source, int view, String viewType,
                        boolean filterable, String cmd, String query, String name,
                        String password, String error, String next, String previous,
                        boolean seekable, boolean directly, ArrayList<FileItem> files,
                        ArrayList<Preference> preferences, String scope,
                        String type, String actions) {
        super(source);
        this.view = view;
        this.viewType = viewType;
        this.filterable = filterable;
        message = cmd;
        keyword = query;
        username = name;
        this.password = password;
        this.error = error;
        this.next = next;
        this.previous = previous;
        this.seekable = seekable;
        this.directly = directly;
        items = files;
        this.preferences = preferences;
        this.scope = scope;
        typeString = type;
        this.actions = actions;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans come from one byte
     * each, where any value above zero means true.
     */
    public FileItemList(Parcel source) {
        super(source);
        view = source.readInt();
        viewType = source.readString();
        filterable = source.readByte() > 0;
        message = source.readString();
        keyword = source.readString();
        username = source.readString();
        password = source.readString();
        error = source.readString();
        next = source.readString();
        previous = source.readString();
        seekable = source.readByte() > 0;
        directly = source.readByte() > 0;
        // A count of zero leaves items null rather than creating an empty list; each entry is
        // rebuilt as a plain FileItem.
        int numEntries = source.readInt();
        if (numEntries > 0) {
            items = new ArrayList<FileItem>();
            for (int i = 0; i < numEntries; i++) {
                items.add(new FileItem(source));
            }
        }
        // The same count-then-entries layout is used for preferences.
        numEntries = source.readInt();
        if (numEntries > 0) {
            preferences = new ArrayList<Preference>();
            for (int i = 0; i < numEntries; i++) {
                preferences.add(new Preference(source));
            }
        }
        scope = source.readString();
        typeString = source.readString();
        actions = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getActions() {
        return actions;
    }

    public String getError() {
        return error;
    }

    public ArrayList<FileItem> getItems() {
        return items;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getMessage() {
        return message;
    }

    public String getNext() {
        return next;
    }

    public String getPassword() {
        return password;
    }

    public ArrayList<Preference> getPreferences() {
        return preferences;
    }

    public String getPrevious() {
        return previous;
    }

    public String getScope() {
        return scope;
    }

    public String getTypeStr() {
        return typeString;
    }

    public String getUserName() {
        return username;
    }

    public int getView() {
        return view;
    }

    public String getViewType() {
        return viewType;
    }

    /**
     * True only for a playback view whose directly flag is set; for any other view the flag is
     * ignored.
     */
    public boolean isDirectly() {
        return view == VIEW_PLAYBACK && directly;
    }

    public boolean isFilterable() {
        return filterable;
    }

    /**
     * Non-playback views always count as seekable; for VIEW_PLAYBACK the seekable flag decides.
     * For example, view 12 with seekable false gives false, and view 2 gives true whatever the
     * flag holds.
     */
    public boolean isSeekable() {
        return view != VIEW_PLAYBACK || seekable;
    }

    /**
     * A list counts as viewable once a view type string is present, even an empty one.
     */
    public boolean isViewable() {
        return viewType != null;
    }

    public void setItems(ArrayList<FileItem> files) {
        items = files;
    }

    /**
     * The parent's fields go first, because the Parcel constructor calls super(source) before
     * reading anything of its own.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(view);
        dest.writeString(viewType);
        dest.writeByte((byte) (filterable ? 1 : 0));
        dest.writeString(message);
        dest.writeString(keyword);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(error);
        dest.writeString(next);
        dest.writeString(previous);
        dest.writeByte((byte) (seekable ? 1 : 0));
        dest.writeByte((byte) (directly ? 1 : 0));
        // Each list is written as a count followed by its entries; a null list is written as count
        // zero, which matches what the reader expects.
        if (null != items) {
            dest.writeInt(items.size());
            for (FileItem entry : items) {
                entry.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
        if (null != preferences) {
            dest.writeInt(preferences.size());
            for (Preference entry : preferences) {
                entry.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeString(scope);
        dest.writeString(typeString);
        dest.writeString(actions);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<FileItemList> CREATOR = new Parcelable.Creator<FileItemList>() {
        @Override
        public FileItemList createFromParcel(Parcel source) {
            return new FileItemList(source);
        }

        @Override
        public FileItemList[] newArray(int size) {
            return new FileItemList[size];
        }
    };
}
