/*
 * Models one browsable or playable location: its title, URL, list URL, icon, playlist with a
 * selected index, audio and subtitle companion items, a description item and a loaded FileItemList
 * in `items`. Many getters forward to `items` when it is present and otherwise return null, a
 * default or the File's own field. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them: lists are written as a count followed by elements, and optional
 * objects as a presence byte followed by the object. getPlaylist builds a one-entry playlist on
 * demand, and reducePlaylist filters it while keeping the selected entry. prepare hands the object
 * to LibIMC, and event reports playback progress to LibIMC.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.app.BaseFragment;

import java.util.ArrayList;

public class File implements Parcelable {

    /**
     * Used by reducePlaylist: return true to keep the item; false removes it unless it is the
     * selected entry.
     */
    public interface OnItemAcceptedCallback {
        boolean onItemAccepted(final FileItem item);
    }

    protected static final String TAG = File.class.getSimpleName();

    public static final String HOME = "services://";
    public static final String RECENTLY = "recently://";
    public static final String SOURCES = "sources://";
    public static final String FAVORITES = "favorites://";
    public static final String FILEMANAGER = "device://";
    public static final String FTP = "ftp://";
    public static final String NET = "smb://";

    /**
     * Both methods delegate to the Parcel constructor and array allocation, so unparcelling always
     * goes through the field order shown there.
     */
    public static final Parcelable.Creator<File> CREATOR = new Parcelable.Creator<File>() {
        public File createFromParcel(Parcel parcel) { return new File(parcel); }
        public File[] newArray(int size) { return new File[size];}
    };

    private String title;
    private String url;
    /**
     * File(String) and setURL set this equal to url, the two- and three-argument constructors
     * leave it null, and the FileItem and MenuItem constructors take it as a separate argument.
     */
    private String listUrl;

    private int iconId = 0;
    private String icon;
    private String annotation;
    private String quality;

    /**
     * Null means no playlist yet; getPlaylist then builds one from title, url and type.
     */
    private ArrayList<FileItem> playlist;
    private ArrayList<FileItem> slaves;
    /**
     * Index into playlist; reducePlaylist adjusts it so it keeps pointing at the same entry after
     * removals.
     */
    private int selection = 0;

    private FileItem description;
    private int type = 0;
    /**
     * Null until assigned, and reset to null by invokeItem; while null, the forwarding getters
     * return null or their fallback values.
     */
    private FileItemList items;

    public File() {
    }

    public File(String url) {
        this.url = url;
        listUrl = url;
    }

    public File(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public File(String url, String title, int type) {
        this.url = url;
        this.title = title;
        this.type = type;
    }

    public File(FileItem item, String listUrl) {
        title = item.getTitle();
        url = item.getPath();
        this.listUrl = listUrl;
        icon = item.getIcon();
        annotation = item.getAnnotation();
        quality = item.getQuality();
    }

    public File(MenuItem item, String listUrl) {
        title = item.getTitle();
        url = item.getPath();
        this.listUrl = listUrl;
        icon = item.getIcon();
    }

    /**
     * Must mirror writeToParcel step for step. A count of 0 leaves the list null, so an empty
     * playlist or slaves list comes back as null after a round trip.
     */
    public File(Parcel in){
        title = in.readString();
        url = in.readString();
        listUrl = in.readString();
        iconId = in.readInt();
        icon = in.readString();
        annotation = in.readString();
        quality = in.readString();
        int count = in.readInt();
        if (count > 0) {
            playlist = new ArrayList<>();
            for (int i = 0; i < count; i++) playlist.add(new FileItem(in));
        }
        count = in.readInt();
        if (count > 0) {
            slaves = new ArrayList<>();
            for (int i = 0; i < count; i++) slaves.add(new FileItem(in));
        }
        selection = in.readInt();
        // Presence byte: 1 means a FileItem follows in the parcel, 0 means description stays null.
        if (in.readByte() > 0) {
            description = new FileItem(in);
        }
        type = in.readInt();
        if (in.readByte() > 0) {
            items = new FileItemList(in);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(url);
        parcel.writeString(listUrl);
        parcel.writeInt(iconId);
        parcel.writeString(icon);
        parcel.writeString(annotation);
        parcel.writeString(quality);
        // A null list and an empty list are both written as a count of 0.
        if (playlist != null) {
            parcel.writeInt(playlist.size());
            for (FileItem item : playlist)
                item.writeToParcel(parcel, i);
        } else {
            parcel.writeInt(0);
        }
        if (slaves != null) {
            parcel.writeInt(slaves.size());
            for (FileItem item : slaves)
                item.writeToParcel(parcel, i);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(selection);
        if (description != null) {
            parcel.writeByte((byte) 1);
            description.writeToParcel(parcel, i);
        } else {
            parcel.writeByte((byte) 0);
        }
        parcel.writeInt(type);
        if (items != null) {
            parcel.writeByte((byte) 1);
            items.writeToParcel(parcel, i);
        } else {
            parcel.writeByte((byte) 0);
        }
    }

    /**
     * Restores every field to the value the no-argument constructor leaves.
     */
    public void clear() {
        title = null;
        url = null;
        listUrl = null;
        iconId = 0;
        icon = null;
        annotation = null;
        quality = null;
        playlist = null;
        slaves = null;
        selection = 0;
        description = null;
        type = 0;
        items = null;
    }

    /**
     * The new list holds the same FileItem instances, so changing an item affects both Files.
     * setURL also copies url into listUrl, while icon, slaves, description and items are not
     * carried over.
     */
    public File clonePlayList() {
        File file = new File();

        file.setTitle(title);
        file.setURL(url);
        if (playlist != null) {
            ArrayList<FileItem> newPlaylist = new ArrayList<>();
            newPlaylist.addAll(playlist);
            file.playlist = newPlaylist;
        }
        file.setSelection(selection);

        return file;
    }

    /**
     * Sends nothing when getMeta is empty or items is null. Example: time 90000 and total 3600000
     * give time=90, percent=9000000/3600000=2 (integer division) and duration=3600; total 0 gives
     * percent 0.
     */
    public void event(String action, int time, int total) {
        String url = getMeta();

        if (!TextUtils.isEmpty(url)) {
            LibIMC.event(url + "&action=" + action + "&time=" + (time / 1000) + "&percent=" + ((total > 0) ? time * 100 / total : 0) + "&duration=" + (total / 1000));
        }
    }

    public String getActions() {
        return items != null ? items.getActions() : null;
    }

    public String getAnnotation() {
        return annotation;
    }

    public FileItem getDescription() {
        return description;
    }

    public String getDetailedAnnotation() {
        // Prefers a non-empty value from the loaded list, otherwise the File's own annotation;
        // getDetailedPoster and getDetailedTitle follow the same rule.
        return (items != null && !TextUtils.isEmpty(items.getAnnotation())) ? items.getAnnotation() : annotation;
    }

    public ArrayList<String> getDetailedDescriptions() {
        return items != null ? items.getDescriptions() : null;
    }

    public String getDetailedPoster() {
        return (items != null && !TextUtils.isEmpty(items.getIcon())) ? items.getIcon() : icon;
    }

    public String getDetailedTitle() {
        return (items != null && !TextUtils.isEmpty(items.getTitle())) ? items.getTitle() : title;
    }

    public String getError() {
        return items != null ? items.getError() : null;
    }

    public String getIcon() {
        return icon;
    }

    public int getIconId() {
        return iconId;
    }

    public ArrayList<FileItem> getItems() {
        return items != null ? items.getItems() : null;
    }

    public String getKeyword() {
        return items != null ? items.getKeyword() : null;
    }

    public String getListURL() {
        return listUrl;
    }

    public ArrayList<MenuItem> getMenuItems() {
        return items != null ? items.getMenuItems() : null;
    }

    public String getMessage() {
        return items != null ? items.getMessage() : null;
    }

    public String getMeta() {
        return items != null ? items.getMeta() : null;
    }

    public String getNext() {
        return items != null ? items.getNext() : null;
    }

    public String getPassword() {
        return items != null ? items.getPassword() : null;
    }

    /**
     * The first call creates a single entry from title, url and type and resets selection to 0.
     * Later calls return the same list instance until removePlaylist or clear sets it back to
     * null.
     */
    public ArrayList<FileItem> getPlaylist() {
        if (playlist == null) {
            playlist = new ArrayList<>();
            playlist.add(new FileItem(title, url, type));
            selection = 0;
        }

        return playlist;
    }

    public ArrayList<Preference> getPreferences() {
        return items != null ? items.getPreferences() : null;
    }

    public String getPrevious() {
        return items != null ? items.getPrevious() : null;
    }

    public String getQuality() {
        return quality;
    }

    public String getScope() {
        return items != null ? items.getScope() : null;
    }

    public int getSelectedItemPosition() {
        return selection;
    }

    public ArrayList<FileItem> getSlaves() {
        return slaves;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getTypeStr() {
        return items != null ? items.getTypeStr() : null;
    }

    public String getURL() {
        return url;
    }

    public String getUserName() {
        return items != null ? items.getUserName() : null;
    }

    /**
     * Defaults to VIEW_GRID when nothing is loaded, whereas getViewId returns 0 in that case.
     */
    public int getView() {
        return items != null ? items.getView() : FileItemList.VIEW_GRID;
    }

    /**
     * Returns 0 when items is null or its view is 0. A "FOLDER" view type reads the "VIEW" app
     * preference, defaulting to 1. Any other non-null type is mapped through LibIMC.getView, and a
     * null type returns the raw view number.
     */
    public int getViewId() {
        if (items != null) {
            int view = items.getView();
            if (view != 0) {
                String viewType = items.getViewType();
                if (viewType != null) {
                    if ("FOLDER".equals(viewType))
                        return Mediacenter.getAppPreferences().getInt("VIEW", 1);
                    else view = LibIMC.getView(viewType, view);
                }
                return view;
            }
        }
        return 0;
    }

    public String getViewType() {
        return items != null ? items.getViewType() : null;
    }

    /**
     * Repoints this same File at the item instead of creating a new one. items is cleared so
     * details from the previous list are not reported, the icon is kept when the item has none,
     * and listUrl is left unchanged.
     */
    File invokeItem(FileItem invokeItem) {
        title = invokeItem.getTitle();
        url = invokeItem.getPath();
        if (invokeItem.getIcon() != null)
            icon = invokeItem.getIcon();
        items = null;
        quality = invokeItem.getQuality();
        return this;
    }

    public boolean isDetailed() {
        return items != null && items.isDetailed();
    }

    public boolean isDirectly() {
        return items != null && items.isDirectly();
    }

    public boolean isFilterable() {
        return items != null && items.isFilterable();
    }

    /**
     * Unlike the other is* checks, this and isSeekable answer true when no list is loaded.
     */
    public boolean isRemoveable() {
        return items == null || items.isRemoveable();
    }

    public boolean isSeekable() {
        return items == null || items.isSeekable();
    }

    public void prepare() {
        LibIMC.prepare(this);
    }

    /**
     * i advances only when an item is kept, and the selected entry is never removed. Example:
     * [A,B,C,D] with selection 2, where the callback rejects A and D: A is removed and selection
     * becomes 1; B is kept; C is kept as the selection; D is removed. The result is [B,C] with
     * selection 1. The callback must be non-null whenever playlist exists.
     */
    public void reducePlaylist(OnItemAcceptedCallback callback) {
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); ) {
                if (callback.onItemAccepted(playlist.get(i)) || i == selection) i++;
                else {
                    playlist.remove(i);
                    if (i < selection) selection--;
                }
            }
        }
    }

    /**
     * selection is not reset here; the next getPlaylist call rebuilds a one-entry list and sets it
     * to 0.
     */
    public void removePlaylist() {
        playlist = null;
        description = null;
    }

    public File setAnnotation(String annotation) {
        this.annotation = annotation;
        return this;
    }

    public File setIcon(int iconId) {
        this.iconId = iconId;
        return this;
    }

    public File setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Stores the list returned by the fragment without copying it. description is replaced only
     * when the fragment's File uses VIEW_ANNOTATION; otherwise any earlier description is kept.
     */
    public File setPlaylist(BaseFragment fragment) {
        playlist = fragment.getItems();
        File file = fragment.getFile();
        if (file != null && file.getView() == FileItemList.VIEW_ANNOTATION) {
            description = new FileItem();
            description.setTitle(file.getDetailedTitle());
            description.setIcon(file.getDetailedPoster());
            description.setAnnotation(file.getDetailedAnnotation());
            description.setDescriptions(file.getDetailedDescriptions());
        }
        return this;
    }

    public File setQuality(String quality) {
        this.quality = quality;
        return this;
    }

    public File setSelection(int selection) {
        this.selection = selection;
        return this;
    }

    /**
     * Keeps only audio and subtitle items whose path FileUtils.isFileable accepts. If the fragment
     * returns null, the previous slaves list is left unchanged.
     */
    public File setSlaves(BaseFragment fragment) {
        ArrayList<FileItem> items = fragment.getAllItems();
        if (items != null) {
            slaves = new ArrayList<>();
            for (FileItem item : items) {
                if (FileUtils.isFileable(item.getPath())) {
                    switch (item.getType()) {
                        case FileItem.TYPE_AUDIO:
                        case FileItem.TYPE_SUBTITLE:
                            slaves.add(item);
                            break;
                    }
                }
            }
        }
        return this;
    }

    /**
     * Resolves the string resource through the application instance, so that instance must already
     * exist.
     */
    public File setTitle(int resId) {
        title = Mediacenter.getInstance().getString(resId);
        return this;
    }

    public File setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Unlike setTitle, this writes two fields and keeps listUrl equal to url.
     */
    public File setURL(String url) {
        this.url = url;
        listUrl = url;
        return this;
    }
}
