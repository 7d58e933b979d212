package com.qm.browser.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qm.browser.AppDriver;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.MainController;
import com.qm.browser.stub.PushServerHandler;
import com.qm.browser.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The poll the app starts brings the stand-in's new push as a notification; tapping it
 * opens the push's URL in the running MainController; the poll its alarm starts later shows the
 * same push no more, though the server hands it out again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// the host runs the poll the app started (at start, or by its alarm)
	private void runService() {
		// Builds the service from the next started-service intent, so the app must have started
		// one; start id 1.
		Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void aPushIsShownOnceAndOpensItsUrl() throws Exception {
		MainController main = AppDriver.startMain(null);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		runService();
		// (the quiet update has a notification of its own)
		for (int i = 0; i < 120 && notifications.getNotification(1001) == null; i++) {
			// Waits up to 120 × 250 ms = 30 s for notification 1001.
			AppDriver.idle(250);
		}
		Notification shown = notifications.getNotification(1001);

		shown.contentIntent.send();
		Intent open;
		// Skips activities started earlier until the push intent comes.
		do {
			open = shadowOf(main).getNextStartedActivity();
		} while (!"mellario.intent.action.PUSH".equals(open.getAction()));
		// The intent is delivered by hand to the running instance, as it would be to an activity
		// already on top.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
		AppDriver.idle(500);
		assertEquals("https://news.sina.cn/", shadowOf(AppDriver.tabWebView(main.getWindow().getDecorView())).getLastLoadedUrl());

		// the next poll, when the alarm goes off
		manager.cancelAll();
		// The server hands the same push out again.
		StandInServer.handler(PushServerHandler.class).redeliver();
		// Read before the poll, so a newer time shows the poll has run.
		long notified = ConfigManager.getLong("last_notification_time", 0);
		// a poll waits six seconds (the clock's) after the last notification
		Thread.sleep(6000);
		// Firing the alarm's PendingIntent starts the service, which runService then runs.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		runService();
		for (int i = 0; i < 120 && ConfigManager.getLong("last_notification_time", 0) == notified; i++) {
			AppDriver.idle(250);
		}
		// Extra idle, so a notification posted late would still be there for the assertNull.
		AppDriver.idle(1000);
		assertTrue(ConfigManager.getLong("last_notification_time", 0) > notified);
		assertNull(notifications.getNotification(1001));
	}
}
