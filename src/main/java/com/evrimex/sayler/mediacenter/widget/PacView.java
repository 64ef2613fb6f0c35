/*
 * Draws a pie chart: a faint full circle with a gradient-filled wedge on top that covers mPercent
 * of a full turn, starting at the 3 o'clock position. Paints and paths are built lazily in onDraw
 * from the padded bounds and cached. setPercent clears them and invalidates, so the next draw
 * rebuilds everything.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class PacView extends View
{
    private Paint   mPaint;
    private Paint   mPaintB;
    private Path    mPath;
    private Path    mPathB;
    private RectF   mRect = new RectF();
    private int     mPercent = 60;

    /**
     * The gradient runs from mostly opaque white to nearly transparent white; the faint end also
     * fills the background circle.
     */
    final private static int color0 = 0xEFFFFFFF;
    final private static int color1 = 0x10FFFFFF;

    public PacView(Context context)
    {
        super(context);
    }

    public PacView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PacView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PacView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getPercent()
    {
        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Rebuilds whenever any cached object was cleared, either by setPercent or, for the wedge
        // and its paint, by onSizeChanged.
        if (mPaint == null || mPath == null || mPathB == null)
        {
            final int l   = getPaddingLeft();
            final int t   = getPaddingTop();
            // With width 100 and padding 10 on every side: r = 100-10-1 = 89, and cx = 10 +
            // (89-10)/2 = 49.
            final int r   = getWidth() - getPaddingRight() - 1;
            final int b   = getHeight() - getPaddingBottom() - 1;
            final int cx  = l + (r - l) / 2;
            final int cy  = t + (b - t) / 2;

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(new LinearGradient(l, t, r, b, color0, color1, Shader.TileMode.MIRROR));

            mPath = new Path();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.moveTo(cx, cy);
            mPath.lineTo(r, cy);
            mRect.set(l, t, r, b);
            // The default 60 percent gives 216 degrees; the arc starts at 0 degrees, on the right,
            // and sweeps by that amount from there.
            float degrees = 360.0f * mPercent / 100.0f;
            mPath.arcTo(mRect, 0.0f, degrees);
            mPath.lineTo(cx, cy);
            mPath.close();

            mPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintB.setColor(color1);
            mPathB = new Path();
            // The radius comes from the padded width, so on a view that is not square the circle
            // follows the width, not the height.
            mPathB.addCircle(cx, cy, (r - l) / 2.0f, Path.Direction.CW);
            mPathB.close();
        }

        // The background circle is drawn first so that the wedge covers it.
        canvas.drawPath(mPathB, mPaintB);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        mPaint = null;
        mPath = null;
    }

    public void setPercent(int percent)
    {
        mPercent = percent;

        mPaint = null;
        mPath = null;
        mPathB = null;
        invalidate();
    }
}
