/*
 * Lets the user choose the browser home page from a spinner with three choices: the start page, a
 * blank page, or a custom address typed into the text field. The spinner prompt, its values and
 * the callbacks are supplied to BaseSpinnerCustomPreferenceActivity, which owns mSpinner and
 * mCustomEditText. The text field always holds the value to be saved, and onOk stores that text as
 * the home page.
 */
package com.qm.browser.systemsetting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;

public class HomepagePreferenceActivity extends BaseSpinnerCustomPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getSpinnerPromptId() {
		return R.string.HomepagePreferenceActivity_Prompt;
	}

	@Override
	protected int getSpinnerValuesArrayId() {
		return R.array.HomepageValues;
	}

	@Override
	protected void onOk() {
		ConfigManager.setGeneralHomePage(mCustomEditText.getText().toString());
	}

	@Override
	protected void onSpinnerItemSelected(int position) {
		String str = "about:start";
		switch (position) {
		case 0:
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:start");
			break;
		case 1:
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:blank");
			break;
		case 2:
			mCustomEditText.setEnabled(true);
			// Text is cleared only if it still holds a preset, so a custom address typed earlier
			// survives. Switching from position 0 turns "about:start" into an empty field.
			if (mCustomEditText.getText().toString().equals("about:start") || mCustomEditText.getText().toString().equals("about:blank")) {
				mCustomEditText.setText(null);
			}
			break;
		// Any other position falls back to the start page, the same as position 0.
		default:
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(str);
			break;
		}
	}

	@Override
	protected void setSpinnerValueFromPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// With no saved value the start page is assumed. Any value that is neither preset selects
		// the custom position and fills the field with it.
		String value = sharedPreferences.getString("GeneralHomePage", "about:start");
		if (value.equals("about:start")) {
			mSpinner.setSelection(0);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:start");
		} else if (value.equals("about:blank")) {
			mSpinner.setSelection(1);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText("about:blank");
		} else {
			mSpinner.setSelection(2);
			mCustomEditText.setEnabled(true);
			mCustomEditText.setText(value);
		}
	}

}
