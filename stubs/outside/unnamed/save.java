/*
 * Stands in for unnamed.save, outside code that is not available here. Its callers (MainActivity and TVPlayback
 * onCreate) use no result, so the stand-in does nothing.
 */
package unnamed;

import android.content.Context;

public class save {
    public static void m(Context context) {
    }
}
