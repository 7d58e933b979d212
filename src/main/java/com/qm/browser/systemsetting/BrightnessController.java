package com.qm.browser.systemsetting;

import android.app.Activity;
import android.provider.Settings;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.tools.BrowserUtils;
import com.qm.browser.utils.DialogUtils;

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

	/**
	 * The brightness set in the dialog, or else the system's (0..255; 255 when unknown).
	 */
	public int getSystemBrightness() {
		if (brightness >= 0) {
			return brightness;
		}
		return Settings.System.getInt(DialogUtils.appContext.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/**
	 * Before the brightness dialog opens: the listener hears its changes.
	 */
	public void prepare(BrightnessListener listener) {
		addListener(listener);
	}

	/**
	 * After the brightness dialog: stops telling the activity and gives its window the brightness
	 * now in force (-1 keeps the system's).
	 */
	public void restoreBrightness(Activity activity) {
		if (activity instanceof BrightnessListener) {
			removeListener((BrightnessListener) activity);
		}
		BrowserUtils.applyBrightness(activity);
	}

	public void unregister(BrightnessListener listener) {
		removeListener(listener);
	}

	/**
	 * Keeps the brightness set in the dialog in the preferences ("BrowserScreenBright").
	 */
	public void saveBrightness() {
		ConfigManager.putInt("BrowserScreenBright", brightness);
	}
}
