/*
 * Shows a brightness slider with a "follow system" checkbox and saves the choice when OK is
 * pressed. The app session, config and services are set up first, before any ConfigManager reads.
 * The starting value comes from the stored night brightness in night mode, otherwise from
 * BrightnessController, and falls back to the system setting. The checkbox state decides which
 * thumb drawable the slider shows, and dragging the slider clears the checkbox. OK stores the
 * value and the checkbox state; Cancel and Back finish without storing anything.
 */
package com.qm.browser.systemsetting;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.AppSessionManager;

public class AdjustBrightnessDialog extends Activity {
	private SeekBar	 		mSeekBar;
	private	ImageView		mCheckBox;
	private RelativeLayout	mRelativeLayout;
	private Button			mOkButton;
	private Button			mCancleButton;
	/**
	 * Lowest brightness the slider may set; drags below it are raised to 35.
	 */
	private int 			mBrightness = 35;
	private boolean			mCheck = false;
	private Drawable  		mThumb;
	private Drawable  		mThumbPress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSessionManager.create(this);
		AppSessionManager.getInstance().initConfig();
		AppSessionManager.getInstance().initServices();

		setContentView(R.layout.seekbar_modenight);

		mSeekBar = (SeekBar) findViewById(R.id.modenight_seekbar);
		mCheckBox = (ImageView) findViewById(R.id.modenight_checkbox);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.modenight_follow_system);
		mOkButton = (Button) findViewById(R.id.modenight_ok);
		mCancleButton = (Button) findViewById(R.id.modenight_cancle);

		// In night mode the stored night value is read, with 35 as its default. Otherwise the
		// controller's value is used, which stays -1 until something sets it.
		if(ConfigManager.isBrowserModeNight(false)){
			mBrightness = ConfigManager.getBrowserScreenBrightNight(mBrightness);
		} else {
			mBrightness = BrightnessController.getInstance().getBrightness();
		}
		//get current screen brightness
		if(mBrightness < 0){
			// A negative value means no brightness has been chosen yet, so the system setting is
			// used instead, or 240 if that setting is absent.
			try {
				mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
				mBrightness = 240;
			}
		}
		mSeekBar.setProgress(mBrightness);
		mThumb = getResources().getDrawable(R.drawable.progress_thumb);
		mThumbPress = getResources().getDrawable(R.drawable.progress_thumb_press);
		// Copies the saved checkbox state into mCheck and picks the thumb to match: the normal
		// thumb when checked, the pressed thumb when not.
		if(mCheck = ConfigManager.isBrightnessCheckbox(false)){
			mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
			mThumb.setBounds(mThumb.getBounds());
			mSeekBar.setThumb(mThumb);
			ConfigManager.isBrowserModeNight(false);
		}else{
			mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
			mThumbPress.setBounds(mThumbPress.getBounds());
			mSeekBar.setThumb(mThumbPress);
		}

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user count, so the setProgress call during setup does not
				// change mBrightness. A drag to 10 stores 35, though the bar still shows 10.
				if(fromUser){
					mBrightness = seekBar.getProgress();
					if(mBrightness < 35) mBrightness = 35;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging turns off "follow system" so the dragged value is used. The pressed
				// thumb takes the current thumb's bounds so it stays in the same place.
				if(mCheck == true){
					mCheck = false;
					mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
					mThumbPress.setBounds(mThumb.getBounds());
					mSeekBar.setThumb(mThumbPress);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mRelativeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mCheck){
					mCheck = false;
					mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_close);
					mThumbPress.setBounds(mThumb.getBounds());
					mSeekBar.setThumb(mThumbPress);
				}else{
					mCheck = true;
					mCheckBox.setBackgroundResource(R.drawable.setting_item_checkbox_open);
					mThumb.setBounds(mThumbPress.getBounds());
					mSeekBar.setThumb(mThumb);
					// Checking the box tells the listeners at once: 35 in night mode, -1
					// otherwise.
					int brightness = ConfigManager.isBrowserModeNight(false) ? 35 : -1;
					BrightnessController.getInstance().notifyBrightnessChange(brightness);
				}
			}});

		// Night mode keeps the value in the night-brightness config. Otherwise it is only handed
		// to the controller in memory.
		mOkButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(ConfigManager.isBrowserModeNight(false)){
					ConfigManager.setBrowserScreenBrightNight(mBrightness);
				}else{
					BrightnessController.getInstance().setBrightness(mBrightness);
				}
				ConfigManager.setBrightnessCheckbox(mCheck);
				setResult(0);
				finish();
			}
		});

		mCancleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(0);
				finish();
			}
		});
	}

	/**
	 * Every key is consumed; only Back closes the dialog, with the same result as Cancel.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(0);
			finish();
		}
		return true;
	}
}
