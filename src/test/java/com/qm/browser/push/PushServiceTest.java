package com.qm.browser.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.AppDriver;
import com.qm.browser.statistics.StatisticsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A poll of the stand-in's push_server shows its new push as a notification that opens the
 * push's URL in MainController; a push already shown is not shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private Application app;

	@Before
	public void setUp() {
		app = AppDriver.startServices();
	}

	@After
	public void tearDown() {
		// StatisticsManager is released before the services.
		StatisticsManager.release();
		AppDriver.releaseServices();
	}

	@Test
	public void aPollShowsTheNewPushOnceAndItsIntentOpensTheUrlInMainController() throws Exception {
		// This only asks for the service; the host side below has to build and start it.
		PushService.startNow(app);
		// the host runs the service the app started; it polls on its worker threads
		PushService service = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Up to 200 × 100 ms = 20 s: the sleep lets the worker threads run, and the idle runs what
		// they post to the main looper.
		for (int i = 0; i < 200 && notifications.size() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(1, notifications.size());
		Notification shown = notifications.getNotification(1001);
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("mellario.intent.action.PUSH", open.getAction());
		assertEquals("https://news.sina.cn/", open.getDataString());
		// Resolving the intent shows the manifest routes this action to MainController.
		assertEquals("com.qm.browser.main.MainController",
				app.getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

		// the same push handed on again, as after a new session
		PushMessage again = new PushMessage();
		again.setId("1001");
		again.setUrl("https://news.sina.cn/");
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// A fresh handler on the same service gets the push directly; the same id must not notify
		// again.
		new PushHandler(service).handleMessage(Message.obtain(null, 1, again));
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
