/*
 * Loads adverts for advertisement blocks: it fetches them from a configured server on one
 * background thread and does all SQLite work on another. The public async methods wrap each
 * request in a Message. DatabaseHandler and NetworkHandler each quit their looper once their queue
 * is empty, and ensureDatabaseThread or ensureNetworkThread starts a fresh thread on the next
 * request. A fetch replaces a position's stored adverts, saves its expiry and calls the block's
 * refresh; queries reply to the caller's Handler. createInstance builds the single instance and
 * destroyInstance tears it down.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;

import java.util.List;

public class AdvertManager {
	/**
	 * Set only by createInstance and cleared by destroyInstance; fetchAdverts checks it so that no
	 * work is stored once the manager is destroyed.
	 */
	private static AdvertManager instance;
	private HandlerThread networkThread = null;
	private NetworkHandler networkHandler = null;
	private AdvertDatabase database = null;
	private HandlerThread databaseThread = null;
	private DatabaseHandler databaseHandler = null;
	private Context context = null;
	private int channel = 0;
	private SessionIdCache sessionIdProvider = null;
	private String appId = null;
	/**
	 * Milliseconds of the last position-6 fetch; 0 means the next fetch is not throttled.
	 */
	private Long lastUpdateTime = 0L;

	private AdvertManager(Context context, int channel, String appId,
			SessionIdCache sessionIdProvider) {
		this.context = context;
		this.channel = channel;
		this.sessionIdProvider = sessionIdProvider;
		this.appId = appId;
		// create database instance
		database = new AdvertDatabase(context);
	}

	/**
	 * Starts a new database thread when none exists or the current handler has quit its looper.
	 * The running flag is read under the handler's lock, the same lock quitIfIdle holds while
	 * quitting. The old thread and handler are simply replaced.
	 */
	private synchronized void ensureDatabaseThread() {
		boolean shouldStart = false;
		if (databaseHandler != null) {
			synchronized (databaseHandler) {
				shouldStart = !databaseHandler.running;
			}
		}
		if (shouldStart || databaseHandler == null) {
			databaseThread = new HandlerThread("Advertisement Database Thread");
			databaseThread.start();
			databaseHandler = new DatabaseHandler(databaseThread.getLooper());
		}
	}

	/**
	 * Only the first call builds the manager; later calls return it and ignore their arguments.
	 */
	public static AdvertManager createInstance(Context context, int channel,
			String appId, SessionIdCache sessionIdProvider) {
		if (instance == null) {
			instance = new AdvertManager(context, channel, appId,
					sessionIdProvider);
		}

		return instance;
	}

	/**
	 * Same restart rule as ensureDatabaseThread, applied to the network thread.
	 */
	private synchronized void ensureNetworkThread() {
		boolean shouldStart = false;
		if (networkHandler != null) {
			synchronized (networkHandler) {
				shouldStart = !networkHandler.running;
			}
		}
		if (shouldStart || networkHandler == null) {
			networkThread = new HandlerThread(
					"Advertisement Network Thread");
			networkThread.start();
			if (networkThread.getLooper() != null) {
				networkHandler = new NetworkHandler(networkThread.getLooper());
			}
		}
	}

	public static AdvertManager getInstance() {
		return instance;
	}

	/**
	 * Request body passed to ApiRequest.parse; a response is accepted only if the same tag comes
	 * back.
	 */
	private class UpdateRequest {
		private String tag;
		private String sessionId;
		private String appId;
		private int channel;
		private int blockId;

		public UpdateRequest(String tag, String sessionId, String appId,
				int channel, int blockId) {
			this.tag = tag;
			this.sessionId = sessionId;
			this.appId = appId;
			this.channel = channel;
			this.blockId = blockId;
		}
	}

	/**
	 * Runs on the network thread and blocks on the HTTP call. A response is dropped unless its tag
	 * matches, its code isn't 500 and the manager wasn't destroyed meanwhile. Type 3 stores text
	 * adverts and type 1 stores image adverts for the position.
	 */
	private void fetchAdverts(AdvertisementBlock callback, int channel,
			int blockId, int position) {

		String tag = "SDFQ34R";

		String sessionId = this.sessionIdProvider.getSessionId();

		UpdateRequest request = new UpdateRequest(tag, sessionId, appId,
				this.channel, blockId);

		ApiRequest apiRequest = ApiRequest.create(ConfigManager
				.getMetaDataString("advert_update_server"));
		// Position 6 is throttled: the fetch is skipped while elapsed time plus 30000 is below the
		// stored expiry. For example, with an expiry of 3600000 and 3000000 ms elapsed, the sum is
		// 3030000 and the fetch is skipped; at 3570000 ms it proceeds. The time is stamped before
		// the request, so a failed request still counts.
		if (position == 6) {
			if (lastUpdateTime != 0L) {
				long currentTime = System.currentTimeMillis();
				Long sum = currentTime - lastUpdateTime + 30000L;
				if (sum < getExpireTime(position)) {
					return;
				}
			}
			lastUpdateTime = System.currentTimeMillis();
		}

		try {
			String response = apiRequest.parse(request, String.class, context);
			// The manager may have been destroyed while the request was in flight; nothing is
			// stored then.
			if (instance == null) {
				return;
			}

			Gson json = new Gson();
			UpStreamAdvertResponse result = json.fromJson(response,
					new TypeToken<UpStreamAdvertResponse>() {
					}.getType());

			if (result == null) {
				return;
			}

			if (result.getTag() == null
					|| !result.getTag().equals("SDFQ34R")) {
				return;
			}

			if (500 == result.getCode()) {
				return;
			}

			// Code 491 drops the rejected session and retries at once, only when a new session
			// is had.
			if (491 == result.getCode()) {
				this.sessionIdProvider.clearSessionId();
				if (this.sessionIdProvider.getSessionId() != null) {
					fetchAdverts(callback, channel, blockId, position);
				}
				return;
			}

			if (instance == null) {
				return;
			}

			// The delete and insert steps are only queued on the database thread, in send order,
			// so they haven't run when refresh is called. Any database message sent after this
			// point lands behind them. saveExpireTime, by contrast, writes at once from this
			// thread.
			if (3 == result.getType()) {
				deleteImages(position);
				deleteTexts(position);
				saveExpireTime(result.getExpire(), position);
				List<AdvertItem> items = result.getAdvs();
				if (items != null && items.size() >= 0) {
					for (AdvertItem item : items) {
						insertText(blockId, item.getAdId(), position,
								item.getIconUrl(), item.getColor(),
								item.getContent(), item.getAdUrl(), 0);
					}
				}

				callback.refresh();
			}

			if (1 == result.getType()) {
				deleteImages(position);
				deleteTexts(position);
				saveExpireTime(result.getExpire(), position);
				List<AdvertItem> items = result.getAdvs();
				if (items != null && items.size() >= 0) {
					for (AdvertItem item : items) {
						// The item's icon URL is stored as the image URL, and show starts at 0.
						insertImage(blockId, item.getAdId(), position,
								item.getIconUrl(), item.getContent(),
								item.getAdUrl(), 0);
					}
				}

				callback.refresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles only what=0 fetch tasks and quits its looper after a task when no other fetch is
	 * pending. The check and the quit run under this handler's lock, which fetchAdvertsAsync also
	 * holds while sending, so a fetch is either queued before the check or sent to a new thread.
	 */
	private class NetworkHandler extends Handler {
		public boolean running = false;

		public NetworkHandler(Looper looper) {
			super(looper);
			this.running = true;
		}

		@Override
		public void handleMessage(Message message) {
			if (message.what == 0) {
				AdvertTask task = (AdvertTask) message.obj;
				if (task != null) {
					fetchAdverts(task.getCallback(), channel,
							task.getBlockId(), task.getPosition());
				}

				synchronized (this) {
					if (!hasMessages(0)) {
						this.running = false;
						getLooper().quit();
					}
				}
			}
		}
	}

	/**
	 * Queues code 6 so that shutdown runs on the database thread after every message already
	 * queued.
	 */
	public synchronized void scheduleShutdown() {
		ensureDatabaseThread();
		synchronized (databaseHandler) {
			// A thread that quit since ensureDatabaseThread is replaced; one still running can't
			// quit before the message is queued, as quitIfIdle waits for this lock.
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			Message msg = databaseHandler.obtainMessage(6);
			databaseHandler.sendMessage(msg);
		}
	}

	/**
	 * Unlike the queued writers, these two call the database directly on the caller's thread.
	 */
	public void saveExpireTime(long expireTime, int position) {
		database.saveExpireTime(expireTime, position);
	}

	public long getExpireTime(int position) {
		return database.getExpireTime(position);
	}

	// delete image from database
	public synchronized void deleteImages(int position) {
		ensureDatabaseThread();
		synchronized (databaseHandler) {
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			// Code 4 maps to deleteImages in DatabaseHandler, which unboxes the position from
			// msg.obj.
			Message msg = databaseHandler.obtainMessage(4);
			msg.obj = position;
			databaseHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts code 3; the bundle keys must match the ones DatabaseHandler reads.
	 */
	public synchronized void insertImage(int blockId, long adId, int position,
			String imageUrl, String content, String adUrl, int show) {

		ensureDatabaseThread();
		synchronized (databaseHandler) {
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			Bundle data = new Bundle();
			data.putInt("blockid", blockId);
			data.putLong("adid", adId);
			data.putInt("position", position);
			data.putString("imageurl", imageUrl);
			data.putString("content", content);
			data.putString("adurl", adUrl);
			data.putInt("show", show);

			Message msg = databaseHandler.obtainMessage(3);
			msg.obj = data;
			databaseHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts code 5 for updateImageShowState on the database thread.
	 */
	public synchronized void updateImageShowState(int blockId, int adId) {
		ensureDatabaseThread();
		synchronized (databaseHandler) {
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			Bundle data = new Bundle();
			data.putInt("adid", adId);
			data.putInt("blockid", blockId);

			Message msg = databaseHandler.obtainMessage(5);
			msg.obj = data;
			databaseHandler.sendMessage(msg);
		}
	}

	// delete item from database
	public synchronized void deleteTexts(int position) {
		ensureDatabaseThread();
		synchronized (databaseHandler) {
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			// Code 1 maps to deleteTexts in DatabaseHandler.
			Message msg = databaseHandler.obtainMessage(1);
			msg.obj = position;
			databaseHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts code 0; the bundle keys must match the ones DatabaseHandler reads.
	 */
	public synchronized void insertText(int blockId, long adId, int position,
			String iconUrl, String color, String content, String adUrl,
			int show) {
		ensureDatabaseThread();
		synchronized (databaseHandler) {
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			Bundle data = new Bundle();
			data.putInt("blockid", blockId);
			data.putLong("adid", adId);
			data.putInt("position", position);
			data.putString("iconurl", iconUrl);
			data.putString("color", color);
			data.putString("content", content);
			data.putString("adurl", adUrl);
			data.putInt("show", show);
			Message msg = databaseHandler.obtainMessage(0);
			msg.obj = data;
			databaseHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts code 2 for updateTextShowState on the database thread.
	 */
	public synchronized void updateTextShowState(int blockId, int adId) {
		ensureDatabaseThread();
		synchronized (databaseHandler) {
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			Bundle data = new Bundle();
			data.putInt("adid", adId);
			data.putInt("blockid", blockId);

			Message msg = databaseHandler.obtainMessage(2);
			msg.obj = data;
			databaseHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts code -1. The reply goes to handler, not to callback, as a what=1 message from
	 * queryAndSend.
	 */
	public synchronized void queryAdvertsAsync(AdvertisementBlock callback, Handler handler,
			int position, int blockId) {

		ensureDatabaseThread();
		synchronized (databaseHandler) {
			if (!databaseHandler.running) {
				ensureDatabaseThread();
			}
			Message msg = databaseHandler.obtainMessage(-1);
			AdvertTask task = new AdvertTask(callback, handler, position,
					blockId);
			msg.obj = task;
			databaseHandler.sendMessage(msg);
		}
	}

	/**
	 * Clears the singleton at once while shutdown runs later on the database thread; a fetch in
	 * progress sees the null instance and stores nothing.
	 */
	public void destroyInstance() {
		if (instance != null) {
			scheduleShutdown();
			instance = null;
		}
	}

	/**
	 * Runs on the database thread through code 6 and needs databaseHandler to be non-null. It
	 * quits both loopers and closes the database; messages still queued behind it are ignored
	 * because handleMessage returns when database is null.
	 */
	public void shutdown() {
		synchronized (databaseHandler) {
			// quit the looper only if it is still running
			if (databaseHandler.running) {
				databaseHandler.running = false;
				databaseHandler.getLooper().quit();
			}
			databaseHandler = null;
		}

		if (networkHandler != null) {
			synchronized (networkHandler) {
				// quit the looper only if it is still running
				if (networkHandler.running) {
					networkHandler.running = false;
					networkHandler.getLooper().quit();
				}
				networkHandler = null;
			}
		}

		database.close();
		database = null;

	}

	/**
	 * Runs every database message on one thread, so reads and writes happen in send order.
	 */
	private class DatabaseHandler extends Handler {
		public volatile boolean running = false;

		public DatabaseHandler(Looper looper) {
			super(looper);
			this.running = true;
		}

		/**
		 * Replies on the given handler with what=1: arg1 is 3 with the image list, 2 with the text
		 * list, or 4 with null. Images win, so texts are looked up only when no image rows exist
		 * for that block and position.
		 */
		public void queryAndSend(Handler handler, int blockId, int position) {

			List<ImageAdvert> images = database.queryImages(blockId, position);
			if (images != null) {
				Message msg = handler.obtainMessage(1);
				msg.obj = images;
				msg.arg1 = 3;
				handler.sendMessage(msg);
				return;
			}

			List<AdvertTextItem> texts = database.queryTexts(blockId, position);
			if (texts != null) {
				Message msg = handler.obtainMessage(1);
				msg.obj = texts;
				msg.arg1 = 2;
				handler.sendMessage(msg);
				return;
			}

			Message msg = handler.obtainMessage(1);
			msg.obj = null;
			msg.arg1 = 4;
			handler.sendMessage(msg);
		}

		/**
		 * Quits only when no message of any code from -1 to 6 is pending. running is cleared under
		 * this lock, so a sender holding it starts a new thread rather than posting into a dead
		 * looper.
		 */
		public void quitIfIdle() {
			synchronized (this) {
				if (!hasMessages(-1) && !hasMessages(0) && !hasMessages(1)
						&& !hasMessages(2) && !hasMessages(3)
						&& !hasMessages(4) && !hasMessages(5)
						&& !hasMessages(6)) {
					this.running = false;
					getLooper().quit();
				}
			}
		}

		@Override
		public void handleMessage(Message message) {
			boolean shouldQuit = false;

			if (database == null) {
				// we are quitting, don't process anything
				return;
			}

			switch (message.what) {
			case 0:
				// count is never put into the bundle, so getInt returns its default of 0.
				Bundle data = (Bundle) message.obj;
				database.insertText(data.getInt("blockid"),
						data.getLong("adid"), data.getInt("position"),
						data.getString("iconurl"), data.getString("color"),
						data.getString("content"), data.getString("adurl"),
						data.getInt("show"), data.getInt("count"));
				shouldQuit = true;
				break;
			case 1:

				int position = (Integer) message.obj;
				database.deleteTexts(position);
				shouldQuit = true;
				break;

			case 2:
				data = (Bundle) message.obj;
				database.updateTextShowState(data.getInt("blockid"),
						data.getInt("adid"));
				shouldQuit = true;
				break;
			case 3:
				data = (Bundle) message.obj;
				database.insertImage(data.getInt("blockid"),
						data.getLong("adid"), data.getInt("position"),
						data.getString("imageurl"), data.getString("content"),
						data.getString("adurl"), data.getInt("show"),
						data.getInt("count"));
				shouldQuit = true;
				break;

			case 4:
				position = (Integer) message.obj;
				database.deleteImages(position);
				shouldQuit = true;
				break;

			case 5:
				data = (Bundle) message.obj;
				database.updateImageShowState(data.getInt("blockid"),
						data.getInt("adid"));
				shouldQuit = true;
				break;

			// No quit check follows, because shutdown quits the looper itself.
			case 6:
				shutdown();
				break;

			case -1:
				AdvertTask task = (AdvertTask) message.obj;
				if (task != null) {
					queryAndSend(task.getHandler(), task.getBlockId(),
							task.getPosition());
				}

				shouldQuit = true;
				break;
			}

			if (shouldQuit) {
				quitIfIdle();
			}
		}
	}

	/**
	 * Posts a fetch to the network thread. The handler is stored in the task, but fetchAdverts
	 * uses only the callback, block id and position.
	 */
	public synchronized void fetchAdvertsAsync(AdvertisementBlock callback,
			Handler handler, int position, int blockId) {
		ensureNetworkThread();
		synchronized (networkHandler) {
			if (!networkHandler.running) {
				ensureNetworkThread();
			}
			Message msg = networkHandler.obtainMessage(0);
			AdvertTask task = new AdvertTask(callback, handler, position,
					blockId);
			msg.obj = task;
			networkHandler.sendMessage(msg);
		}
	}

	/**
	 * Passing 0 makes the next position-6 fetch skip the expiry check.
	 */
	public void setLastUpdateTime(Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
