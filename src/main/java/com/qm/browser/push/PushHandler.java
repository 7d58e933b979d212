/*
 * Runs on the looper of the thread that creates it; PushService creates it in onCreate. It
 * receives what == 1 messages carrying a PushMessage and posts a notification only for a non-empty
 * id not already recorded, then saves that id.
 */
package com.qm.browser.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class PushHandler extends Handler {

	private Context appContext;

	public PushHandler(PushService s) {
		if (s != null) {
			appContext = s.getApplicationContext();
		}
	}

	/**
	 * An empty or null id counts as not a duplicate. The lookup always uses appContext.
	 */
	public boolean isDuplicate(Context context, String id) {
		if (id == null || id.equals("")) {
			return false;
		}

		return PushRecordDao.getInstance(appContext).hasRecord(id);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			PushMessage message = (PushMessage) msg.obj;
			if (message == null) {
				return;
			}

			if (message.getId() == null || message.getId().equals("")) {
				return;
			}

			if (isDuplicate(appContext, message.getId())) {
				return;
			}

			// The record is saved after the notification is shown, so a later message with the
			// same id is dropped.
			PushManager.showNotification(appContext, message);
			PushManager.savePushRecord(appContext, message);

			break;
		default:
			break;
		}
	}

}
