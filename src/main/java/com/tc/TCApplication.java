/*
 * Abstract Application base that fills shared static fields at startup: screen size, package
 * version, description and label, a device ID, a tablet flag, a user agent string, and external
 * file and cache roots. A mount/unmount receiver re-runs checkStorage, which shows toasts and can
 * send the registered main activity home when storage disappears. It also offers a lazily built
 * bitmap LRU cache, notification helpers that cancel themselves after two seconds, a token kept in
 * SharedPreferences, and share helpers created once through abstract factory methods. The statics
 * are set in onCreate, so other code should read them only after the application has been created.
 */
package com.tc;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.tc.net.TCCache;
import com.tc.net.TCNetUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 暴露启动器底层
 */
@SuppressLint("NewApi")
public abstract class TCApplication extends Application{
	/**
	 * 实现强大多核机能定制Executor
	 */
	public static final Executor TC_ASYNCTASK_THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*7);
	
	/**
	 * 屏幕宽度
	 */
	public static int screenWidth;
	/**
	 * 屏幕高度
	 */
	public static int screenHeight;
	/**
	 * 状态栏高度
	 */
	public static int statusBarHeight;
	/**
	 * 程序代号
	 */
	public static String appCode;
	/**
	 * 程序名称
	 */
	public static String appName;
	/**
	 * 版本数值
	 */
	public static int appVersionCode;
	/**
	 * 程序版本名
	 */
	public static String appVersionName;
	/**
	 * 设备唯一ID
	 */
	public static String uuid;
	/**
	 * 是否是平板
	 */
	public static boolean isPad;
	/**
	 * SD挂载路径
	 */
	public static String appFileRoot;
	/**
	 * 缓存挂载路径
	 */
	public static String appCacheRoot;
	/**
	 * Seven positional slots: app code, version name, manufacturer, model, Android release, "test"
	 * or "production" from isEditorVersion(), and the hash from getTCId().
	 */
	private static final String USER_AGENT_FORMAT = "%1$s/%2$s (%3$s %4$s; Android %5$s; class/%6$s; TouchChina/%7$s)";
	/**
	 * 标准UA参数
	 */
	public static String userAgent;
	/**
	 * Digit table handed to TCNetUtil.toMd5 in every getTCId round; changing it changes every ID
	 * that is produced.
	 */
	private static final char[] HEX_DIGITS4USER_AGENT = new char[] {'1','F','A','C','5','6','3','B','E','4','9','2','8','D','0','7'};
	
	/**
	 * Created lazily by their getters, and tcCache is also started on first use.
	 */
	private TCQQ tcQQ;
	private TCCache tcCache;
	private TCWeiXin tcWeiXin;
	private TCSinaWeibo tcSinaWeibo;
	private TCTencentWeibo tcTencentWeibo;
	private String flurryId;

	private NotificationManager notificationManager;
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Set through setMainActivity; checkStorage calls back2Home on it when the file root becomes
	 * null.
	 */
	private TCActivity mainActivity;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        final Thread.UncaughtExceptionHandler sysDefaultUEH = Thread
                .getDefaultUncaughtExceptionHandler();
        // Logs the crash first, then passes it to the previous default handler, so the platform's
        // normal crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {   
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("CMApplication", "Uncaught exception is: ", e);

                sysDefaultUEH.uncaughtException(thread, e);
            }
        }); 
        
		//1、获取程序版本信息
		initAppInfo();
		//2、初始化通知的
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//3、广播，记录SD卡挂载或者弹出
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: data URI, and a filter without this scheme would
		// not match them.
		intentFilter.addDataScheme("file");
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Passes true so that a change of path triggers a toast.
				checkStorage(true);
			}
		};
		registerReceiver(broadcastReceiver, intentFilter);
		
		//4、检查sd卡root路径
		//同时初始化 HttpCache路径
		appFileRoot="";appCacheRoot="";
		checkStorage(true);
		
		// Null when no external cache directory is available, in which case the HTTP cache root is
		// not set.
		if(appCacheRoot!=null){
			TCHttpCache.sharedCache().setCacheRoot(appCacheRoot);
		}
	}

	//检查并获取程序版本信息
	private void initAppInfo() {
		//1、获取屏幕参数
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Read once at startup and not updated afterwards.
		screenWidth=displayMetrics.widthPixels;screenHeight=displayMetrics.heightPixels;
		//获取状态栏高度
		getStatusBarHeight();
		
		//2、版本信息
		PackageManager packageManager = getPackageManager();
		try {
			//this.getPackageName() 得到包名
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(),0);
			// If the lookup fails, these keep their defaults of 0 and null.
			appVersionCode=packageInfo.versionCode;//程序版本号
			appVersionName=packageInfo.versionName;//程序版本名
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ApplicationInfo applicationInfo = getApplicationInfo();
		//3、程序描述、程序标签信息
		appCode = applicationInfo.loadDescription(packageManager).toString();
		appName = applicationInfo.loadLabel(packageManager).toString();
		
		//4、获取唯一终端id
		getUUID();
		
		//5、判断是否是平板
		isPad= (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) 
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		//6、设置专属UA
		userAgent=String.format(
				USER_AGENT_FORMAT, appCode,appVersionName,
				Build.MANUFACTURER,Build.MODEL, Build.VERSION.RELEASE,
				isEditorVersion()?"test":"production",
				getTCId());
	}
	
	//获取状态栏高度
	private void getStatusBarHeight(){
		try {
			Object obj;
			// Reads the hidden resource id by reflection. Any failure is caught, and
			// statusBarHeight stays 0.
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			obj=dimenClass.newInstance();
			Field field=dimenClass.getField("status_bar_height");
			int id=Integer.parseInt(field.get(obj).toString());
			statusBarHeight=getResources().getDimensionPixelSize(id);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	//获取唯一ID  这个唯一id用于平台开发的时候声明设备唯一id
	//优先使用android_id，无效时退回设备id，再退回随机UUID
	private void getUUID(){
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		try {
			// Uses android_id unless it equals the single fixed value checked here. A null
			// android_id also passes this test, which leaves uuid null.
			if("9774d56d682e549c".equals(android_id)==false){
				uuid=android_id;
			}
			else{
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// getDeviceId() can throw a SecurityException without the phone-state permission;
				// the catch below then falls back to a random UUID. A random UUID is new on each
				// launch.
				String tmDevice = tm.getDeviceId();
				if(tmDevice!=null){
					uuid=tmDevice;
				}
				else{
					uuid = UUID.randomUUID().toString(); 
				}
			}
		} catch (Exception e) {
			uuid = UUID.randomUUID().toString(); 
		}
	}
	
	//获取用户ID
	private String getTCId() {
		String preValue = "";
		// Twenty chained rounds. Each round hashes upper-cased appCode + previous result + uuid,
		// starting with an empty previous result, and the last round's result is returned. The
		// value is the same whenever appCode and uuid are the same.
		for (int i = 0; i < 20; i++) {
			String valueText = appCode + preValue + uuid;
			preValue = TCNetUtil.toMd5(valueText.toUpperCase().getBytes(), HEX_DIGITS4USER_AGENT);
		}
		return preValue;
	}
	
	//检查SD是否挂载  以及 屏幕提示
	//boolean isMount 为true时路径变化即提示，为false时仅在不可用时提示
	private void checkStorage(boolean isMount){
		//获取当前是否挂载成功
		String cacheRoot = getAppFileRoot();
		
		if(isMount){
			// Null-safe comparison of the old and new roots. For example, on the first run with
			// "/x/" the old value is "", so there is no toast. A later unmount gives null and a
			// "removed" toast, and a remount gives "/x/" back and a "mounted" toast.
			if(appFileRoot==null?cacheRoot!=null:!appFileRoot.equals(cacheRoot)){
				//非首次检查或SD卡不可用时提示
				if(("".equals(appFileRoot)==false)||cacheRoot==null){
					showSDCardTip(cacheRoot!=null);
				}
				appFileRoot=cacheRoot;
			}
		}
		else{
			// Reference comparison, so in practice the root is reassigned on most calls. The toast
			// below appears on every non-mount check while storage is missing.
			if(appFileRoot!=cacheRoot){
				appFileRoot=cacheRoot;
			}
			//当且仅当当前映射有问题的时候才会提示
			if(appFileRoot==null){
				showSDCardTip(false);
			}
		}
		
		//HttpCache初始化
		cacheRoot = getAppCacheRoot();
		if(appCacheRoot!=cacheRoot){
			appCacheRoot=cacheRoot;
		}
		
		// Does nothing while no main activity has been registered.
		if(appFileRoot==null&&mainActivity!=null){
			mainActivity.back2Home();
		}
	}
	
	//获取SD卡根目录
	private String getAppFileRoot(){
		File appRoot = getExternalFilesDir(null);
		if(appRoot!=null){
			// The trailing slash lets callers append file names directly, as getAppCachePicByTime
			// does.
			return appRoot.getAbsolutePath()+"/";
		}
		else {
			return null;
		}
	}
	
	//获取缓存内存根目录
	private String getAppCacheRoot(){
		File file = getExternalCacheDir();
		if(file!=null){
			return file.getAbsolutePath()+"/";	
		}
		else{
			return null;
		}
	}
	
	//SD卡状态变化提示
	private void showSDCardTip(boolean up){
		//当SD卡有更改 屏幕提示信息
		String tipMsg = up ?	//如果SD有挂载了 提示这样
				String.format("SD卡已挂载！\n又可以愉快得使用 %1$s 了呢！", appName)
				: String.format("SD卡已弹出！\n继续使用 %1$s 会导致异常、崩溃\n请保证SD卡正确挂载再继续使用\n阿里嘎多", appName);
		Toast toast = Toast.makeText(this, tipMsg, Toast.LENGTH_LONG);
		try {
			Field field;
			// Reaches into Toast's private view to center the text and add line spacing. If the
			// field is absent, the exception is caught and the toast is shown unstyled.
			field = toast.getClass().getDeclaredField("mNextView");
			field.setAccessible(true);
			LinearLayout ll = (LinearLayout) field.get(toast);
			TextView tv = (TextView) ll.getChildAt(0);
			tv.setGravity(Gravity.CENTER);
			tv.setLineSpacing(0, 1.2f);
			field.setAccessible(false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		toast.show();
	}
	
	/**
	 * 主Activity加入Application便于获取各种globle参数
	 * @param mainActivity 主Activity
	 */
	public void setMainActivity(TCActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	/**
	 * 检查当前SD卡状态
	 * @return true 当前程序可用 false 当前程序不可用
	 */
	public boolean isStorageAvailable() {
		checkStorage(false);
		return appFileRoot!=null;
	}
	
	/**
	 * 按下桌面Icon自动跳转Activity
	 * @param cls 目标Activity
	 */
	public void pressIcon(Class<?> cls){
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setClass(this, cls);
        startActivity(mainIntent);
	}
	
	/**
	 * Application 创建Bitmap缓冲系统
	 */
	private LruCache<String, Bitmap> lruCache;
	private class BitmapLruCache extends LruCache<String, Bitmap>{
		public BitmapLruCache(int maxSize) {
			super(maxSize);
		}
		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			// Recycles any bitmap that leaves the cache, whether evicted, removed or replaced by a
			// different one. Callers must therefore stop using a bitmap once it may have left the
			// cache.
			if(oldValue!=null&&oldValue!=newValue){
				oldValue.recycle();	
			}
			super.entryRemoved(evicted, key, oldValue, newValue);
		}
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Size in bytes. For example, a 100×100 ARGB_8888 bitmap has 400 row bytes × 100 rows
			// = 40000.
			return value.getRowBytes()*value.getHeight();
		}
	}
	
	/**
	 * 从globle获取自定义缓存机制的bitmap
	 * @param key  TCURLUtil -> mergePicUrl -> requestID 或者 自定义前缀 
	 * @return null 或者命中的id
	 */
	public Bitmap getTCBitmap(String key) {
		if(lruCache==null){
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			// The cache may take a quarter of the heap limit, so a 64 MB limit allows 16 MB of
			// bitmaps.
			int maxSize = maxMemory/4;
			lruCache=new BitmapLruCache(maxSize);
		}
		Bitmap bitmap = lruCache.get(key);
		// Drops entries that were recycled elsewhere, so callers receive either null or a usable
		// bitmap.
		if(bitmap!=null&&bitmap.isRecycled()){
			lruCache.remove(key);
			bitmap=null;
		}
		return bitmap;
	}

	/**
	 * 向globle存入自定义缓存机制的bitmap
	 * @param key  同getTCBitmap
	 * @param bitmap
	 */
	public void putTCBitmap(String key,Bitmap bitmap) {
		if(lruCache==null){
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			int maxSize = maxMemory/4;
			lruCache=new BitmapLruCache(maxSize);
		}
		lruCache.put(key, bitmap);
	}
	
	/**
	 * 清空Bitmap缓存并触发回收
	 */
	public void releaseTCBitmap(){
		if(lruCache!=null){
			lruCache.evictAll();
		}
		// Asks for collection after evicting, which has already recycled every cached bitmap.
		System.gc();
		System.runFinalization();
	}
	
	/**
	 * create picture such as takePhotoFilePath
	 * @return Cache Dir + current timemillis + ".png"
	 */
	public String getAppCachePicByTime() {
		String cache=getAppCacheRoot();
		if(cache==null){
			return null;
		}
		// For example, cache root "/c/" gives "/c/1700000000000.png". The result is null when no
		// external cache directory exists.
		return cache + System.currentTimeMillis() + ".png";
	}
	
	/**
	 * 手动调用百度地图sdk加载so库注册相关参数
	 */
	public void initBMap(){
		SDKInitializer.initialize(this);
	}
	
	/**
	 * 手动开启缓冲线程
	 * @return TCCache
	 */
	public TCCache getTCCache(){
		if(tcCache==null){
			tcCache=new TCCache(this);
			// Started only on first creation; later calls return the same running instance.
			tcCache.start();
		}
		return tcCache;
	}
	
	/**
	 * 保存Token
	 * @param token
	 */
	public void setTCToken(String token) {
		 // The preferences file and the key share the same name. commit() writes synchronously.
		 SharedPreferences sharedPreferences = getSharedPreferences(TCApplication.TC_OAUTH_TOKEN, MODE_PRIVATE);
		 SharedPreferences.Editor editor = sharedPreferences.edit();
		 editor.putString(TCApplication.TC_OAUTH_TOKEN, token);
		 editor.commit();
	}
	
	/**
	 * 获取Token
	 * @return token string
	 */
	public String getTCToken() {
		SharedPreferences sharedPreferences = getSharedPreferences(TCApplication.TC_OAUTH_TOKEN, MODE_PRIVATE);
		// Null until setTCToken has stored a value.
		return sharedPreferences.getString(TCApplication.TC_OAUTH_TOKEN, null);
	}
	
	/**
	 * Token
	 */
	public static final String TC_OAUTH_TOKEN="TC_OAUTH_TOKEN";
	
	/**
	 * 前往应用商店
	 */
	public void gotoAPPStore(){
		String goMarket = "market://details?id="+ getPackageName();
		Intent goMarketIntent = new Intent(android.content.Intent.ACTION_VIEW);
		goMarketIntent.setData(Uri.parse(goMarket));
		// Required because the activity is started from the Application context rather than from
		// an Activity.
		goMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
		startActivity(goMarketIntent);
	}
	
	/**
	 * 显示短暂通知，2秒后自动取消
	 * @param iconResId 通知图标
	 * @param msg
	 */
	public void showANotification(int iconResId,String msg){
		//创建notification
		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		builder.setSmallIcon(iconResId);
		builder.setContentTitle(msg);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
		Notification notification = builder.build();
		
		// Assigning the field replaces any flags the builder set, and the user cannot swipe the
		// notification away.
		notification.flags = Notification.FLAG_NO_CLEAR;
		final int notificationId = showNotification(notification);
		
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread. The cancel runs 2000 ms later.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				notificationManager.cancel(notificationId);
			}
		};
		handler.sendEmptyMessageDelayed(0, 2000);
	}
	
	/**
	 * 用户自定义通知显示
	 * @param id 自定义id
	 * @param notification 自定义通知
	 */
	public void showNotification(int id,Notification notification){
		notificationManager.notify(id, notification);
	}
	
	/**
	 * 当前通知交给系统托管
	 * 托管产生id
	 * @param notification 自定义通知
	 * @return 通知管理器分配id
	 */
	public int showNotification(Notification notification){
		// The id comes from TCUtil.getSystemTime(); two calls that return the same value show one
		// notification, because the later one replaces the earlier.
		int notificationId = TCUtil.getSystemTime();
		notificationManager.notify(notificationId, notification);
		return notificationId;
	}
	
	/**
	 * 显示短暂Notification
	 * @param iconResId 同showANotification
	 * @param stringId
	 */
	public void showANotification(int iconResId,int stringId){
		showANotification(iconResId, getString(stringId));
	}
	
	//发送结束后相关提示
	/**
	 * 显示发送随言
	 */
	public void showSendingNotification(){
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_send_ing);
	}
	/**
	 * 显示发送成功
	 */
	public void showSendSuccessNotification(){
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_send_success);
	}
	/**
	 * 显示发送失败
	 * @param needSavePreference 是否需要保留草稿
	 */
	public void showSendFailedNotification(boolean needSavePreference){
		showANotification(R.drawable.tc_notification_failed,
				needSavePreference ? R.string.tc_notification_send_failed_and_save : R.string.tc_notification_send_failed);
	}
	
	/**
	 * 显示正在解压主包资源
	 */
	public void showUnzippingNotification(){
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_unzip_ing);
	}
	/**
	 * 显示解压主资源成功
	 */
	public void showUnzipSuccessNotification(){
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_unzip_success);
		
	}
	/**
	 * 显示解压主资源失败
	 */
	public void showUnzipFailedNotification(){
		showANotification(R.drawable.tc_notification_failed, R.string.tc_notification_unzip_failed);
	}
	/**
	 * 显示回复中
	 */
	public void showRepostingNotification(){
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_repost_ing);
	}
	/**
	 * 显示回复成功
	 */
	public void showRepostSuccessNotification(){
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_repost_success);
		
	}
	/**
	 * 显示回复失败
	 */
	public void showRepostFailedNotification(){
		showANotification(R.drawable.tc_notification_failed, R.string.tc_notification_repost_failed);
	}
	
	//第三方平台相关
	/**
	 * 获取微信
	 * @return 子类实现具体实例，进行微信第三方分享动作
	 * @see com.tc.sns.TCWeiXin
	 */
	public TCWeiXin getTCWeiXin(){
		// Created once through the subclass factory; a null result means the factory is called
		// again on the next request. The three getters below follow the same pattern.
		if(tcWeiXin==null){
			tcWeiXin=createTCWeiXin();
		}
		return tcWeiXin;
	}
	
	/**
	 * 获取新浪微博_V2
	 * @return 子类实现具体实例，进行新微博客户端第三方分享动作
	 * @see com.tc.sns.TCSinaWeibo
	 */
	public TCSinaWeibo getTCSinaWeibo(){
		if(tcSinaWeibo==null){
			tcSinaWeibo=createTCSinaWeibo();
		}
		return tcSinaWeibo;
	}
	
	/**
	 * 获取腾讯QQ
	 * @return  子类实现具体实例，进行QQ第三方分享动作
	 * @see com.tc.sns.TCQQ
	 */
	public TCQQ getTCQQ(){
		if(tcQQ==null){
			tcQQ=createTCQQ();
		}
		return tcQQ;
	}
	
	/**
	 * 获取腾讯微博
	 * @return 子类实现具体实例，进行新腾讯微博客户端第三方分享动作
	 * @see com.tc.sns.TCTencentWeibo
	 */
	public TCTencentWeibo getTCTencentWeibo(){
		if(tcTencentWeibo==null){
			tcTencentWeibo=createTCTencentWeibo();
		}
		return tcTencentWeibo;
	}
	
	/**
	 * 获取FlurryId
	 * @return 子类实现具体实例
	 */
	public String getFlurryId(){
		// Cached after the first non-null value returned by the subclass.
		if(flurryId==null){
			flurryId=createFlurryId();
		}
		return flurryId;
	}
	
	/**
	 * 供子类实现
	 * @return this project current Flurry id
	 */
	protected abstract String createFlurryId();

	/**
	 * 供子类实现
	 * @return this application current Android version is a editor version ?
	 */
	public abstract boolean isEditorVersion();
	
	/**
	 * 供子类实现
	 * public static final AppSecret
	 * @return TCQQ
	 */
	protected abstract TCQQ createTCQQ();

	/**
	 * 供子类实现
	 * public static final AppSecret
	 * @return TCSinaWeibo
	 */
	protected abstract TCSinaWeibo createTCSinaWeibo();
	
	/**
	 * 供子类实现
	 * public static final AppSecret
	 * @return TCTencentWeibo
	 */
	protected abstract TCTencentWeibo createTCTencentWeibo();
	
	/**
	 * 供子类实现
	 * public static final AppSecret
	 * @return TCWeiXin
	 */
	protected abstract TCWeiXin createTCWeiXin();
}
