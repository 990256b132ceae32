/*
 * Draws a progress bar as one ImageView child whose image is rebuilt into an offscreen bitmap
 * whenever the progress or the measured size changes. In animation mode an AnimationDrawable plays
 * as the child's background and the cover is copied only to the right of the progress point, so
 * the animation shows on the left; pause and start swap that background with a still image. In the
 * other mode the full progress image is drawn and the cover is laid over its left part. onMeasure
 * caches the child's size, resetProgress rasterises the sources at that size, and setProgress
 * composes coverBufferBitmap from them.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tc.R;

/**
 * 进度条产生的进度只需要程序 调用 setProgress(...) 方法设置进度
 * <p>
 * 如果 是 Animation 进度，则不需要任何图片控制，默认提供3个所需图片，一个是进度动画，一个是进度暂停图片，一个是进度覆盖图片 <br>
 * 如果不是 Animation 进度，则需要提供2个图片，一个是整个进度图片，一个是覆盖图片，可显示占用总进度的百分之几 比如：下载了
 * 10%，并且显示下载进度那么需要给控件设置 setProgress(10)
 */
public class TCProgressBar extends FrameLayout {

    private Paint          bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 是否为动画图片 */
    private boolean        isAnimation = true;

    /** 显示进度条的控件 */
    private ImageView      progressImage;
    /** 进度条显示原图片 */
    NinePatchDrawable      progressSourceDrawable;
    /** 进度条显示原位图 */
    Bitmap                 progressSourceBitmap;
    /** 覆盖进度条原图片，根据进度程序可调用 */
    NinePatchDrawable      coverSourceDrawable;
    /** 覆盖进度条原位图 */
    Bitmap                 coverSourceBitmap;
    /** 覆盖进度条缓存位图 */
    Bitmap                 coverBufferBitmap;
    /** 进度动画 */
    AnimationDrawable      progressAnimation;
    /** 进度暂停图片 */
    BitmapDrawable         pauseDrawable;

    /** 百分比 */
    private float          percent;

    /** 缓存宽度 */
    private int            measuredWidth;
    /** 缓存高度 */
    private int            measuredHeight;
    /** 进度条子控件布局参数 */
    private LayoutParams   layoutParams;

    public TCProgressBar(Context context) {
        this(context, null);
    }

    public TCProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TCProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Only attributes present in the layout are visited, so a missing one leaves its field null
     * and the default resource is loaded below; each supplied drawable must be of the cast type or
     * a ClassCastException is thrown.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TCProgressBar, defStyle, 0);
        int indexCount = typedArray.getIndexCount();
        int attr;
        for (int i = 0; i < indexCount; i++) {
            attr = typedArray.getIndex(i);
            if (attr == R.styleable.TCProgressBar_is_animation) {
                isAnimation = typedArray.getBoolean(i, true);
            } else if (attr == R.styleable.TCProgressBar_proresss_image) {
                progressSourceDrawable = (NinePatchDrawable) typedArray.getDrawable(i);
            } else if (attr == R.styleable.TCProgressBar_proresss_animation) {
                progressAnimation = (AnimationDrawable) typedArray.getDrawable(i);
            } else if (attr == R.styleable.TCProgressBar_cover_image) {
                coverSourceDrawable = (NinePatchDrawable) typedArray.getDrawable(i);
            } else if (attr == R.styleable.TCProgressBar_pause_image) {
                pauseDrawable = (BitmapDrawable) typedArray.getDrawable(i);
            }
        }
        typedArray.recycle();

        progressImage = new ImageView(context);
        if (isAnimation) {
            // In the layout editor, animation mode returns before loading defaults, so no child is
            // added and the preview stays empty.
            if (isInEditMode())
                return;
            if (progressAnimation == null)
                progressAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.tc_progress_animation);
            if (coverSourceDrawable == null)
                coverSourceDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.tc_progress_cover_image);
            if (pauseDrawable == null)
                pauseDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.tc_progress_pause_image);
            // The cover is the image and the animation the background, so the animation shows
            // wherever the cover bitmap is left transparent.
            progressImage.setImageDrawable(coverSourceDrawable);
            progressImage.setBackgroundDrawable(progressAnimation);
        } else {
            if (progressSourceDrawable == null)
                progressSourceDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.tc_no_anim_progress_image);
            if (coverSourceDrawable == null)
                coverSourceDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.tc_no_anim_progress_cover_image);
            progressImage.setImageDrawable(progressSourceDrawable);
        }
        progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams layoutParams = attrs != null ? new LayoutParams(context, attrs)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The child takes only the width and height declared on this bar's own layout attributes,
        // or fills the bar when it is created from code without attributes.
        this.layoutParams = new LayoutParams(layoutParams.width, layoutParams.height);
        progressImage.setLayoutParams(this.layoutParams);
        // onMeasure reads this child's measured size, not the bar's own.
        addView(progressImage, this.layoutParams.width, this.layoutParams.height);
    }

    public float getProgress() {
        return this.percent;
    }

    public void setProgress(float percent) {
        // The input is scaled by 0.99 and a non-positive value becomes 0.1 before the range check:
        // 50 gives 49.5, 0 gives 0.1, and input of about 101.01 or more fails the check and is
        // ignored.
        float per = percent * 0.99f;
        per = per > 0 ? per : 0.1f;
        // 只在 0~100 之间进行百分比截取图片
        if (per > 0 && per < 100) {
            // The unscaled input is kept so onMeasure can replay it once a size is known.
            this.percent = percent;

            // Before the first measure no source bitmaps exist; onMeasure calls setProgress again
            // with the stored value.
            if (measuredWidth <= 0 || measuredHeight <= 0)
                // 尚未测量出宽、高
                return;
            if (coverBufferBitmap != null && !coverBufferBitmap.isRecycled()) {
                coverBufferBitmap.recycle();
            }
            // A translucent cover needs ARGB_8888 so uncovered pixels stay clear; an opaque one
            // can use RGB_565.
            coverBufferBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, coverSourceDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(coverBufferBitmap);
            if (isAnimation) {
                // Copies the cover only from x = width*per/100 rightwards: width 200 and input 50
                // give per 49.5 and a copy starting at x 99, leaving 99 transparent columns for
                // the animation.
                canvas.drawBitmap(coverSourceBitmap, new Rect((int) (measuredWidth * per / 100), 0, measuredWidth, measuredHeight), new RectF(
                        measuredWidth * per / 100, 0, measuredWidth, measuredHeight), bufferPaint);
                progressImage.setImageBitmap(coverBufferBitmap);
            } else {
                // The whole progress image goes down first, then the cover over columns 0 to
                // width*per/100: width 200 and input 10 give per 9.9 and a cover strip 19 pixels
                // wide.
                canvas.drawBitmap(progressSourceBitmap, new Rect(0, 0, measuredWidth, measuredHeight), new RectF(0, 0, measuredWidth,
                        measuredHeight), bufferPaint);
                canvas.drawBitmap(coverSourceBitmap, new Rect(0, 0, (int) (measuredWidth * per / 100), measuredHeight), new RectF(0, 0,
                        (int) (measuredWidth * per / 100), measuredHeight), bufferPaint);
                progressImage.setImageBitmap(coverBufferBitmap);
            }
        }
    }

    /** 释放图片资源 */
    public void release() {
        // Recycled bitmaps stay referenced; setProgress copies from coverSourceBitmap, which only
        // resetProgress recreates.
        if (progressSourceBitmap != null && !progressSourceBitmap.isRecycled())
            progressSourceBitmap.recycle();
        if (coverBufferBitmap != null && !coverBufferBitmap.isRecycled())
            coverBufferBitmap.recycle();
        if (coverSourceBitmap != null && !coverSourceBitmap.isRecycled())
            coverSourceBitmap.recycle();
    }

    /** 停止进度动画 */
    public void pause() {
        // Only animation mode has an animation, so in the other mode pause and start do nothing.
        if (isAnimation) {
            progressAnimation.stop();
            progressImage.setBackgroundDrawable(pauseDrawable);
        }
    }

    /** 开始进度动画 */
    public void start() {
        if (isAnimation) {
            progressImage.setBackgroundDrawable(progressAnimation);
            progressAnimation.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // 调用子控件的 onMeasure()
        int width, height;
        // Sizes come from the child measured by super.onMeasure; zero sizes are skipped so no
        // zero-sized bitmap is requested.
        width = progressImage.getMeasuredWidth();
        height = progressImage.getMeasuredHeight();
        // The bitmaps are rebuilt when the width or the height differs from the cached size.
        if (height > 0 && width > 0 && (height != this.measuredHeight || width != this.measuredWidth)) {
            this.measuredHeight = height;
            this.measuredWidth = width;
            resetProgress();
            // Replays the stored progress now that the source bitmaps exist at the new size.
            setProgress(percent);
        }
    }

    /**
     * 设置完进度条显示的图片，后重新设置 进度条
     * <p>
     * 在 TCProgressBar 的 layout_width 、layout_height 发生变化，
     * <br>
     * 重新设置图片，测量后，一般自带初始化调用，无须手动调用
     */
    public void resetProgress() {
        // Relies on a positive cached size, which onMeasure checks before calling it.
        if (progressSourceBitmap != null && !progressSourceBitmap.isRecycled())
            progressSourceBitmap.recycle();
        if (!isAnimation) {
            progressSourceBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, progressSourceDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(progressSourceBitmap);
            progressSourceDrawable.setBounds(0, 0, measuredWidth, measuredHeight);
            progressSourceDrawable.draw(canvas);
        } else {
            // Animation mode has no progress bitmap to build and starts the animation instead, so
            // the bar animates after its first measure without a call to start.
            progressAnimation.start();
        }
        if (coverSourceBitmap != null && !coverSourceBitmap.isRecycled())
            coverSourceBitmap.recycle();
        // The cover is rasterised at the full cached size so setProgress can copy any horizontal
        // slice pixel for pixel.
        coverSourceBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, coverSourceDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(coverSourceBitmap);
        coverSourceDrawable.setBounds(0, 0, measuredWidth, measuredHeight);
        coverSourceDrawable.draw(canvas);
    }
}
