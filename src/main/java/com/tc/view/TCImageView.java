/*
 * An ImageView that loads its image or background from a URL through one static HTTP client and a
 * shared cache. It can also draw a bitmap image with rounded corners. The two URL setters first
 * cancel the slot's previous request and try the cache synchronously. On a miss they download,
 * write the stream into the cache, and decode from the cache once it reports the save. The save
 * callback applies the result only if the slot's URL still equals the requested one, so an earlier
 * request cannot overwrite a newer one. onDraw masks the image with a rounded rectangle whenever
 * cornerRadius is positive.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.net.httpclient.TCHttpClient;
import com.tc.net.httpclient.TCHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;

public class TCImageView extends ImageView {

    /**
     * Static, so every instance shares this client, and cancellation goes through it by URL.
     */
    protected static TCHttpClient httpClient = new TCHttpClient(TCApplication.appName, TCApplication.appVersionCode);

    static {
        httpClient.setUserAgent("");
    }

    /**
     * SRC_IN keeps image pixels only where the layer already has pixels, meaning inside the
     * rounded rectangle drawn first.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    /**
     * 0 turns off rounding, and onDraw then falls back to the plain draw.
     */
    private float mCornerRadius = 0;
    private RectF rectF = new RectF();
    private String imageUrl;
    private String backgroundUrl;
    private Boolean cropToView = false;

    public TCImageView(Context context) {
        this(context, null, 0);
    }

    public TCImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TCImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor the attributes are not read, so the defaults of no rounding and no
        // crop remain.
        if (isInEditMode()) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TCImageView, defStyle, 0);
        if (typedArray != null) {
            // A dimension, so it is already in pixels.
            mCornerRadius = typedArray.getDimension(R.styleable.TCImageView_cornerRadius, 0);
            cropToView = typedArray.getBoolean(R.styleable.TCImageView_cropToView, false);
            typedArray.recycle();
        }

    }

    public void setCornerRadius(float mCornerRadius) {
        this.mCornerRadius = mCornerRadius;
    }

    public void setCropToView(Boolean cropToView) {
        this.cropToView = cropToView;
    }

    public void setImageURL(final String queryUrl) {
        setImageURL(queryUrl, null);
    }

    public void setImageURL(final String queryUrl,
                            final TCStatusListener onImageLoadedListener) {

        // Stops the request for the URL this view showed before, and only then records the new
        // one.
        if (imageUrl != null) {
            httpClient.cancalRequestByUrl(imageUrl);
        }
        imageUrl = queryUrl;
        // On a hit the listener runs synchronously before this method returns. On a miss,
        // loadBitmapFromCache has already cleared the image, so the view stays blank while
        // loading.
        if (loadBitmapFromCache(queryUrl)) {
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onTCStatus(true, this);
            }
        } else {
            // 需要后台加载图片
            httpClient.get(queryUrl, new TCHttpResponseHandler<InputStream>() {

                @Override
                public void onSuccess(InputStream result) {

                    // The image is never decoded from the network stream. It is stored first, then
                    // read back from the cache.
                    TCHttpCache.sharedCache().set(queryUrl, result, new TCHttpCache.TCHttpCacheSavedListener() {

                        @Override
                        public void cacheSaved(String key) {
                            // Drops the result if setImageURL was called with another URL
                            // meanwhile.
                            if (imageUrl.equals(queryUrl)) {
                                if (loadBitmapFromCache(key)) {
                                    if (onImageLoadedListener != null) {
                                        onImageLoadedListener.onTCStatus(true, TCImageView.this);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public void setBackgroundURL(final String queryUrl,
                                 final TCStatusListener onImageLoadedListener) {

        // Same cancel-then-record order as setImageURL, but for the background slot.
        if (backgroundUrl != null) {
            httpClient.cancalRequestByUrl(backgroundUrl);
        }

        backgroundUrl = queryUrl;
        // A miss here leaves the current background in place, unlike the image path.
        if (loadBitmapAsBackgroundFromCache(queryUrl)) {
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onTCStatus(true, TCImageView.this);
            }
        } else {
            // 需要后台加载图片
            httpClient.get(queryUrl, new TCHttpResponseHandler<InputStream>() {

                @Override
                public void onSuccess(InputStream result) {

                    TCHttpCache.sharedCache().set(queryUrl, result, new TCHttpCache.TCHttpCacheSavedListener() {

                        @Override
                        public void cacheSaved(String key) {
                            // Same staleness check, against backgroundUrl.
                            if (backgroundUrl.equals(queryUrl)) {
                                if (loadBitmapAsBackgroundFromCache(queryUrl)) {
                                    if (onImageLoadedListener != null) {
                                        onImageLoadedListener.onTCStatus(true, TCImageView.this);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true only when the URL is cached and its stream closes without error. The bitmap is
     * set even if closing fails.
     */
    private Boolean loadBitmapFromCache(final String url) {
        InputStream cacheStream = TCHttpCache.sharedCache().get(url);
        if (cacheStream != null) {
            Bitmap bitmap = BitmapFactory.decodeStream(cacheStream);
            // With cropping on, the view is measured first and the bitmap is centre-cropped to
            // that size. OPTIONS_RECYCLE_INPUT recycles the full decoded bitmap.
            if (cropToView) {
                TCUtil.measureView(this);
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, getMeasuredWidth(), getMeasuredHeight(),
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            setImageBitmap(bitmap);

            try {
                cacheStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // A miss clears the image, so an old picture is never shown under a new URL.
            setImageBitmap(null);
            return false;
        }
    }

    private Boolean loadBitmapAsBackgroundFromCache(final String url) {
        InputStream cacheStream = TCHttpCache.sharedCache().get(url);
        if (cacheStream != null) {
            // Decodes the stream into a bitmap drawable that is used unscaled as the background.
            Drawable drawable = new BitmapDrawable(cacheStream);
            setBackgroundDrawable(drawable);
            try {
                cacheStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Rounding applies only to bitmap drawables. Any other drawable, or a radius of 0, takes
        // the plain path.
        if (drawable instanceof BitmapDrawable && mCornerRadius > 0) {
            // Uses the drawable's own paint, so the transfer mode set on it below also applies
            // when super.onDraw draws the bitmap.
            Paint paint = ((BitmapDrawable) drawable).getPaint();
            final int color = 0xff000000;
            Rect bitmapBounds = drawable.getBounds();

            rectF.set(bitmapBounds);
            // Maps the drawable bounds through the image matrix so the layer and the rounded shape
            // follow the scaled image.
            getImageMatrix().mapRect(rectF);

            // Draws into an offscreen layer over the mapped image area. SRC_IN then composites
            // against the rounded shape only, not against what lies under the view.
            int saveCount = canvas.saveLayer(rectF, null, Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            paint.setAntiAlias(true);
            // Clears the layer to fully transparent, so only the rounded rectangle holds pixels
            // for SRC_IN to keep.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // Opaque black gives the mask full alpha. Its colour is not seen, because SRC_IN keeps
            // the image's colours.
            canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);

            // 仅在圆角矩形区域内绘制图片
            Xfermode originalXfermode = paint.getXfermode();
            paint.setXfermode(xfermode);
            // Exceptions from the image draw are caught, so the paint mode and the layer below are
            // still restored.
            try {
                super.onDraw(canvas);
            } catch (Exception e) {
            }
            // Restores the paint because it belongs to the drawable and would otherwise keep
            // SRC_IN for later draws.
            paint.setXfermode(originalXfermode);
            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }
    }
}
