/*
 * A plain holder for a track's text tags, codec and cover bitmap, all null until a caller sets
 * them.
 */
package com.evrimex.sayler.mediacenter;

import android.graphics.Bitmap;

public class MediaInfo 
{
	public String artist 	= null;
	public String title 	= null;
	public String album 	= null;
	public String genre 	= null;
	public String comment 	= null;
	public String date 		= null;
	public String track 	= null;
	public String codec 	= null;
	public Bitmap bitmap	= null;
	public MediaInfo() 
	{
	}
}
