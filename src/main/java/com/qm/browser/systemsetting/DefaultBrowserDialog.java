package com.qm.browser.systemsetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.qm.browser.R;

/**
 * Shown when the app may not set itself as the preferred browser. It explains the steps; on OK it
 * opens the app details of the current default browser (if another app is the default), so that
 * its defaults can be cleared, and then views defaultbrowser_url, so that the chooser offers this
 * browser with "always". MainController recognises that URL and reports whether it worked.
 */
public class DefaultBrowserDialog extends Activity {

	private static final int REQUEST_CLEAR_DEFAULT = 0;

	/**
	 * The package of the activity that opens http links without asking: null when there is none,
	 * "android" (the chooser) when no default is set.
	 */
	public static String getCurrentBrowserPackageName(Context context) {
		// This is the same URL the OK button views, so the answer matches what the chooser will
		// show for it.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(context.getString(R.string.defaultbrowser_url)));
		// When no app is preferred, the resolver activity itself comes back, which is the
		// "android" case.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null || info.activityInfo == null) {
			return null;
		}
		return info.activityInfo.packageName;
	}

	private String mOtherDefault;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_browser_dialog);

		String current = getCurrentBrowserPackageName(this);
		TextView message = (TextView) findViewById(R.id.default_browser_message);
		// When no other app holds the default (there is none, the chooser answers, or it is this
		// app), only the steps are shown.
		if (current == null || current.equals("android") || current.equals(getPackageName())) {
			message.setText(R.string.defaultbrowser_tip);
		} else {
			mOtherDefault = current;
			message.setText(getString(R.string.defaultbrowser_clear_tip, getAppLabel(current)));
		}

		findViewById(R.id.default_browser_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOtherDefault == null) {
					viewDefaultBrowserUrl();
				} else {
					// This opens the details of the other browser, where its defaults can be
					// cleared. The return is handled in onActivityResult.
					startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", mOtherDefault, null)), REQUEST_CLEAR_DEFAULT);
				}
			}
		});
		findViewById(R.id.default_browser_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private String getAppLabel(String packageName) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
			return getPackageManager().getApplicationLabel(info).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// An app that cannot be found is named by its package instead.
			return packageName;
		}
	}

	private void viewDefaultBrowserUrl() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.defaultbrowser_url))));
		// The dialog finishes right away, so the outcome of the chooser is handled by
		// MainController, not here.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen gives no result; coming back from it is the cue for the next step.
		if (requestCode == REQUEST_CLEAR_DEFAULT) {
			viewDefaultBrowserUrl();
		}
	}
}
