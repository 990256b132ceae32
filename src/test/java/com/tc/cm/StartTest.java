/*
 * Starts the app under Robolectric and checks that it lands on the main map screen with metro 2 as
 * the current metro, which the test's name calls Beijing, then saves a screenshot named start.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tc.cm.activity.CMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start run: the README's start command runs this class alone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startReachesTheMainMapWithBeijing() throws Exception {
		Activity main = AppRun.start();
		assertTrue(main instanceof CMMainActivity);
		assertEquals(2, CMData.getInstance().getCurrentMetroId());
		AppRun.screenshot(main, "start");
	}
}
