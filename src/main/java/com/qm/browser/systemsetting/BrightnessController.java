package com.qm.browser.systemsetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared holder for the normal-mode brightness and the listeners told about brightness changes.
 */
public class BrightnessController {
	private static BrightnessController instance;

	private List<BrightnessListener> listeners = null;
	/**
	 * -1 means no brightness is set.
	 */
	private int brightness = -1;
	
	public BrightnessController(){
		listeners = new ArrayList<BrightnessListener>();
	}

	public static BrightnessController getInstance(){
		// Created on first use. After clearInstance, the next call builds a new instance with no
		// listeners and brightness -1.
		if (instance == null) {
			instance = new BrightnessController();
		}
		return instance;
	}

	public int getBrightness(){
		return brightness;
	}
	
	/**
	 * Only notifies listeners and does not change the stored brightness.
	 */
	public void notifyBrightnessChange(int brightness) {
		for (BrightnessListener listener : listeners) {
			listener.onBrightnessChange(brightness);
		}
	}

	public void clearInstance() {
		instance = null;
	}

	public void addListener(BrightnessListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<BrightnessListener>();
		}

		// Duplicate listeners are ignored, so each listener is called once per notification.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(BrightnessListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}
}
