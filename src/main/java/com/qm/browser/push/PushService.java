/*
 * An IntentService that handles each start either as a notification dismissal or as one fetch
 * cycle. A cycle runs only if at least 6 s have passed since the last notification was sent. It
 * then waits 2 s and, when a network is up, starts PushFetchTask on its own thread if auto push is
 * enabled and re-arms the alarm with the stored interval. Without a network, the pending alarm is
 * cancelled instead. The fetch thread sends a request, writes the server's settings through
 * PushManager, parses the message list and hands each message to PushHandler 10 s apart.
 * scheduleService and startNow start it, either now or through a one-shot alarm.
 */
package com.qm.browser.push;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends IntentService {

	/**
	 * Created on the first fetch and reused by later starts while this service instance lives.
	 */
	private PushFetchTask fetchTask;
	private Handler handler;
	private Context context;

	public PushService() {
		super("maopao_news_push");
	}

	public static void cancelPushAlarm(Context context) {
		Intent i = new Intent(context, PushService.class);
		
		// FLAG_NO_CREATE only finds a PendingIntent already made for the same intent and request
		// code 0, the same ones scheduleService uses. It never creates one.
		PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
		PushManager.cancelAlarm(context, pi);
	}

	private long getLastNotificationTime(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong("last_notification_time", 0);
	}

	/**
	 * True when the last send is at least 6,000 ms old. A never-set time of 0 always passes. For
	 * example, a send at t and a check at t + 5,000 gives cutoff t - 1,000, which is less than t,
	 * so false.
	 */
	private boolean canNotify(Context context) {
		long time = getLastNotificationTime(context);
		long cutoff = System.currentTimeMillis() - 6 * 1000;

		if (time <= cutoff)
			return true;
		else
			return false;
	}

	/**
	 * Returns null for empty input, otherwise a list. Each entry needs all six keys, or getString
	 * throws. A non-numeric pushtime throws NumberFormatException, which is not caught here but in
	 * PushFetchTask.run, so no message from that response is sent.
	 */
	private ArrayList<PushMessage> parsePushMessages(String data) {
		if (data == null || data.equals("")) {
			return null;
		}

		ArrayList<PushMessage> pushList = null;
		JSONArray array;
		try {
			array = new JSONArray(data);
			pushList = new ArrayList<PushMessage>();
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject pushEntry = array.getJSONObject(i);
					if (pushEntry != null) {
						PushMessage m = new PushMessage();
						m.setContent(pushEntry.getString("content"));
						m.setTitle(pushEntry.getString("title"));
						m.setId(pushEntry.getString("id"));
						m.setPushType(pushEntry.getString("pushtype"));
						m.setUrl(pushEntry.getString("url"));
						m.setPushTime(Long.parseLong(pushEntry.getString("pushtime")));
						pushList.add(m);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// on a parse error the entries read so far are kept
		return pushList;
	}

	/**
	 * Runs on the fetch thread, sending each message to the handler's thread and pausing 10 s
	 * after each one, including the last.
	 */
	private void sendNotifications(ArrayList<PushMessage> messages) {
		if (messages == null) {
			return;
		}

		for (int i = 0; i < messages.size(); i++) {
			Message message = handler.obtainMessage(1);
			message.obj = messages.get(i);
			handler.sendMessage(message);
			// Stamped for every message, so a cycle starting within 6 s of any send is skipped by
			// canNotify.
			saveLastNotificationTime(this, System.currentTimeMillis());

			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	private void saveLastNotificationTime(Context context, Long time) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong("last_notification_time", time).commit();
	}

	/**
	 * The stored interval is passed on as int milliseconds. The default of 3,600,000 re-runs the
	 * service an hour later.
	 */
	private void rescheduleAlarm() {
		long interval = PushManager.getAlarmInterval(context);

		if (PushManager.isNetworkAvailable(context)) {
			scheduleService(getApplicationContext(), (int) interval);
		}
	}

	public static void startNow(Context context) {
		scheduleService(context, 0);
	}

	/**
	 * 
	 * @param context
	 * @param time
	 *            时间毫秒
	 */
	public static void scheduleService(Context context, int time) {

		// FLAG_ONE_SHOT with request code 0. A delay of zero or less cancels any pending alarm and
		// starts the service at once; a positive delay only sets the alarm.
		Intent intent = new Intent(context, PushService.class);
		int flag = PendingIntent.FLAG_ONE_SHOT;
		PendingIntent pi = PendingIntent.getService(context, 0, intent, flag);

		if (time <= 0) {
			PushManager.cancelAlarm(context, pi);
			context.startService(intent);
			return;
		}

		PushManager.setAlarm(context, pi, time);

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The inner classes use this context after onCreate, so they must not run before it.
		context = this;
		handler = new PushHandler(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 取消通知的请求
		int cancelRequestId = intent.getIntExtra("cancelIntentId", -1);

		// A cancel intent comes from a dismissed notification; it only lowers the count of shown
		// notifications and never fetches.
		if (cancelRequestId != -1) {
			int type = PushManager.getNotificationType(context);
			boolean cancelable = type == 1;

			if (cancelable) {
				PushManager.decrementShownCount();
			}

			return;
		}

		if (fetchTask == null) {
			fetchTask = new PushFetchTask();
		}
		// The 2 s pause and the fetch take place on the IntentService worker thread.
		if (canNotify(this)) {

			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (PushManager.isNetworkAvailable(context)) {
				// 是否允许推送消息
				if (PushManager.isAutoPushEnabled(context)) {
					// The fetch runs on a new thread, so this method returns without waiting.
					// last_push_time is therefore recorded when the fetch starts, not when it
					// ends.
					new Thread(fetchTask).start();
					PushManager.setLastPushTime(context, System.currentTimeMillis());
				}

				// 再次建立定时服务
				rescheduleAlarm();
			} else {
				cancelPushAlarm(context);
			}
		}
	}

	/**
	 * Request body: the tag that the response must echo, the browser id, the first push time as
	 * createTime (0 until the server sends one), and the cached session id.
	 */
	private class PushRequest {
		private String tag;
		private String browserId;
		private long createTime;
		private String sessionId = null;

		public PushRequest(String tag, String browserId) {
			this.tag = tag;
			this.browserId = browserId;
			createTime = PushManager.getFirstPushTime(context).longValue();
			SessionIdCache.getInstance(context);
			sessionId = SessionIdCache.getDefaultInstance().getSessionId();
		}
	}

	private class PushFetchTask implements Runnable {
		private volatile boolean cancelled = false;

		@Override
		public void run() {
			// Any exception, including a missing response key, ends the run. Settings are applied
			// in order, so those after the failing key keep their old values.
			PushRequest body = new PushRequest("SDFQ34RKL", ConfigManager.getBrowserId());

			ApiRequest request = ApiRequest.create(ConfigManager.getMetaDataString("push_server"));
			try {
				String jsonText = request.parse(body, String.class, context);
				if (cancelled) {
					return;
				}
				if (jsonText == null) {
					return;
				}
				if (jsonText.equals("")) {
					return;
				}
				JSONObject responseObject = new JSONObject(jsonText);
				// A response whose tag differs from the one sent is ignored.
				if ("SDFQ34RKL".equals(responseObject.getString("tag"))) {
					if ("500".equals(responseObject.getString("code"))) {
						return;
					}

					// Code "491" clears the cached session id and processes nothing else.
					if ("491".equals(responseObject.getString("code"))) {
						SessionIdCache.getDefaultInstance().clearSessionId();
						return;
					}
					
					int pushSwitch = responseObject.getInt("autoPush");
					PushManager.setAutoPost(context, pushSwitch);
					// A positive loginTime becomes the first push time, which the next request
					// sends as createTime.
					long loginTime = responseObject.getLong("loginTime");
					
					if (loginTime > 0) {
						PushManager.setFirstPushTime(context, loginTime);
					}
					
					long pushInterval = responseObject.getLong("pushInterval");
					
					if (pushInterval > 0) {
						PushManager.setAlarmInterval(context, pushInterval);
					}
					
					long enableInterval = responseObject.getLong("disablePushInterval");
					if (enableInterval > 0) {
						PushManager.setPushEnableInterval(context, enableInterval);
					}
					
					int displayType = responseObject.getInt("displayType");
					if (displayType >= 0) {
						PushManager.setNotificationType(context, displayType);
					}

					// Messages are only parsed and sent after every setting above has been stored.
					String pushMessage = responseObject.getString("data");
					if (pushMessage != null && !pushMessage.equals("")) {
						ArrayList<PushMessage> messages = parsePushMessages(pushMessage);
						if (messages != null) {
							sendNotifications(messages);
						}
					}
				} else {
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
