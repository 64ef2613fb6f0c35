/*
 * Plain holder for one TV entry: an id, an android.text.format.Time and a title.
 */
package com.evrimex.sayler.mediacenter;

import android.text.format.Time;

public class TVInfo {

    public int     id     = 0;
    public Time    time   = null;
    public String  title  = null;

    public TVInfo(int id, Time time, String title) {
        this.id    = id;
        this.time  = time;
        this.title = title;
    }
    
    /**
     * The title-only form leaves id at 0 and time null.
     */
    public TVInfo(String title) {
        this.title = title;
    }
}
