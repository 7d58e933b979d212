/*
 * Launch screen that reads a stored first-entry flag and either shows a privacy-consent dialog or
 * goes straight to the splash layout. Accepting the dialog clears the flag and calls showSplash,
 * while refusing finishes the activity. showSplash inflates the splash layout and starts a
 * five-second timer that opens MainController. Tapping the countdown view opens it at once and
 * sets isClick, which the timer and onResume read to decide whether to navigate. A
 * permission-result path through show repeats the splash setup and then moves to MainController
 * immediately.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.uiframe.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class EntryActivity extends AppCompatActivity  {
	private static LinearLayout splash_ll;
	/**
	 * Written by the countdown tap in showSplash and read by the delayed runnable and by onResume;
	 * volatile makes the latest write visible to those reads.
	 */
	private volatile boolean isClick = false;

	String[] permissions = new String[]{};
	List<String> mPermissionList = new ArrayList<>();
	private final int mRequestCode = 100;

	private TextView tvCountDownTime;

	/**
	 * 展示第一次进入App框
	 *
	 */
	public void firstEntryDialog() {
		LayoutInflater mIn = getLayoutInflater();
		View dialog_main = mIn.inflate(R.layout.dialog_privacy, null);
		CustomDialog customDialog = new CustomDialog(EntryActivity.this, 0, 0,
				dialog_main, R.style.DialogTheme);
		TextView pri_con = dialog_main.findViewById(R.id.pri_con);

		// The span offsets below are character positions in the privacy_simple text, so they must
		// move if that text changes; an offset past the text length makes setSpan throw.
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.privacy_simple));
		// Both links open PrivacyActivity; only the from extra differs, with "2" for characters
		// 107 to 113 and "1" for characters 114 to 120.
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(EntryActivity.this,PrivacyActivity.class);
				intent.putExtra("from","2");
				startActivity(intent);
			}
		};
		//设置部分文字色彩
		spannableStringBuilder.setSpan(clickableSpan, 107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")), 107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ClickableSpan clickableSpanTwo = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(EntryActivity.this,PrivacyActivity.class);
				intent.putExtra("from","1");
				startActivity(intent);
			}
		};
		//设置部分文字色彩
		spannableStringBuilder.setSpan(clickableSpanTwo, 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#009ad6")), 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


		pri_con.setText(spannableStringBuilder);

		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so
		// neither link would respond.
		pri_con.setMovementMethod(LinkMovementMethod.getInstance());
		TextView btn_cl = (TextView) dialog_main.findViewById(R.id.btn_cl);
		btn_cl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first-entry flag is left set here, so the dialog appears again on the next
				// launch.
				finish();
			}
		});
		TextView btn_tr = (TextView) dialog_main.findViewById(R.id.btn_tr);
		btn_tr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared before continuing, so later launches go straight to showSplash
				// and skip this dialog.
				customDialog.dismiss();
				ConfigManager.setFirstEntryBrowser(false);
				showSplash(EntryActivity.this, true);

			}
		});

		// Back presses and outside touches cannot dismiss the dialog, so the user has to pick one
		// of the two buttons.
		customDialog.setCancelable(false);
		customDialog.show();

	}

	/**
	 * Posts a one-shot navigation on a Handler bound to the calling thread's looper, which is the
	 * main thread when called from onCreate. After 5000 ms it opens MainController and finishes,
	 * unless a tap has already set isClick, in which case the runnable does nothing.
	 */
	public void jumpToActivity(boolean isFirstEntryApp) {


		Log.e("yys", "=============1111aaaaaaa");


		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.e("yys", "=============1111cccc = ");
				if (!isClick) {
					Intent intent = new Intent();
					intent.setClass(EntryActivity.this, MainController.class);
					EntryActivity.this.startActivity(intent);
					EntryActivity.this.finish();
				}
			}
		}, 5000);
		Log.e("yys", "=============1111dddd = ");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create comes before getInstance, so the instance used for initConfig exists, and the
		// config is set up before the first-entry flag is read.
		AppSessionManager.create(this);

		AppSessionManager.getInstance().initConfig();

		boolean isFirstEntryBrowser = ConfigManager.isFirstEntryBrowser(true);
		// A true flag shows the consent dialog; otherwise the splash and its timer start directly.
		if(isFirstEntryBrowser) {
			firstEntryDialog();
		} else {
			showSplash(EntryActivity.this, true);
		}




	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.e("yys", "LovelyActivityaaaaa1111111111111111====================");
		show(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("yys", "LovelyActivitybbbbb11111111111====================");
		// Navigates when the activity returns to the foreground after the countdown tap has
		// already set isClick.
		if (isClick) {
			Intent intent = new Intent();
			intent.setClass(EntryActivity.this, MainController.class);
			EntryActivity.this.startActivity(intent);
			EntryActivity.this.finish();
		}
	}

	/**
	 * Acts only on request code 1, and other codes fall through doing nothing. Every returned
	 * result must be PERMISSION_GRANTED for ok to stay true. With empty arrays, as on a cancelled
	 * request, the loop never runs and ok stays true, so the success branch is taken.
	 */
	public void show(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
				// If request is cancelled, the result arrays are empty.
				boolean ok = true;
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						ok = false;
					}
				}
				if (ok) {
					Log.e("yys", "call phone stats  ok");
					setContentView(R.layout.splash);

					splash_ll = (LinearLayout) findViewById(R.id.splash_ll);
					tvCountDownTime = (TextView) findViewById(R.id.tv_Count_Down);
					tvCountDownTime.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(EntryActivity.this, MainController.class);
							EntryActivity.this.startActivity(intent);
							EntryActivity.this.finish();
						}
					});

					showAd();

					// Unlike showSplash, this branch leaves at once instead of waiting for the
					// timer.
					startActivity(new Intent(this,MainController.class));
					finish();
				} else {
					// permission denied: tell the user and close
					Toast.makeText(this, "开启示例应用市场的权限", Toast.LENGTH_LONG).show();
					finish();
					Log.e("yys", "call phone stats  fail");
				}
				return;
			}
		}
	}


	public void showAd(){
	}
	/**
	 * Request code matched in show; the switch case label needs it to be a compile-time constant.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;

	public void showSplash(Activity activity, boolean isFirstEntryApp) {
		mPermissionList.clear();
		Log.e("yys", "LovelyActivity1111111111111111====================");

		Log.e("yys", "LovelyActivity4444441111111111111111====================");
		Log.e("yys", "call phone stats  ok");
		setContentView(R.layout.splash);

		splash_ll = (LinearLayout) findViewById(R.id.splash_ll);
		tvCountDownTime = (TextView) findViewById(R.id.tv_Count_Down);
		// Tapping the countdown skips the wait; isClick keeps the pending timer from opening the
		// screen again.
		tvCountDownTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isClick = true;
				Intent intent = new Intent(EntryActivity.this, MainController.class);
				EntryActivity.this.startActivity(intent);
				EntryActivity.this.finish();
			}
		});

		showAd();

		// The timer starts only when isFirstEntryApp is true, and both callers in this class pass
		// true.
		if (isFirstEntryApp) {
			jumpToActivity(false);
		}
	}

}
