/*
 * Draws a square ring progress indicator. A dark full-circle track sits under a green arc whose
 * sweep is the stored fraction, and a half-transparent black disc fills the inside of the ring.
 * onMeasure derives all geometry from the measured width and forces the height to match. Both
 * setProgress overloads clamp to 0..1 and invalidate.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条
 */
public class TCCircleProgressbar extends View {

    private static final float TRACK_WIDTH_PERCENT = 0.2f;//宽度百分比
    private static final int PROGRESS_COLOR = Color.rgb(145, 226, 0);
    private static final int TRACK_COLOR = Color.parseColor("#112500");
    /**
     * Alpha of 127 out of 255, roughly half opaque.
     */
    private static final int HALF_TRANSPARENT_COLOR = 127;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float percent;
    private int radius;//圆圈半径
    private int trackWidth;//有颜色的跑道宽度
    private int innerRadius;//internal radius
    private RectF rectF = new RectF();

    public TCCircleProgressbar(Context context) {
        this(context, null, 0);
    }


    public TCCircleProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public TCCircleProgressbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a width of 200: radius 100, trackWidth 20, innerRadius 80, and rectF spans 10 to
        // 190. A 20-pixel stroke centred on that oval then covers 0 to 200.
        radius = getMeasuredWidth() / 2;
        trackWidth = (int) (radius * TRACK_WIDTH_PERCENT);//跑道宽度
        innerRadius = radius - trackWidth;
        rectF.left = trackWidth / 2;
        rectF.top = trackWidth / 2;
        rectF.right = getMeasuredWidth() - trackWidth / 2;
        rectF.bottom = getMeasuredWidth() - trackWidth / 2;
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());//正方形：高度取宽度
    }

    /**
     * 设置进度
     *
     * @param percent 0~1
     */
    public void setProgress(float percent) {
        if (percent < 0) {
            this.percent = 0;
        } else if (percent > 1) {
            this.percent = 1;
        } else {
            this.percent = percent;
        }
        invalidate();
    }

    /**
     * Dividing by 100f avoids integer division, so 50 becomes 0.5 and not 0.
     */
    public void setProgress(int percent) {//0 ~ 100
        if (percent < 0) {
            this.percent = 0;
        } else if (percent > 100) {
            this.percent = 1;
        } else {
            this.percent = percent / 100f;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawColor with a transparent colour leaves the canvas unchanged, so an empty value draws
        // nothing.
        if (percent == 0) {
            canvas.drawColor(Color.TRANSPARENT);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(trackWidth);
            paint.setColor(TRACK_COLOR);
            // Start angle 270 is twelve o'clock, and sweeps run clockwise. The full track is drawn
            // first so the progress arc covers it.
            canvas.drawArc/*(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint)*/
                    (rectF, 270, 360, false, paint);
            paint.setColor(PROGRESS_COLOR);
            canvas.drawArc/*(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint)*/
                    (rectF, 270, percent * 360, false, paint);

            // The stroke's inner edge is at radius - trackWidth, which equals innerRadius, so the
            // disc meets the ring exactly.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // setColor also sets the alpha to opaque, so the alpha must be applied after it.
            paint.setAlpha(HALF_TRANSPARENT_COLOR);
            canvas.drawCircle(radius, radius, innerRadius, paint);
        }
        super.onDraw(canvas);//可有可无
    }


}
