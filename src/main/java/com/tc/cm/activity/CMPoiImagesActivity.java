/*
 * Shows a swipeable gallery of photos passed as a JSON array string in the "poiImages" extra,
 * where each entry is an array with a caption at index 0 and an image URL at index 1. onCreate
 * wraps the string in an object under "images" and builds one ImageView per entry. The pager
 * adapter fills each view through AsyncImageLoader, which returns a cached drawable at once or
 * downloads it on a background thread and hands it back through a Handler. Scrolling updates the
 * caption and counter, and tapping an image toggles the footer bar.
 */
package com.tc.cm.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.cm.CMActivity;
import com.tc.cm.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMPoiImagesActivity extends CMActivity implements ViewPager.OnPageChangeListener, android.view.View.OnClickListener {

	private ViewPager mViewPager;
	TextView descTextView,pageTextView;
	LinearLayout footerBar;
	/**
	 * One ImageView per JSON entry, reused by the adapter for the same position.
	 */
	private ImageView[] mImageViews;
	JSONObject dataJsonObject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_poi_images);

		this.getTCActionBar().setTitle("照片");
		this.getTCActionBar().setLeftJustBack();
		descTextView = (TextView) findViewById(R.id.desc_textView);
		pageTextView = (TextView) findViewById(R.id.page_textView);
		footerBar = (LinearLayout) findViewById(R.id.poi_images_footer_bar);
		
		String theData = getIntent().getStringExtra("poiImages");
		try {
			// Wrapping lets the array be read with getJSONArray("images"), e.g. [["a","u"]]
			// becomes {images:[["a","u"]]}; org.json accepts the unquoted key.
			this.dataJsonObject = new JSONObject("{images:"+theData+"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		try {
			this.mImageViews = new ImageView[this.dataJsonObject.getJSONArray("images").length()];
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for(int i=0; i<this.mImageViews.length; i++)
		{
			ImageView img = new ImageView(this);
			// Every image shares the activity's click handler, which toggles the footer.
			img.setOnClickListener(this);
			this.mImageViews[i] = img;
		}

		PoiImagesPagerAdapter adapter = new PoiImagesPagerAdapter();
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(adapter);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		try {
			// For position 0 of 3 entries the caption is entry 0's first element and the counter
			// reads "1/3".
			this.descTextView.setText(((JSONArray)this.dataJsonObject.getJSONArray("images").get(position)).getString(0));
			this.pageTextView.setText(position+1+"/"+this.dataJsonObject.getJSONArray("images").length());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		// Only an alpha of exactly 0.5 fades out to 0; any other value, including 0 or a value
		// mid-animation, fades back to 0.5.
		if(this.footerBar.getAlpha()==0.5f)
		{
			this.footerBar.animate().alpha(0).setDuration(250);
		}
		else
		{
			this.footerBar.animate().alpha(0.5f).setDuration(250);
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageSelected(int position) {
	}
	
	public class PoiImagesPagerAdapter extends PagerAdapter {

		private AsyncImageLoader asyncImageLoader;
		public PoiImagesPagerAdapter(){
			asyncImageLoader = new AsyncImageLoader();
		}
		@Override
		public int getCount() {
			return mImageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The ImageViews themselves serve as page keys, matching what instantiateItem returns.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews[position]);
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			Drawable cachedImage = null;
			try {
				// On a cache hit the callback runs synchronously and the drawable is also
				// returned; on a miss null is returned and the view stays blank until the download
				// callback sets the image.
				cachedImage = asyncImageLoader.loadDrawable(((JSONArray)dataJsonObject.getJSONArray("images").get(position)).getString(1), new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						mImageViews[position].setImageDrawable(imageDrawable);
					}
				});

			} catch (JSONException e) {
				cachedImage = null;
				e.printStackTrace();
			}
			mImageViews[position].setImageDrawable(cachedImage);

			((ViewPager) container).addView(mImageViews[position], 0);
			return mImageViews[position];
		}

	}
	/**
	 * 异步加载Drawable
	 */
	static class AsyncImageLoader {
		/**
		 * Soft references let the runtime reclaim drawables under memory pressure; a cleared
		 * reference counts as a miss and triggers a new download.
		 */
		private HashMap<String, SoftReference<Drawable>> imageCache;

		public AsyncImageLoader() {
			imageCache = new HashMap<String, SoftReference<Drawable>>();
		}

		public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
			// 如果缓存过就从缓存中取出数据
			SoftReference<Drawable> softReference;
			// The map is locked because download threads write to it while callers read it.
			synchronized (imageCache) {
				softReference = imageCache.get(imageUrl);
			}
			if (softReference != null) {
				Drawable drawable = softReference.get();
				if (drawable != null) {
					imageCallback.imageLoaded(drawable, imageUrl);
					return drawable;
				}
			}

			// The Handler binds to the calling thread's Looper, so imageLoaded runs on that
			// thread, the UI thread here, rather than on the download thread.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
				}
			};
			// 如果缓存中没有，则创建一个线程去下载
			new Thread() {
				@Override
				public void run() {
					Drawable drawable = loadImageFromUrl(imageUrl);
					synchronized (imageCache) {
						// A failed download caches a reference to null, which reads as a miss, so
						// the next request downloads again.
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable)); // 缓存起来供其他地方使用
					}
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}.start();

			return null;
		}

		/**
		 * 从网络上获取图片
		 */
		public Drawable loadImageFromUrl(String url){
			Drawable d = null;
			HttpClient hc = null;
			try {
				hc = new DefaultHttpClient();
				// The connection timeout is 15000 ms; a non-200 status or an I/O error leaves d
				// null.
				hc.getParams().setParameter("http.connection.timeout", 15000);
				HttpGet get = new HttpGet(url);
				HttpResponse response = hc.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream entity = response.getEntity().getContent();
					try {
						d = Drawable.createFromStream(entity, "src");
					} finally {
						entity.close();
					}
				} 
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (hc != null) {
					// Each call makes its own client, so its connection manager is shut down in
					// finally whether or not the request succeeded.
					hc.getConnectionManager().shutdown();
				}
			}
			return d;
		}

		/**
		 * 回调接口
		 */
		public interface ImageCallback {
			public void imageLoaded(Drawable imageDrawable, String imageUrl);
		}
		
		/**
		 * Drops all cached references under the same lock used by readers and download threads.
		 */
		public void clearCache(){
			synchronized (imageCache) {
				if(this.imageCache.size()>0){
					this.imageCache.clear();
				}
			}
		}
	}
}
