/*
 * Robolectric tests of SplashActivity's update check against the UpdateServer stub, which answers
 * with the given version and update flag, the MARKET address and a fixed message. The cases cover:
 * no dialog; a forced update whose Cancel button is hidden; an optional update shown once per day,
 * tracked by update_date in the "pref" preferences; and a malformed version or an absent server.
 * Where no update is offered, MainActivity is expected only after one second of main-looper time.
 */
package kr.co.obvidex.afterschool;

import static android.os.Looper.getMainLooper;
import static kr.co.obvidex.afterschool.StartApp.launchSplash;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	static final String MARKET = "market://details?id=kr.co.obvidex.afterschool";

	HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Must run before launchSplash, and only once per test, because UpdateServer binds the fixed
	 * port 80.
	 */
	void serve(String version, String updateYN) throws Exception {
		server = UpdateServer.start(version, updateYN, MARKET, "새 버전");
	}

	/**
	 * Checks that nothing has started yet, then advances the looper by one second and expects
	 * MainActivity to start and the splash to be finishing.
	 */
	static void assertMainAfterOneSecond(SplashActivity splash) {
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/**
	 * After OK, idling two seconds must yield exactly one started activity, the market view
	 * intent, so no delayed MainActivity may follow.
	 */
	static void assertOkOpensMarketOnly(SplashActivity splash, AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent market = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MARKET, market.getDataString());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void sameVersionOpensMainAfterOneSecond() throws Exception {
		serve("1.0.0", "Y");
		SplashActivity splash = launchSplash();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertMainAfterOneSecond(splash);
	}

	@Test
	public void forcedUpdateOnlyOpensMarket() throws Exception {
		serve("9.9", "Y");
		SplashActivity splash = launchSplash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("업데이트", shadowOf(dialog).getTitle());
		assertEquals("새 버전", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertOkOpensMarketOnly(splash, dialog);
	}

	@Test
	public void optionalUpdateShowsOncePerDay() throws Exception {
		serve("9.9", "N");
		SplashActivity splash = launchSplash();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertMainAfterOneSecond(splash);

		// On a relaunch the same day, getLatestAlertDialog still returns the earlier dismissed
		// dialog, so the check is that it is not showing rather than that it is null.
		splash = launchSplash();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertMainAfterOneSecond(splash);

		// Storing an older update_date makes the next launch count as a new day, so the optional
		// dialog appears again.
		splash.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("update_date", "20000101").commit();
		splash = launchSplash();
		assertOkOpensMarketOnly(splash, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void badAnswerOrNoServerOpensMainAfterOneSecond() throws Exception {
		serve("1.x", "Y");
		assertMainAfterOneSecond(launchSplash());
		// Stopping the server here makes the second launch meet a closed port; the null check
		// below covers both launches.
		server.stop(0);
		assertMainAfterOneSecond(launchSplash());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
