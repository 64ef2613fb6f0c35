/*
 * Maps a view name to its index in a fixed table of six names, returning zero when the name is
 * null or absent, and wraps an attribute lookup on a Table that tolerates a null table.
 */
package com.evrimex.sayler.mediacenter;

public class Engine {

  private static String []views = new String[] {
    "list", "grid", "grid_large", "grid_poster", "annotation", "simple"
  };

  public static int getView(String view) {
    int resid = 0;

    if (view != null) {
      for (int i = 0; i < views.length; i++) {
        if (views[i].equals(view))  {
          resid = i;
          break;
        }
      }
    }
    return resid;
  }

  private static String getAttribute(Table attrs, String name) {
    String res = null;

    if (attrs != null)
      res = attrs.getValue(name);

    return res;
  }

}
