/*
 * Shows an image with a loading spinner centred over it, both stacked in this frame. A URL load
 * first resets the picture to the default drawable (or none), makes the spinner visible and hands
 * the image view a wrapper listener. When the image view reports back, the wrapper hides the
 * spinner and passes the same success flag and result to the caller's listener. Corner radius and
 * default image come from layout attributes and can be changed later through the setters.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tc.R;
import com.tc.TCStatusListener;

public class TCProgressbarImageView extends FrameLayout {

	private ProgressBar progressBar;
	private TCImageView imageView;
	private Drawable defaultImg;
	private float cornerRadius;
	/**
	 * Caller's listener from the latest setImageURL call; a later call replaces it, so only that
	 * caller is told when a load reports back.
	 */
	private TCStatusListener onImageLoadedListener;
	private TCStatusListener mOnImageLoadedListener;
	
	
	public TCProgressbarImageView(Context context) {
		this(context, null, 0);
	}

	public TCProgressbarImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TCProgressbarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		imageView = new TCImageView(context);
		progressBar = new ProgressBar(context);

		// Wraps the caller's listener so the spinner is hidden before the caller is told. The
		// caller gets the inner success flag and result as reported.
		mOnImageLoadedListener = new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean success, Object result) {
				progressBar.setVisibility(View.GONE);
				if (onImageLoadedListener != null){
					onImageLoadedListener.onTCStatus(success, result);
				}
			}
		};

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TCProgressbarImageView, defStyle, 0);
		if (array != null) {
			if (array.hasValue(R.styleable.TCProgressbarImageView_defaultImage)) {
				defaultImg = array.getDrawable(R.styleable.TCProgressbarImageView_defaultImage);
			}
			// Without the attribute the radius is 0, which is still passed to the image view
			// below.
			cornerRadius = array.getDimension(R.styleable.TCProgressbarImageView_mCornerRadius, 0);

			array.recycle();
		}

		imageView.setCornerRadius(cornerRadius);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (defaultImg != null) {
			imageView.setImageDrawable(defaultImg);
		}
		// Added first so that the spinner, added after it, is drawn on top.
		addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		
		FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progressBarParams.gravity = Gravity.CENTER;
		addView(progressBar, progressBarParams);
	}

	public void setDefaultImageResource(int resourceId) {
		defaultImg = getResources().getDrawable(resourceId);
		imageView.setImageDrawable(defaultImg);
		// The spinner is hidden even while a URL load started earlier may still be running.
		progressBar.setVisibility(View.GONE);
	}
	
	public void setScaleType(ImageView.ScaleType scaleType) {
		imageView.setScaleType(scaleType);
	}
	
	public void setCornerRadius(float radius) {
		this.cornerRadius = radius;
		imageView.setCornerRadius(this.cornerRadius);
	}
	
	public void setImageURL(String url, TCStatusListener listener) {
		// Clears any earlier picture so that it is not shown while the new load runs.
		if (defaultImg != null) {
			imageView.setImageDrawable(defaultImg);
		} else {
			imageView.setImageDrawable(null);
		}
		progressBar.setVisibility(View.VISIBLE);
		this.onImageLoadedListener = listener;
		imageView.setImageURL(url, mOnImageLoadedListener);
	}
}
