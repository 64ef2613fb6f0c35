/*
 * Reads and sets the music stream's volume and mute state through the AudioManager of the app
 * instance. Volume is exposed as a percentage from 0 to 100. Each call does nothing or returns
 * false/0 when the audio service is unavailable.
 */
package com.evrimex.sayler.mediacenter.media;

import android.content.Context;
import android.media.AudioManager;

import com.evrimex.sayler.mediacenter.Mediacenter;

public class Renderer
{
	public interface OnCallback
	{
		boolean getMute();
	}

	/**
	 * Treats a music volume of zero as muted; the stream's mute flag is not consulted.
	 */
	public static boolean getMute()
	{
		Context context=Mediacenter.getInstance();
		AudioManager audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audio!=null && audio.getStreamVolume(AudioManager.STREAM_MUSIC)==0;
	}

	public static int getVolume()
	{
		int volume=0;
		Context context=Mediacenter.getInstance();
		AudioManager audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (audio!=null)
		{
			int current=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Integer division truncates; for example, current 7 of max 15 gives 700/15 = 46.
			if (max>0)
				volume=current*100/max;
		}
		return volume;
	}

	public static void setMute(boolean mute)
	{
		Context context=Mediacenter.getInstance();
		AudioManager audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (audio!=null)
			audio.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	}

	public static void setVolume(int volume)
	{
		Context context=Mediacenter.getInstance();
		AudioManager audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (audio!=null)
		{
			int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Converts a percentage back to a step, truncating; 46% of max 15 gives 690/100 = 6,
			// so a read-then-write can drop a step. Flags 0 change the volume without showing UI.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, max*volume/100, 0);
		}
	}
}
