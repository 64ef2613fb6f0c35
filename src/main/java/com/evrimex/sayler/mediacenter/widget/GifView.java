/*
 * Plays an android.graphics.Movie by redrawing itself continuously: each onDraw picks the frame
 * from elapsed wall-clock time, then calls invalidate to request the next one. When the centering
 * offsets show the movie fits, it is drawn directly; otherwise the frame is rendered into an
 * offscreen bitmap of the movie's size and scaled to fit the view, keeping its aspect ratio.
 * setMovie resets the clock and that bitmap.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Movie mMovie;
	/**
	 * This is the wall-clock start in milliseconds, truncated to int; 0 means the clock has not
	 * started.
	 */
	private int mStartMovie;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GifView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie != null && mCanvas != null) {
			final int now = (int) System.currentTimeMillis();
			if (mStartMovie == 0) {
				mStartMovie = now;
			}

			// The frame time is the elapsed time modulo the duration, e.g. 2500 ms elapsed on a
			// 1000 ms movie gives 500 ms. A movie with zero duration stays at time 0.
			mMovie.setTime(mMovie.duration() > 0 ? (now - mStartMovie) % mMovie.duration() : 0);
			// Integer division runs before the conversion to float, so the offsets are whole
			// pixels.
			final float x = (getWidth() - mMovie.width()) / 2;
			final float y = (getHeight() - mMovie.height()) / 2;

			// The direct draw is used only when the horizontal offset is exactly 0 (same width, or
			// wider by one pixel) and the movie is not taller than the view.
			if (x != 0 || y < 0) {
				mCanvas.drawColor(Color.BLACK);
				mMovie.draw(mCanvas, 0, 0);

				int width = getWidth();
				// For example, a 1080x600 view and a 400x300 movie give height 810, which is over
				// 600, so the height becomes 600 and the width 800, drawn 140 pixels from the
				// left.
				int height = width * mMovie.height() / mMovie.width();

				if (height > getHeight()) {
					height = getHeight();
					width = height * mMovie.width() / mMovie.height();
				}

				canvas.drawBitmap(Bitmap.createScaledBitmap(mBitmap, width, height, false), (getWidth() - width) / 2, (getHeight() - height) / 2, null);
			} else {
				mMovie.draw(canvas, x, y);
			}

			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMovie(Movie movie) {
		mMovie = movie;
		mStartMovie = 0;
		mBitmap = null;
		mCanvas = null;

		// The offscreen bitmap is made only for a positive size; without it onDraw draws nothing.
		if (movie != null && mMovie.width() > 0 && mMovie.height() > 0) {
			mBitmap = Bitmap.createBitmap(mMovie.width(), mMovie.height(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}
	}
}
