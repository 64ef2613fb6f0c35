/*
 * Stands in for the recording scheduler of the native library behind LibIMC (mediacenter_evrimex, not in the
 * repository and not to be had): addRecord, getRecords, cancelRecord, resumeRecord and removeRecord. The records are
 * kept in a file under the app's data folder (NativeStore, "records"); each one not cancelled has a NativeRecorder,
 * which records it when its time comes and gives its state and the bytes written.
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

    /** A begin or end for once: "yyyy-MM-dd HH:mm", seconds allowed. */
    private static Date date(String text) {
        Date date = parse(text, "yyyy-MM-dd HH:mm:ss");
        return date != null ? date : parse(text, "yyyy-MM-dd HH:mm");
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
            Date from = date(begin);
            if (from == null) return LibIMC.RECORD_ERR_BEGIN;
            Date to = date(end);
            if (to == null || !to.after(from) || to.getTime() <= System.currentTimeMillis()) return LibIMC.RECORD_ERR_END;
        }
        String folder = folder(device);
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
            NativeRecorder.start(id, record);
            return (int) id;
        }
    }

    /** The folder of the device with that label (null: the first device); null without a device. */
    static String folder(String device) {
        for (Device each : ShadowLibIMC.getDevices()) {
            if (device == null || device.equals(each.label)) return each.path;
        }
        return null;
    }

    static ArrayList<Record> list() {
        ArrayList<Record> records = new ArrayList<>();
        synchronized (NativeStore.LOCK) {
            for (LinkedHashMap<String, String> record : NativeStore.loadList(RECORDS)) {
                int weekdays = NativeListing.parseInt(record.get("weekdays"));
                NativeRecorder recorder = NativeRecorder.get(NativeStore.id(record));
                int state = recorder != null ? recorder.state : Record.STATE_IDLE;
                if ("true".equals(record.get("canceled")))
                    state = recorder != null && recorder.isAlive() ? Record.STATE_CANCEL : Record.STATE_CANCELED;
                records.add(new Record(NativeStore.id(record), state, record.get("title"), record.get("url"),
                        record.get("begin"), record.get("end"), weekdays, recorder != null ? recorder.written() : "0",
                        recorder != null ? recorder.percent() : 0));
            }
        }
        return records;
    }

    /**
     * The record's time (begin and end in ms) that ends after the time after: its own for once, else the next one on
     * its weekdays (a time past midnight ends the next day); null when there is none.
     */
    static long[] window(String begin, String end, int weekdays, long after) {
        if (weekdays <= 0) {
            Date from = date(begin), to = date(end);
            return from == null || to == null ? null : new long[]{from.getTime(), to.getTime()};
        }
        int start = minutes(begin), stop = minutes(end);
        if (start < 0 || stop < 0) return null;
        long length = (stop - start + 24 * 60) % (24 * 60) * 60000L;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(after);
        day.add(Calendar.DAY_OF_MONTH, -1);
        for (int i = 0; i <= 8; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if ((weekdays & (1 << (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) == 0) continue;
            day.set(Calendar.HOUR_OF_DAY, start / 60);
            day.set(Calendar.MINUTE, start % 60);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            if (day.getTimeInMillis() + length > after) return new long[]{day.getTimeInMillis(), day.getTimeInMillis() + length};
        }
        return null;
    }

    /** Changes a field of the record (null value: drops it; null key: the record); the record changed, or null. */
    private static LinkedHashMap<String, String> change(long id, String key, String value) {
        synchronized (NativeStore.LOCK) {
            ArrayList<LinkedHashMap<String, String>> list = NativeStore.loadList(RECORDS);
            int index = NativeStore.indexOf(list, id);
            if (index < 0) return null;
            LinkedHashMap<String, String> record = list.get(index);
            if (key == null) list.remove(index);
            else if (value == null) record.remove(key);
            else record.put(key, value);
            NativeStore.saveList(RECORDS, list);
            return record;
        }
    }

    static void cancel(long id) {
        change(id, "canceled", "true");
        NativeRecorder.stop(id, false);
    }

    static void resume(long id) {
        NativeRecorder.start(id, change(id, "canceled", null));
    }

    static void remove(long id) {
        change(id, null, null);
        NativeRecorder.stop(id, true);
    }
}
