/*
 * Snapshot of a background file operation that is run by native code: the static native methods
 * start a copy, move, remove or rename, and info() returns a FileTask describing the current
 * progress. The six-argument constructor sets every field in one call. There is no public setter.
 */
package com.evrimex.sayler.mediacenter;

public class FileTask {
    
    /**
     * Negative states mark failures, so a caller can separate an error from any active operation
     * by testing state < 0.
     */
    public final static int STATE_ERR_READ  = -1;
    public final static int STATE_ERR_WRITE = -2;

    /**
     * Zero means no operation is running, and each positive value names the operation in progress.
     */
    public final static int STATE_IDLE      = 0;
    public final static int STATE_COPY      = 1;
    public final static int STATE_MOVE      = 2;
    public final static int STATE_REMOVE    = 3;
    public final static int STATE_RENAME    = 4;

    /**
     * These fields are package-private, so classes in this package read them directly.
     */
    int     state;
    long    size;
    long    sized;
    String  filename;
    long    filesize;
    long    filesized;

    public FileTask() {
    }

    public FileTask(int state, long size, long sized, String filename, long filesize, long filesized) {
        this.state      = state;
        this.size       = size;
        this.sized      = sized;
        this.filename   = filename;
        this.filesize   = filesize;
        this.filesized  = filesized;
    }

    // implemented in jni
    public static native FileTask info();
    public static native boolean add(String path);
    public static native boolean copy(String path);
    public static native boolean move(String path);
    public static native boolean remove();
    public static native boolean rename(String path, String name);
    public static native void    cancel();
}
