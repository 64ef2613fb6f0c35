/*
 * Parcelable description of one configurable setting: its name, label, input type (one of the
 * TYPE_ constants), summary, default and current value, optional list of label/value choices,
 * encrypted flag and a uses string. The Parcel constructor and writeToParcel must read and write
 * fields in exactly the same order, or every field after the first mismatch is misread.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Preference implements Parcelable {
    /**
     * Required by Android to rebuild Preference objects from a Parcel, for example when they are
     * passed between components.
     */
    public static final Creator<Preference> CREATOR = new Creator<Preference>() {
        public Preference createFromParcel(Parcel in) {
            return new Preference(in);
        }

        public Preference[] newArray(int size) {
            return new Preference[size];
        }
    };
    public static final int TYPE_CHECKBOX = 3;
    public static final int TYPE_LIST = 4;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_PASSWORD = 2;
    public static final int TYPE_TEXT = 0;
    /**
     * Stays null unless entries are supplied; a null list and an empty list are written the same
     * way.
     */
    private ArrayList<Entry> entries;
    private boolean encrypted;
    private String label;
    private String name;
    private String summary;
    private String uses;
    private String value;
    private String defaultValue;
    private int type;

    /**
     * One choice for a TYPE_LIST setting: the label shown and the value stored.
     */
    public static class Entry {
        public String label;
        public String value;

        public Entry(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    public Preference() {
        this.type = 0;
    }

    public Preference(String name, String label, int type, String summary, String default_, String value, ArrayList<Entry> entries, boolean encrypted, String uses) {
        this.type = 0;
        this.name = name;
        this.label = label;
        this.type = type;
        this.summary = summary;
        this.defaultValue = default_;
        this.value = value;
        this.entries = entries;
        this.encrypted = encrypted;
        this.uses = uses;
    }

    public Preference(Parcel in) {
        this.type = 0;
        this.name = in.readString();
        this.label = in.readString();
        this.type = in.readInt();
        this.summary = in.readString();
        this.defaultValue = in.readString();
        this.value = in.readString();
        // A count of 0 leaves entries null, so an empty list written by writeToParcel comes back
        // as null.
        int size = in.readInt();
        if (size > 0) {
            this.entries = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                this.entries.add(new Entry(in.readString(), in.readString()));
            }
        }
        // Stored as a byte because this code writes booleans through writeByte; any positive value
        // reads as true.
        this.encrypted = in.readByte() > 0;
        this.uses = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getDefault() {
        return this.defaultValue;
    }

    public ArrayList<Entry> getEntries() {
        return this.entries;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public String getSummary() {
        return this.summary;
    }

    public int getType() {
        return this.type;
    }

    public String getUses() {
        return this.uses;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.label);
        dest.writeInt(this.type);
        dest.writeString(this.summary);
        dest.writeString(this.defaultValue);
        dest.writeString(this.value);
        // Writes the count followed by label/value pairs, the layout the Parcel constructor reads
        // back.
        if (this.entries != null) {
            dest.writeInt(this.entries.size());
            for (Entry entry : this.entries) {
                dest.writeString(entry.label);
                dest.writeString(entry.value);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeByte(this.encrypted ? (byte) 1 : (byte) 0);
        dest.writeString(this.uses);
    }
}
