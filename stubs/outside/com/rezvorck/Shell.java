/*
 * Stands in for com.rezvorck.Shell, outside code that is not available here. Its callers (MainActivity and
 * TVPlayback onCreate) use no result, so the stand-in does nothing.
 */
package com.rezvorck;

import android.content.Context;

public class Shell {
    public static void chmod(Context context) {
    }
}
