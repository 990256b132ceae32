/*
 * A FrameLayout that stacks a background image and a compass image, and rotates the top image
 * against the heading reported by the orientation sensor. Both drawables come from styled
 * attributes and fall back to built-in drawables when absent. The sensor listener is registered
 * when the view is attached to a window and removed when it is detached, so updates arrive only
 * while the view is on screen. Each reading starts a short rotation animation from the previous
 * angle, which the listener keeps as its own state.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tc.R;

public class TCCompass extends FrameLayout {

    private Drawable compassDrawable;
    private Drawable compassBackgroundDrawable;
    private ImageView compassImage;
    private ImageView compassBackgroundImage;
    private FrameLayout.LayoutParams layoutParams;

    private SensorManager sensorManager;
    private Sensor sensor;
    private MySensorListener mySensorListener;

    public TCCompass(Context context) {
        this(context, null, 0);
    }

    public TCCompass(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TCCompass(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet, defStyleAttr);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // getIndexCount counts only attributes actually set, so the loop visits just those present
        // in the XML.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TCCompass, defStyleAttr, 0);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = typedArray.getIndex(i);
            if (index == R.styleable.TCCompass_compass_src) {
                compassDrawable = typedArray.getDrawable(i);
            } else if (index == R.styleable.TCCompass_compass_background) {
                compassBackgroundDrawable = typedArray.getDrawable(i);
            }
        }
        // Both drawables have already been read, so recycling here is fine.
        typedArray.recycle();
        // Without XML attributes, the built-in drawables are used.
        if (compassDrawable == null) {
            compassDrawable = getResources().getDrawable(R.drawable.tc_compass);
        }
        if (compassBackgroundDrawable == null) {
            compassBackgroundDrawable = getResources().getDrawable(R.drawable.tc_compass_bg);
        }

        // Built from the view's own attribute set, so both children take the XML layout_width and
        // layout_height, or wrap_content where the set has none.
        TypedArray size = context.obtainStyledAttributes(attributeSet,
                new int[] { android.R.attr.layout_width, android.R.attr.layout_height });
        layoutParams = new FrameLayout.LayoutParams(size.getLayoutDimension(0, LayoutParams.WRAP_CONTENT),
                size.getLayoutDimension(1, LayoutParams.WRAP_CONTENT));
        size.recycle();

        // Built with the same attribute set, so ImageView attributes from the XML apply to each
        // child. The setImageDrawable call right after replaces any image those attributes gave
        // it.
        compassBackgroundImage = new ImageView(context, attributeSet);
        compassBackgroundImage.setImageDrawable(compassBackgroundDrawable);
        compassBackgroundImage.setLayoutParams(layoutParams);
        // The background is added first. FrameLayout draws children in add order, so the compass
        // image sits on top.
        addView(compassBackgroundImage, layoutParams.width, layoutParams.height);

        compassImage = new ImageView(context, attributeSet);
        compassImage.setImageDrawable(compassDrawable);
        compassImage.setLayoutParams(layoutParams);
        addView(compassImage, layoutParams.width, layoutParams.height);


        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Orientation readings carry the azimuth in degrees in values[0].
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mySensorListener = new MySensorListener();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here and removed in onDetachedFromWindow, so a detached view stops receiving
        // events.
        sensorManager.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sensorManager != null) {
            sensorManager.unregisterListener(mySensorListener);
        }
    }

    private class MySensorListener implements SensorEventListener {

        /**
         * The target angle of the last animation, so each new rotation starts where the previous
         * one aimed.
         */
        float preDegress = 0.0f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float tmpCurDegress = event.values[0];

            // The angle is negated so the image turns opposite to the device. A heading of 90
            // rotates the image to -90.
            float curDegress = -tmpCurDegress;
            //动画效果
            RotateAnimation ra = new RotateAnimation(
                    preDegress,
                    curDegress,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);

            // A new event starts a new 200 ms animation on the same view, replacing any animation
            // still running.
            ra.setDuration(200);
            compassImage.startAnimation(ra);

            preDegress = curDegress;

        }

        /**
         * Accuracy changes are ignored, and every reading is animated the same way.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
