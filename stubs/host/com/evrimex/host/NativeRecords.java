/*
 * Stands in for the recording scheduler of the native library behind LibIMC (mediacenter_evrimex, not in the
 * repository and not to be had): addRecord, getRecords, cancelRecord, resumeRecord and removeRecord. The records are
 * kept in a file under the app's data folder (NativeStore, "records"). Nothing records a stream here: a record's
 * state comes from its times against the clock (waiting, on air, done) or from being cancelled, and it has written
 * nothing.
 */
package com.evrimex.host;

import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.Device;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Record;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

final class NativeRecords {

    private static final String RECORDS = "records";

    /** RecordAdapter's states by index: 2 is "recording", 4 "completed". */
    private static final int STATE_RECORD = 2;
    private static final int STATE_COMPLETED = 4;

    private NativeRecords() {
    }

    /** "yyyy-MM-dd HH:mm" (the form AddScheduleFragment fills in) or, for weekdays, "HH:mm"; null when it is not. */
    private static Date parse(String text, String pattern) {
        if (text == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        return date != null && position.getIndex() == text.trim().length() ? date : null;
    }

    private static int minutes(String text) {
        Date date = parse(text, "HH:mm");
        if (date == null) return -1;
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    /**
     * AddScheduleFragment's call: the title, the stream's URL, begin, end, the weekdays (0 for once) and the device's
     * label (null: the first device). The id of the new record, or RECORD_ERR_URL without a URL, RECORD_ERR_BEGIN
     * for a begin that is no time, RECORD_ERR_END for an end that is no time, not after the begin, or (once) past.
     */
    static int add(String title, String url, String begin, String end, int weekdays, String device) {
        if (TextUtils.isEmpty(url)) return LibIMC.RECORD_ERR_URL;
        if (weekdays > 0) {
            int from = minutes(begin);
            if (from < 0) return LibIMC.RECORD_ERR_BEGIN;
            int to = minutes(end);
            if (to < 0 || to == from) return LibIMC.RECORD_ERR_END;
        } else {
            Date from = parse(begin, "yyyy-MM-dd HH:mm");
            if (from == null) return LibIMC.RECORD_ERR_BEGIN;
            Date to = parse(end, "yyyy-MM-dd HH:mm");
            if (to == null || !to.after(from) || to.getTime() <= System.currentTimeMillis()) return LibIMC.RECORD_ERR_END;
        }
        String folder = null;
        for (Device each : ShadowLibIMC.getDevices()) {
            if (device == null || device.equals(each.label)) {
                folder = each.path;
                break;
            }
        }
        synchronized (NativeStore.LOCK) {
            ArrayList<LinkedHashMap<String, String>> list = NativeStore.loadList(RECORDS);
            long id = NativeStore.nextId(list);
            LinkedHashMap<String, String> record = new LinkedHashMap<>();
            record.put("id", String.valueOf(id));
            record.put("title", title);
            record.put("url", url);
            record.put("begin", begin.trim());
            record.put("end", end.trim());
            record.put("weekdays", String.valueOf(Math.max(weekdays, 0)));
            record.put("folder", folder);
            list.add(record);
            NativeStore.saveList(RECORDS, list);
            return (int) id;
        }
    }

    static ArrayList<Record> list() {
        ArrayList<Record> records = new ArrayList<>();
        synchronized (NativeStore.LOCK) {
            for (LinkedHashMap<String, String> record : NativeStore.loadList(RECORDS)) {
                int weekdays = NativeListing.parseInt(record.get("weekdays"));
                int[] state = "true".equals(record.get("canceled")) ? new int[]{Record.STATE_CANCELED, 0}
                        : state(record.get("begin"), record.get("end"), weekdays);
                records.add(new Record(NativeStore.id(record), state[0], record.get("title"), record.get("url"),
                        record.get("begin"), record.get("end"), weekdays, "0", state[1]));
            }
        }
        return records;
    }

    /** The state and the percent of the time gone, from the record's times against the clock. */
    private static int[] state(String begin, String end, int weekdays) {
        long now = System.currentTimeMillis();
        long from, to;
        if (weekdays > 0) {
            // The day's window, or yesterday's when it runs past midnight into today.
            int start = minutes(begin), stop = minutes(end);
            Calendar day = Calendar.getInstance();
            int length = (stop - start + 24 * 60) % (24 * 60);
            from = to = 0;
            for (int back = 0; back <= 1; back++) {
                Calendar time = (Calendar) day.clone();
                time.add(Calendar.DAY_OF_MONTH, -back);
                if ((weekdays & (1 << (time.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) == 0) continue;
                time.set(Calendar.HOUR_OF_DAY, start / 60);
                time.set(Calendar.MINUTE, start % 60);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                long f = time.getTimeInMillis(), t = f + length * 60000L;
                if (now >= f && now < t) {
                    from = f;
                    to = t;
                }
            }
            if (to == 0) return new int[]{Record.STATE_IDLE, 0};
        } else {
            Date f = parse(begin, "yyyy-MM-dd HH:mm"), t = parse(end, "yyyy-MM-dd HH:mm");
            if (f == null || t == null) return new int[]{Record.STATE_ERROR, 0};
            from = f.getTime();
            to = t.getTime();
            if (now < from) return new int[]{Record.STATE_IDLE, 0};
            if (now >= to) return new int[]{STATE_COMPLETED, 100};
        }
        return new int[]{STATE_RECORD, (int) ((now - from) * 100 / Math.max(to - from, 1))};
    }

    private static void change(long id, String key, String value) {
        synchronized (NativeStore.LOCK) {
            ArrayList<LinkedHashMap<String, String>> list = NativeStore.loadList(RECORDS);
            int index = NativeStore.indexOf(list, id);
            if (index < 0) return;
            if (key == null) list.remove(index);
            else if (value == null) list.get(index).remove(key);
            else list.get(index).put(key, value);
            NativeStore.saveList(RECORDS, list);
        }
    }

    static void cancel(long id) {
        change(id, "canceled", "true");
    }

    static void resume(long id) {
        change(id, "canceled", null);
    }

    static void remove(long id) {
        change(id, null, null);
    }
}
