/*
 * Holds one recording entry: title, URL, begin and end strings, a weekday bit mask, a state code,
 * a written value and a progress percent. It can be passed through a Parcel; writeToParcel and the
 * private Parcel constructor must keep their fields in the same order, or reads will land on the
 * wrong fields.
 */
package com.evrimex.sayler.mediacenter;

import android.os.Parcel;
import android.os.Parcelable;

public class Record implements Parcelable {
	public long id = 0;
	public int state = STATE_IDLE;
	public String title;
	public String url;
	public String begin;
	public String end;
	/**
	 * OR of the day constants below, e.g. MONDAY | FRIDAY = 2 | 32 = 34.
	 */
	public int weekdays = 0;	// Bit mask
	public String written;
	public int percent = 0;

	public static int SUNDAY = 1;
	public static int MONDAY = 2;
	public static int TUESDAY = 4;
	public static int WEDNESDAY = 8;
	public static int THURSDAY = 16;
	public static int FRIDAY = 32;
	public static int SATURDAY = 64;
	/**
	 * State codes stored in state; the Parcel carries the raw int.
	 */
	public static int STATE_IDLE = 0;
	public static int STATE_RUNNING = 2;
	public static int STATE_CANCEL = 5;
	public static int STATE_CANCELED = 6;
	public static int STATE_ERROR = 7;

	public Record(long id, int state, String title, String url, String begin, String end,
			int weekdays, String written, int percent) {
		this.id = id;
		this.state = state;
		this.title = title;
		this.url = url;
		this.begin = begin;
		this.end = end;
		this.weekdays = weekdays;
		this.written = written;
		this.percent = percent;
	}
	/**
	 * Leaves id 0, state STATE_IDLE, weekdays 0, percent 0 and written null.
	 */
	public Record(String title, String url, String begin, String end) {
		this.title = title;
		this.url = url;
		this.begin = begin;
		this.end = end;
	}

	/**
	 * Reads in exactly the order writeToParcel writes.
	 */
	private Record(Parcel in) {
		id = in.readLong();
		state = in.readInt();
		title = in.readString();
		url = in.readString();
		begin = in.readString();
		end = in.readString();
		weekdays = in.readInt();
		written = in.readString();
		percent = in.readInt();
	}
	
	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		public Record createFromParcel(Parcel in) {
			return new Record(in);
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeInt(state);
		out.writeString(title);
		out.writeString(url);
		out.writeString(begin);
		out.writeString(end);
		out.writeInt(weekdays);
		out.writeString(written);
		out.writeInt(percent);
	}
}
