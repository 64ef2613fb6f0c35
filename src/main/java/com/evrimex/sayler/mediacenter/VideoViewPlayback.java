/*
 * Plays one video in a VideoView with standard media controls, taking the address from the
 * launching intent's extra and passing it through LibIMC.getUrlForPlaying before playback. The
 * activity closes itself when playback completes or fails.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewPlayback extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private VideoView mVideoView;
  private MediaController mControler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.videoview_playback);

    Intent i = getIntent();
    String path = i.getStringExtra("com.evrimex.sayler.mediacenter.video_url");
    path = LibIMC.getUrlForPlaying(path, false);

    mVideoView = (VideoView) findViewById(R.id.videoViewPlayer);
    mVideoView.setOnCompletionListener(this);
    mVideoView.setOnErrorListener(this);
    mControler = new MediaController(this);
    // The controller must be attached before playback so its play, pause and seek controls drive
    // this view.
    mVideoView.setMediaController(mControler);
    mVideoView.setVideoURI(Uri.parse(path));
    mVideoView.start();
    mVideoView.requestFocus();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown for this screen.
    return false;
  }

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Any playback error ends the activity; the false return leaves the error unhandled by
		// this listener.
		finish();
		return false;
	}

}
