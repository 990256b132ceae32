/*
 * Static front for three analytics libraries: Flurry events and sessions, TalkingData activity
 * resume and pause, and a Google Analytics tracker. The Flurry and TalkingData calls log any
 * exception and swallow it, so a tracking failure does not reach the caller. The Google calls
 * catch nothing. initGoogleAgent must run before any onGoogleAgent call, because the tracker is
 * built on first use from the stored context and resource id.
 */
package com.tc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TCTrackAgent {

	private static final String FLURRY_TAG = "Flurry=====>";
	private static final String TALKING_DATA_TAG = "TalkingData=====>";
	private static Context context;
	private static int resouce_xml_id_global_tracker;
	/**
	 * Volatile so that the double-checked lazy creation in getGoogleAgentTracker hands other
	 * threads a fully configured tracker.
	 */
	private static volatile Tracker tracker;
	private static ReentrantLock reentrantLock = new ReentrantLock();

	public static void onFlurryEvent(String eventId) {
		try {
			Log.i(FLURRY_TAG, eventId);
			FlurryAgent.onEvent(eventId);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEvent", e);
		}
	}

	/**
	 * Wraps a single key/value pair in a map and passes it to the map overload.
	 */
	public static void onFlurryEvent(String eventId, String k, String v) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(k, v);
		onFlurryEvent(eventId, map);
	}

	public static void onFlurryEvent(String eventId, Map<String, String> map) {
		try {
			// A null map throws here, and the catch turns that into a log entry.
			Log.i(FLURRY_TAG, eventId + " , " + map.toString());
			FlurryAgent.onEvent(eventId, map);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEvent", e);
		}
	}

	public static void onFlurryStartSession(Context context, String key) {
		try {
			// Turns off location reporting before every session start.
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(context, key);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onStartSession", e);
		}
	}

	public static void onFlurryEndSession(Context context) {
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEndSession", e);
		}
	}

	public static void onTalkingDataResume(Activity activity) {
		try {
			TCAgent.onResume(activity);
		} catch (Exception e) {
			Log.e(TALKING_DATA_TAG, "onResume", e);
		}
	}

	public static void onTalkingDataPause(Activity activity) {
		try {
			TCAgent.onPause(activity);
		} catch (Exception e) {
			Log.e(TALKING_DATA_TAG, "onPause", e);
		}
	}

	/**
	 * Only stores its arguments. The tracker is built on first use, so calling this again after a
	 * tracker exists changes nothing.
	 */
	public static void initGoogleAgent(Context context, int resouce_xml_id_global_tracker) {
		if (null == context) {
			throw new RuntimeException("ApplicationContext CAN NOT be NULL");
		}
		TCTrackAgent.context = context;
		TCTrackAgent.resouce_xml_id_global_tracker = resouce_xml_id_global_tracker;
	}

	private static Tracker getGoogleAgentTracker() {
		// The fast path skips the lock once the tracker exists. The second check under the lock
		// keeps two threads from both creating one.
		if (null == tracker) {
			reentrantLock.lock();
			try {
				if (null == tracker) {
					Tracker newTracker = GoogleAnalytics.getInstance(context).newTracker(resouce_xml_id_global_tracker);
					newTracker.enableAdvertisingIdCollection(true);
					// Published only after it is configured, so a reader of the volatile field
					// never sees a tracker without advertising-id collection.
					tracker = newTracker;
				}
			} finally {
				reentrantLock.unlock();
			}
		}
		return tracker;
	}

	public static void onGoogleAgentScreen(String name) {
		// The screen name is set on the shared tracker, so it also applies to later hits until it
		// is changed.
		getGoogleAgentTracker().setScreenName(name);
		getGoogleAgentTracker().send(new HitBuilders.AppViewBuilder().build());
	}

	public static void onGoogleAgentEvent(String category, String action) {
		getGoogleAgentTracker()
				.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

	public static void onGoogleAgentEvent(String category, String action, String label) {
		getGoogleAgentTracker()
				.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}
}
