/*
 * Holds one scheduler entry as plain data: a title and url, begin and end values, a weekday bit
 * mask, an id, a state code, and start, stop and written values. Every field is set through the
 * single constructor and read directly by classes in this package. The static constants give the
 * weekday bits and the state codes.
 */
package com.evrimex.sayler.mediacenter;

public class Schedule {

    /**
     * Each weekday is a single bit, and days combine with OR into weekdays. For example, Monday
     * and Friday give 0x02 | 0x20 = 0x22, and a day is tested with weekdays & SCHEDULER_FRIDAY.
     */
    public static int SCHEDULER_SUNDAY      = 0x01;
    public static int SCHEDULER_MONDAY      = 0x02;
    public static int SCHEDULER_TUESDAY     = 0x04;
    public static int SCHEDULER_WEDNESDAY   = 0x08;
    public static int SCHEDULER_THURSDAY    = 0x10;
    public static int SCHEDULER_FRIDAY      = 0x20;
    public static int SCHEDULER_SATURDAY    = 0x40;

    /**
     * State codes for the state field: 8 to 10 are errors, and 0 to 7 are the other states.
     */
    public static int SCHEDULER_DELETE      = 0;
    public static int SCHEDULER_WAIT        = 1;
    public static int SCHEDULER_RECORD      = 2;
    public static int SCHEDULER_SUCCESS     = 3;
    public static int SCHEDULER_CANCEL      = 4;
    public static int SCHEDULER_TRY_SUCCESS = 5;
    public static int SCHEDULER_TRY_CANCEL  = 6;
    public static int SCHEDULER_TRY_DELETE  = 7;
    public static int SCHEDULER_ERR         = 8;
    public static int SCHEDULER_ERR_READ    = 9;
    public static int SCHEDULER_ERR_WRITE   = 10;

    /**
     * Defaults here are overwritten by the constructor.
     */
    int     state  = 0;

    int     id     = 0;

    String  title  = null;
    String  url    = null;

    int     begin  = 0;
    int     end    = 0;

    int     weekdays = 0;

    int     start  = 0;
    int     stop   = 0;

    String  written = null;

    public Schedule(int state, int id, String title, String url,
             int begin, int end, int weekdays, int start, int stop,
             String written) {
        this.state  = state;
        this.id     = id;
        this.title  = title;
        this.url    = url;

        this.begin  = begin;
        this.end    = end;

        this.weekdays = weekdays;

        this.start  = start;
        this.stop   = stop;
        this.written = written;
    }
}
