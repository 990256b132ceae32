/*
 * Static helpers grouped by concern: file I/O built on one private copy/write/close chain, zip
 * extraction under a destination folder, string and number formatting, great-circle distance,
 * bitmap decoding, scaling and JPEG compression, and a few system queries. The file methods share
 * copy, which drains an input stream into an output stream in 8 KB chunks and then closes both, so
 * callers give up the streams they pass in. On success add2Bitmap and the private scale recycle
 * the bitmaps they replace, so those inputs must not be reused afterwards. The asset unzip runs on
 * the application's shared AsyncTask executor and reports back on the main thread.
 */
package com.tc;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 静态工具：文件、解压、图片、尺寸、距离、网络等。文件方法失败时返回false或null，不抛异常。
 */
public final class TCUtil {

	private TCUtil() {
	}

	// 文件
	public static String file2String(String path) {
		// Reads the whole file as UTF-8 through copy, which closes the file stream; any read error
		// yields null rather than a partial string.
		if (!isFileExist(path)) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new FileInputStream(path), out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean isFileExist(String path) {
		// isFile is false for directories, so a directory path counts as missing here.
		return path != null && new File(path).isFile();
	}

	public static boolean isDirExist(String path) {
		return path != null && new File(path).isDirectory();
	}

	public static boolean mkDir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		// An existing directory returns true, so repeated calls succeed; mkdirs also creates
		// missing parents.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean deleteFile(String path) {
		// Only regular files are deleted; a directory path returns false without touching it.
		return isFileExist(path) && new File(path).delete();
	}

	/**
	 * 递归删除目录，也可删除单个文件
	 */
	public static boolean deleteDir(String path) {
		return delete(new File(path));
	}

	/**
	 * Children go first because a directory can only be removed once empty. A failed child is not
	 * reported, but it leaves the directory non-empty, so the final delete returns false.
	 * listFiles returns null for a plain file, so the same code deletes a single file.
	 */
	private static boolean delete(File file) {
		if (!file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	public static boolean cpFile(String from, String to) {
		if (!isFileExist(from)) {
			return false;
		}
		try {
			return inputStream2File(new FileInputStream(from), to);
		} catch (IOException e) {
			return false;
		}
	}

	public static String getSDPath() {
		// The trailing slash lets callers append a file name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/**
	 * 写入整个流（覆盖），并关闭输入流
	 */
	public static boolean inputStream2File(InputStream in, String path) {
		if (in == null) {
			return false;
		}
		try {
			File file = new File(path);
			// A bare file name has no parent, hence the null check; existing folders make mkdirs a
			// no-op.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// An existing file at path is truncated and overwritten.
			copy(in, new FileOutputStream(file));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Covers failures before copy starts, such as the output file failing to open, when
			// the input stream is still open.
			close(in);
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			write(in, out);
		} finally {
			close(in);
			out.close();
		}
	}

	private static void write(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		int length;
		// read returns -1 only at end of stream, so a zero-length read just loops again.
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	// 资源与解压
	public static boolean unzip(String zipPath, String destDir) {
		try {
			// A missing or unreadable archive returns false; the inner unzip closes the stream.
			return unzip(new FileInputStream(zipPath), destDir);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean unzip(InputStream in, String destDir) {
		ZipInputStream zin = new ZipInputStream(in);
		boolean hasEntry = false;
		try {
			ZipEntry entry;
			// The canonical form resolves ".." and symlinks; the trailing separator stops a
			// sibling such as "out2" from matching the prefix "out".
			String destPath = new File(destDir).getCanonicalPath() + File.separator;
			while ((entry = zin.getNextEntry()) != null) {
				hasEntry = true;
				File file = new File(destDir, entry.getName());
				// Entries whose resolved path lands outside destDir, such as "../x", are skipped
				// but still count toward hasEntry.
				if (!(file.getCanonicalPath() + File.separator).startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are created because an archive may list a file without an earlier
				// directory entry for it.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// write stops at the end of the current entry and leaves zin open for the next
					// getNextEntry, which is why copy is not used here.
					write(zin, out);
				} finally {
					out.close();
				}
			}
			// An archive with no entries returns false.
			return hasEntry;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing the ZipInputStream also closes the stream it wraps, including an asset
			// stream.
			close(zin);
		}
	}

	/**
	 * 后台解压assets中的zip到destDir，主线程回调 listener.onTCStatus(是否成功, null)
	 */
	public static void unzipAssertZip2sdcard(final AssetManager assetManager, final String assetName, final String destDir,
			final TCStatusListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A null destDir, or an asset that cannot be opened, reports false to the
					// listener.
					return destDir != null && unzip(assetManager.open(assetName), destDir);
				} catch (IOException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (listener != null) {
					listener.onTCStatus(result, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/**
	 * @return destRoot中以prefix开头的文件名；没有时从assets复制同前缀的默认文件
	 */
	public static String initDefaultList(AssetManager assetManager, String prefix, String destRoot) {
		// list returns null for a missing folder, so that case falls through to the asset search.
		String[] files = destRoot == null ? null : new File(destRoot).list();
		if (files != null) {
			for (String file : files) {
				// The first matching name wins, and File.list gives no particular order.
				if (file.startsWith(prefix)) {
					return file;
				}
			}
		}
		try {
			// Only top-level assets are searched.
			for (String asset : assetManager.list("")) {
				if (asset.startsWith(prefix)) {
					if (destRoot != null) {
						// destRoot is joined to the asset name with no separator, so it must end
						// with one, as getSDPath does. The copy result is not checked, and the
						// asset name is returned either way.
						inputStream2File(assetManager.open(asset), destRoot + asset);
					}
					return asset;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String assetsFile2WebView(String assetPath) {
		return "file:///android_asset/" + assetPath;
	}

	// 字符串
	public static boolean isStringEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	public static boolean isPhoneNumberAvailable(String phone) {
		// matches checks the whole string: 11 digits, the first 1 and the second 3 through 9, so a
		// leading "+86" fails.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/**
	 * 入库与查询共用：null为""，单引号换为全角
	 */
	public static String getString4Save(String str) {
		return str == null ? "" : str.replace("'", "’");
	}

	/**
	 * 没有 http:// 或 https:// 前缀时补上 http://
	 */
	public static String getHttpUrl(String url) {
		if (TextUtils.isEmpty(url) || url.toLowerCase(Locale.US).startsWith("http://") || url.toLowerCase(Locale.US).startsWith("https://")) {
			return url;
		}
		return "http://" + url;
	}

	public static String getFileSize(long size) {
		// Binary units with one decimal: 1023 gives "1023B", 1536 gives "1.5KB", 3221225472 gives
		// "3.0GB".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", size / 1024.0);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.1fMB", size / 1024.0 / 1024);
		}
		return String.format(Locale.US, "%.1fGB", size / 1024.0 / 1024 / 1024);
	}

	/**
	 * 最多两位小数，去掉末尾的0，如 2.5、3
	 */
	public static String getDecimal(float value) {
		// Rounds half up to two places, then strips zeros: 2.50 becomes "2.5" and 3.0 becomes "3";
		// toPlainString prints 100 as "100" rather than "1E+2".
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * 两经纬度之间的距离（米）
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula with a mean earth radius of 6371000 m; one degree of latitude along a
		// meridian comes to about 111195 m.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static String getDistance(double meters) {
		if (meters < 1000) {
			// Below a kilometre the metres are truncated, so 999.9 prints "999米"; from 1000 it
			// prints kilometres with one decimal, so 1234 gives "1.2公里".
			return (int) meters + "米";
		}
		return String.format(Locale.US, "%.1f公里", meters / 1000);
	}

	public static int getSystemTime() {
		// Keeps the low 31 bits of the epoch milliseconds, so the value is never negative but
		// wraps about every 24.8 days; only nearby values compare correctly.
		return (int) (System.currentTimeMillis() & 0x7FFFFFFF);
	}

	public static double log2(double value) {
		// Change of base: 8 gives 3, and 0 gives negative infinity.
		return Math.log(value) / Math.log(2);
	}

	// 视图与图片
	/**
	 * 测量尚未布局的View，之后getMeasuredWidth/Height可用
	 */
	public static void measureView(View view) {
		if (view == null) {
			return;
		}
		// A view not yet added to a parent has no layout params, so full width and wrap-content
		// height are assumed.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With an unspecified parent spec of size 0, a fixed width is measured exactly, while
		// MATCH_PARENT or WRAP_CONTENT leave the width unconstrained.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int heightSpec = params.height > 0 ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
	}

	public static int dp2px(Context context, double dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10.3 dp at density 2.0 is 20.6, which becomes
		// 21.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * @param width 与 height 为0时原尺寸，否则缩放到 width×height
	 */
	public static Bitmap getBitmap(String path, int width, int height) {
		if (!isFileExist(path)) {
			return null;
		}
		try {
			// If either dimension is zero or negative, the image is decoded at full size.
			if (width <= 0 || height <= 0) {
				return BitmapFactory.decodeFile(path);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Subsampling first saves memory; scale then forces the exact width×height, which may
			// change the aspect ratio.
			options.inSampleSize = getSampleSize(path, width, height);
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			return bitmap == null ? null : scale(bitmap, width, height);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static int getSampleSize(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample while the halved image still covers the target in both dimensions:
		// 4000×3000 for 1000×750 tries 2, then 4 (1000×750), stops before 8, and returns 4.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static Bitmap scale(Bitmap bitmap, int width, int height) {
		Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap can return the same object when the size already matches, so the
		// source is recycled only when a new bitmap replaced it.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	public static Bitmap takeViewShot(View view) {
		// A view that has not been laid out has zero size and cannot back a bitmap.
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
			return null;
		}
		try {
			// ARGB_8888 takes 4 bytes per pixel, so a 1080×1920 view needs about 8.3 million
			// bytes.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * bottom按top的宽度缩放后拼接在top下方；bottom为null或内存不足时返回top
	 */
	public static Bitmap add2Bitmap(Bitmap top, Bitmap bottom) {
		if (top == null || bottom == null) {
			return top;
		}
		try {
			// The bottom image keeps its aspect ratio at the top's width: 540×200 under a
			// 1080-wide top becomes 400 high.
			int bottomHeight = bottom.getHeight() * top.getWidth() / bottom.getWidth();
			Bitmap result = Bitmap.createBitmap(top.getWidth(), top.getHeight() + bottomHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(top, 0, 0, null);
			canvas.drawBitmap(bottom, null, new Rect(0, top.getHeight(), top.getWidth(), top.getHeight() + bottomHeight), null);
			// Both inputs are recycled only on success; on out-of-memory, top is returned and
			// neither is recycled.
			top.recycle();
			bottom.recycle();
			return result;
		} catch (OutOfMemoryError e) {
			return top;
		}
	}

	/**
	 * 分享缩略图：缩到约150px，JPEG压缩到32KB以内
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The longer side is scaled to 150 px, and the ratio is capped at 1 so small images are
		// not enlarged: 600×300 becomes 150×75.
		float ratio = Math.min(1f, 150f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
		int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
		Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		// White fill replaces transparency, which JPEG cannot store.
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		do {
			out.reset();
			thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
			quality -= 10;
		} while (out.size() >= 32 * 1024 && quality > 0);
		thumb.recycle();
		return out.toByteArray();
	}

	/**
	 * 上传前原地压缩图片：最长边不超过1280，JPEG质量80
	 */
	public static void compressPic2NetSize(String path) {
		if (!isFileExist(path)) {
			return;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			int max = Math.max(bounds.outWidth, bounds.outHeight);
			// A file that does not decode as an image reports non-positive bounds and is left
			// untouched.
			if (max <= 0) {
				return;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Power-of-two subsampling keeps the decoded longest side at 1280 or above: a 5000 px
			// side gives sample 2 and a 2500 px decode.
			while (max / (options.inSampleSize * 2) >= 1280) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return;
			}
			float ratio = 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (ratio < 1) {
				// 2500×1875 is scaled exactly to 1280×960; a decode already within 1280 keeps its
				// size.
				bitmap = scale(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio));
			}
			// The original file is overwritten as JPEG; every error, including out-of-memory, is
			// only printed.
			OutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			bitmap.recycle();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// 系统
	public static boolean isNetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active; a network that is still
		// connecting counts as unavailable.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isKitkatOrHigher() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * 点亮屏幕并解除锁屏（需要WAKE_LOCK、DISABLE_KEYGUARD权限）
	 */
	@SuppressWarnings("deprecation")
	public static void lightScreenAndUnlock(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TCUtil:light")
				.acquire(10 * 1000);
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardManager.newKeyguardLock("TCUtil").disableKeyguard();
	}
}
