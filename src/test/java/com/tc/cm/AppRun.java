package com.tc.cm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.tc.cm.activity.CMNewWelcomeActivity;
import com.tc.cm.fragment.CMMainFragment;

import stubserver.StubServer;

/** Plays the host for the start run and the tests: starts the app as Android would and follows the screens it opens. */
public final class AppRun {
	private AppRun() {
	}

	private static Application prepared;

	/**
	 * The host's part: the server replacement, mounted storage, and the app's services bound on request. Once per test (a new
	 * application), what a new process and device would not keep starts over: the app's statics and user database (its path is
	 * fixed by the first test in this JVM), and the location fix.
	 */
	public static Application prepare() {
		try {
			StubServer.start(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		if (app != prepared) {
			prepared = app;
			ReflectionHelpers.setField(CMData.getInstance(), "metro", null);
			CMOperationsNotice.getInstance().release();
			CMMainFragment.needReLoad = false;
			SQLiteDatabase.deleteDatabase(new File(CMData.CM_USER_DB_ROOT));
			for (String k : new String[] { "latitude", "longitude", "city", "address" }) {
				System.clearProperty("baidu.location." + k);
			}
		}
		for (Class<? extends Service> c : new Class[] { CMService.class, CMDownloadService.class }) {
			Intent intent = new Intent(app, c);
			Service service = Robolectric.buildService(c, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
		}
		return app;
	}

	/** Launches the LAUNCHER activity and follows every activity the app starts until none is left to start. */
	public static Activity start() {
		Application app = prepare();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, info.activityInfo.name);
		return follow(open(launch), 5000);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			System.out.println("screen: " + c.getSimpleName());
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the app run for ms (its clock and its worker threads), opening each activity it starts; returns the last one. */
	public static Activity follow(Activity current, long ms) {
		for (long t = 0; t < ms; t += 50) {
			run(50);
			Intent next = started();
			if (next != null && next.getComponent() != null) {
				current = open(next);
				t = 0;
				if (current instanceof CMNewWelcomeActivity) {
					link(current, "app://removeIntro/shareStatus/0"); // the first-run intro's page: enter without sharing
				}
			}
		}
		return current;
	}

	/** The next activity the app asked the host to start, or null. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Plays the page of the screen's WebView navigating to url, through the screen's own WebViewClient (WebViews load nothing here). */
	public static boolean link(Activity activity, String url) {
		WebView web = activity.findViewById(R.id.tc_webview);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Advances the main looper's clock by ms while giving worker threads real time. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until the condition holds, for at most realMs of real time. */
	public static boolean until(BooleanSupplier condition, long realMs) {
		long end = System.currentTimeMillis() + realMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(50);
		}
		return true;
	}

	/** The user's way to a server city from the main screen: select city, its row's button (download, then open); returns the main screen, reloaded with it current. */
	public static Activity downloadCity(Activity main, int id) {
		ActivityController<?> host = ReflectionHelpers.getField(shadowOf(main), "controller");
		main.findViewById(R.id.mainmap_fragment_menu_selectcity).performClick();
		host.pause().stop();
		Activity list = follow(main, 500);
		View button = cityButton(list, id);
		CMDownloadData city = (CMDownloadData) button.getTag();
		button.performClick();
		if (!until(() -> city.isDownloaded() && city.isPaused(), 60000)) {
			throw new IllegalStateException("city " + id + " not downloaded");
		}
		button.performClick();
		until(list::isFinishing, 10000);
		host.restart().resume();
		return follow(main, 1000);
	}

	/** The download screen's row button (its tag the CMDownloadData) of a city, switching tabs until the list shows it; null if it never does. */
	static TextView cityButton(Activity list, int id) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			for (int tab : new int[] { R.id.download_title_mainland, R.id.download_title_oversea }) {
				list.findViewById(tab).performClick();
				run(600);
				ListView rows = list.findViewById(R.id.tc_simple_listview);
				for (int i = 0; i < rows.getChildCount(); i++) {
					TextView button = rows.getChildAt(i).findViewById(R.id.cm_download_right_text);
					if (((CMDownloadData) button.getTag()).id == id) {
						return button;
					}
				}
			}
		}
		return null;
	}

	/** Draws the activity's window into target/<name>.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("user.dir"), "target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
		return file;
	}
}
