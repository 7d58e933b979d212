/*
 * Static helpers that PushService and PushHandler share. They cover one-shot AlarmManager
 * scheduling, push settings kept in the default SharedPreferences, the decision whether auto push
 * may run, a network check, saving records, and posting notifications. A process-wide shownCount
 * limits how many cancelable notifications pile up. showNotification raises it, and a dismissed
 * notification's delete intent reaches PushService, which lowers it. Once the limit is reached,
 * the next notification first clears all others. All setters write with commit, so a value is
 * stored before the setter returns.
 */
package com.qm.browser.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.statistics.StatisticsManager;

import java.util.Calendar;
import java.util.Random;

public class PushManager {

	/**
	 * Stays in 0..3: incrementShownCount stops at 3 and decrementShownCount stops at 0.
	 */
	private static volatile int shownCount = 0;
	/**
	 * Sent as the "cancelIntentId" extra. PushService treats any value other than -1 as a
	 * dismissal rather than a fetch request.
	 */
	public static int cancelIntentId = 1;

	public static void incrementShownCount() {
		if (shownCount <= 2) {
			shownCount = shownCount + 1;
		}
	}

	public static void cancelAlarm(Context context, PendingIntent pi) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * Cancels any alarm already set for pi, then sets a single RTC_WAKEUP alarm at now plus time
	 * milliseconds. For example, 3,600,000 fires one hour later, waking the device if needed.
	 */
	public static void setAlarm(Context context, PendingIntent pi, int time) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		am.cancel(pi);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MILLISECOND, time);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
	}

	/**
	 * 重置已显示的通知数为0
	 */
	public static void resetShownCount() {
		shownCount = 0;
	}

	public static long getAlarmInterval(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is 60 * 60 * 1000 = 3,600,000 ms, one hour.
		return sp.getLong("alarm_interval", 60 * 60 * 1000);
	}

	public static Long getFirstPushTime(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong("first_push_time", 0);
	}

	public static Long getLastPushTime(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong("last_push_time", 0);
	}

	/**
	 * Type 1 means notifications may pile up and be dismissed one by one. Any other value keeps
	 * only the newest.
	 */
	public static int getNotificationType(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt("notification_type", 0);
	}

	public static long getPushEnableInterval(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
		return sp.getLong("push_enable_interval", 24 * 60 * 60 * 1000);
	}

	/**
	 * The starting value is config feature 32; app info is loaded first if no browser id is set. A
	 * stored auto_post value then overrides it. If the result is still false, pushing is allowed
	 * anyway once push_enable_interval has passed since last_push_time.
	 */
	public static boolean isAutoPushEnabled(Context context) {
		long pushEnableInterval = getPushEnableInterval(context);

		boolean result = false;
		try {
			if (ConfigManager.getBrowserId() == null) {
				ConfigManager.loadAppInfo();
			}
			result = ConfigManager.isFeatureEnabled(32);
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			result = sp.getBoolean("auto_post", result);

			if (!result) {
				long now = System.currentTimeMillis();
				long lastPush = getLastPushTime(context);

				// With no last push time, now is stored, but the elapsed time below still uses 0.
				// |0 - now| is far above one day, so the first call returns true.
				if (lastPush == 0) {
					setLastPushTime(context, now);
				}

				// The absolute value means a stored time in the future also counts as elapsed.
				long elapsedTime = Math.abs(lastPush - now);

				if (elapsedTime >= pushEnableInterval) {
					result = true;
				}
			}
		} catch (Exception e) {
			// Any exception returns whatever result held at that point.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns false when there is no active network or the lookup throws.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm;
		try {
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null) {
				return cm.getActiveNetworkInfo().isAvailable();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void decrementShownCount() {
		if (shownCount > 0) {
			shownCount = shownCount - 1;
		}
	}

	public static void setAlarmInterval(Context context, long time) {
		if (context == null) {
			return;
		}

		// Zero or negative values are ignored, so the previous interval is kept.
		if (time > 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putLong("alarm_interval", time).commit();
		}
	}

	/**
	 * Only 1 disables auto push; 0 and every other value enable it. For example, 2 stores true.
	 */
	public static void setAutoPost(Context context, int autoPush) {
		boolean enable = true;

		if (autoPush == 0) {
			enable = true;
		}

		if (autoPush == 1) {
			enable = false;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("auto_post", enable).commit();
	}

	public static void setFirstPushTime(Context context, long time) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong("first_push_time", time).commit();
	}

	/**
	 * 保存推送记录
	 * 
	 * @param context
	 * @param message
	 */
	public static void savePushRecord(Context context, PushMessage message) {
		PushRecordDao.getInstance(context).insertRecord(message.getId(), message.getPushType(), message.getTitle(), message.getContent(), message.getUrl());
		// 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, so records older than two days are removed
		// after each insert.
		PushRecordDao.getInstance(context).deleteOldRecords(2 * 24 * 60 * 60 * 1000);
	}

	public static void setLastPushTime(Context context, long time) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong("last_push_time", time).commit();
	}

	public static void setNotificationType(Context context, int notificationType) {
		if (context == null) {
			return;
		}

		if (notificationType >= 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putInt("notification_type", notificationType).commit();
		}
	}

	public static void setPushEnableInterval(Context context, long time) {
		if (context == null) {
			return;
		}

		if (time > 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sp.edit().putLong("push_enable_interval", time).commit();
		}
	}

	/**
	 * True only when shownCount is 3, the highest value incrementShownCount allows.
	 */
	public static boolean isShownLimitReached() {
		if (shownCount > 2) {
			return true;
		}

		return false;
	}

	/**
	 * 显示通知栏消息
	 * 
	 * @param context
	 * @param message
	 *            通知的消息内容
	 */
	public static void showNotification(Context context, PushMessage message) {
		if (context == null) {
			return;
		}

		if (message == null) {
			return;
		}

		final Context appContext = context;
		final NotificationManager noteManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (noteManager == null) {
			return;
		}

		// 消息的类型
		int messageType = getNotificationType(context);

		// 可以取消
		boolean cancelable = messageType == 1;

		// A random request code gives each notification its own PendingIntents. Without it,
		// FLAG_UPDATE_CURRENT would rewrite the extras of earlier notifications' intents.
		Random random = new Random();
		int requestCode = random.nextInt();

		// Used as the delete intent: dismissing the notification starts PushService with the
		// cancel extra, which lowers shownCount.
		Intent cancelIntent = new Intent(context, PushService.class);
		cancelIntent.putExtra("cancelIntentId", PushManager.cancelIntentId);

		PendingIntent cancelPendingIntent = PendingIntent.getService(appContext, requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = null;
		// Concatenating with "" turns a null title or content into the text "null".
		final String title = "" + message.getTitle();
		final String contentText = "" + message.getContent();

		final Intent pushIntent = new Intent("mellario.intent.action.PUSH");
		pushIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		pushIntent.setData(Uri.parse(message.getUrl()));
		pushIntent.putExtra("pushType", message.getPushType());
		pushIntent.putExtra("cancelIntentId", PushManager.cancelIntentId);

		PendingIntent pi = PendingIntent.getActivity(appContext, requestCode, pushIntent, 0);

		// From Jelly Bean on, BigTextStyle lets the expanded notification show the full content.
		// Older versions use the plain Notification fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder builder = new Notification.Builder(appContext);
			builder.setContentTitle(title);
			builder.setContentIntent(pi);
			builder.setContentText(contentText);
			builder.setSmallIcon(R.drawable.ic_launcher);
			// bitmap
			Bitmap largeIcon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher);
			builder.setLargeIcon(largeIcon);
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND);
			// 时间
			long when = System.currentTimeMillis();
			builder.setWhen(when);
			builder.setDeleteIntent(cancelPendingIntent);

			Notification.BigTextStyle textStyle = new Notification.BigTextStyle(builder);
			textStyle.bigText(contentText);
			notification = textStyle.build();
		} else {
			notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.contentIntent = pi;
			notification.deleteIntent = cancelPendingIntent;
		}

		// A numeric id becomes the notification id, for example "42" gives 42. An empty or
		// non-numeric id stays 0, so such messages replace one another.
		int notificationId = 0;

		try {
			String id = message.getId();

			if (id != null && !id.equals("")) {
				notificationId = Integer.parseInt(id);
			}

		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}

		// Non-cancelable mode clears everything first, so only the newest notification remains. In
		// cancelable mode up to three accumulate, and the fourth clears them and restarts the
		// count at 0 before it is posted, leaving the count at 1.
		if (!cancelable) {
			noteManager.cancelAll();
			resetShownCount();
		} else {

			if (PushManager.isShownLimitReached()) {
				resetShownCount();
				noteManager.cancelAll();
			}
		}

		noteManager.notify(notificationId, notification);

		incrementShownCount();

		StatisticsManager.getInstance(context);
		StatisticsManager.getDefaultInstance().recordEvent(14, 1, message.getUrl(), 1);
	}
	
}
