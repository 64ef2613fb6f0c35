/*
 * Shows a text document named by the intent's data URI. onCreate sets the title from the "title"
 * extra or the last path segment, then loads the text on a background thread through
 * LibIMC.loadText and posts it to setText on the UI thread, which also hides the progress bar. The
 * activity finishes at once when there is no data URI.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;

public class TextViewer extends Activity {
	private ProgressBar bar;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.hideSystemUiBar(this);
		
		setContentView(R.layout.text_viewer);
		
		TextView title = (TextView)findViewById(R.id.title);
		textView = (TextView)findViewById(R.id.text);
		bar = (ProgressBar)findViewById(R.id.progress);
		// Scrolling plus focus lets the D-pad scroll the text without touch.
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		textView.requestFocus();

		Intent intent = getIntent();
		final String path = intent.getDataString();
		if (path != null) {
			// The "title" extra wins; otherwise the last path segment is used, e.g.
			// "docs/readme.txt" gives "readme.txt".
			final String caption = intent.getStringExtra("title");
			if (caption != null) {
				title.setText(caption);
			} else {
				int index = path.lastIndexOf('/');
				title.setText(index >= 0 ? path.substring(index + 1) : path);
			}
			final WeakReference<TextViewer> ref = new WeakReference<TextViewer>(TextViewer.this);
			new Thread() {
				@Override
				public void run() {
					// Runs off the UI thread; the result is passed to the activity only if the
					// weak reference still holds it.
					final String contents = LibIMC.loadText(path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextViewer viewer = ref.get();
							if (viewer != null)
								viewer.setText(contents);
						}
					});
				}
			}.start();
		} else {
			finish();
		}
	}
	
	/**
	 * Shows the loaded text and hides the progress bar.
	 */
	public void setText(String text) {
		textView.setText(text);
		bar.setVisibility(View.GONE);
	}
}
