package com.evrimex.sayler.mediacenter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for posters. ImageLoader rounds the corners of every bitmap it loads for one (see
 * getRoundedCornerBitmap).
 */
public class PosterView extends ImageView {

	public PosterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A copy of the bitmap with transparent rounded corners; the radius is a twentieth of the
	 * shorter side, at least 1 pixel.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final float radius = Math.max(1, Math.min(width, height) / 20);

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		// Only where the rounded shape was drawn does the bitmap show through.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
