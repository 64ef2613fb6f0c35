/*
 * Plain data holder for an audio stream's text tags, codec name and a bitmap, returned by
 * AudioPlayer.getInfo.
 */
package com.evrimex.sayler.mediacenter.media;

import android.graphics.Bitmap;

/**
 * Contains general audio stream information
 */
public class Info {
	public String title;
	public String artist;
	public String album;
	public String date;
	public String genre;
	public String comment;
	public String track;
	public String codec;
	public Bitmap bitmap;
}
