/*
 * Carries one request through Message.obj. The network thread uses its callback, block id and
 * position for fetchAdverts, and the database thread uses its handler, block id and position for
 * queryAndSend.
 */
package com.qm.browser.advertisement;

import android.os.Handler;

public class AdvertTask {
	private AdvertisementBlock advertCallback;
	private Handler handler;
	private int position;
	private int blockId;

	public AdvertTask(AdvertisementBlock callback, Handler handler,
			int position, int blockId) {
		this.advertCallback = callback;
		this.handler = handler;
		this.position = position;
		this.blockId = blockId;
	}

	public AdvertisementBlock getCallback() {
		return this.advertCallback;
	}

	public int getPosition() {
		return this.position;
	}

	public Handler getHandler() {
		return this.handler;
	}

	public int getBlockId() {
		return this.blockId;
	}
}
