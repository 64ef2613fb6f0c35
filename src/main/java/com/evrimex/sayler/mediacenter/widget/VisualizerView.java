package com.evrimex.sayler.mediacenter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Level bars for the audio being played. update() takes a capture of unsigned bytes (0..255)
 * and draws it as up to MAX_BARS bars, each the mean of its share of the bytes; null clears it.
 */
public class VisualizerView extends View {
	private static final int MAX_BARS = 32;

	private byte[] mBytes;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
	}

	public void update(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null || mBytes.length == 0) {
			return;
		}
		final int left = getPaddingLeft();
		final int bottom = getHeight() - getPaddingBottom();
		final int width = getWidth() - left - getPaddingRight();
		final int height = bottom - getPaddingTop();
		if (width <= 0 || height <= 0) {
			return;
		}
		final int bars = Math.min(MAX_BARS, mBytes.length);
		final float step = (float) width / bars;
		// A quarter of each slot is left as the gap between bars.
		final float gap = step / 4;
		for (int i = 0; i < bars; i++) {
			int from = i * mBytes.length / bars;
			int to = (i + 1) * mBytes.length / bars;
			int sum = 0;
			for (int n = from; n < to; n++) {
				sum += mBytes[n] & 0xFF;
			}
			float level = (float) sum / (to - from) / 255f;
			float x = left + i * step;
			canvas.drawRect(x + gap / 2, bottom - level * height, x + step - gap / 2, bottom, mPaint);
		}
	}
}
