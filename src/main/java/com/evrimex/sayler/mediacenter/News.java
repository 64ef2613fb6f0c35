/*
 * Holds a news entry as an id paired with its message text.
 */
package com.evrimex.sayler.mediacenter;

public class News {

  String id;
  String message;

  public News (String id, String message) {
    this.id      = id;
    this.message = message;
  }

} // News
