/*
 * Lets the user choose the browser user agent from a spinner with three choices: the default
 * value, the built-in agent string from AppConstants, or custom text. The spinner prompt, its
 * values and the callbacks are supplied to BaseSpinnerCustomPreferenceActivity, which owns
 * mSpinner and mCustomEditText. Whatever the text field holds is what gets saved. The value is
 * read and written under the same "BrowserUserAgent" key, so a saved choice comes back on the next
 * visit.
 */
package com.qm.browser.systemsetting;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qm.browser.R;
import com.qm.browser.utils.AppConstants;

public class UserAgentPreferenceActivity extends BaseSpinnerCustomPreferenceActivity {

	@Override
	protected int getSpinnerPromptId() {
		return R.string.UserAgentPreferenceActivity_Prompt;
	}

	@Override
	protected int getSpinnerValuesArrayId() {
		return R.array.UserAgentValues;
	}

	@Override
	protected void onOk() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("BrowserUserAgent", mCustomEditText.getText().toString());
		// commit writes the value synchronously before onOk returns.
		editor.commit();
	}

	@Override
	protected void onSpinnerItemSelected(int position) {
		String str = AppConstants.emptyValue;
		switch (position) {
		case 0:
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(AppConstants.emptyValue);
			break;
		case 1:
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(AppConstants.userAgent);
			break;
		case 2:
			mCustomEditText.setEnabled(true);
			// Text is cleared only if it still holds one of the two preset values, so custom text
			// typed earlier survives a switch back to position 2.
			if (mCustomEditText.getText().toString().equals(AppConstants.emptyValue) || mCustomEditText.getText().toString().equals(AppConstants.userAgent)) {
				mCustomEditText.setText(null);
			}
			break;
		// Any other position behaves like position 0.
		default:
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(str);
			break;
		}

	}

	@Override
	protected void setSpinnerValueFromPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// With nothing saved, emptyValue is assumed and position 0 is selected. Any value that is
		// neither preset selects the custom position and is shown for editing.
		String value = sharedPreferences.getString("BrowserUserAgent", AppConstants.emptyValue);
		if (value.equals(AppConstants.emptyValue)) {
			mSpinner.setSelection(0);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(AppConstants.emptyValue);
		} else if (value.equals(AppConstants.userAgent)) {
			mSpinner.setSelection(1);
			mCustomEditText.setEnabled(false);
			mCustomEditText.setText(AppConstants.userAgent);
		} else {
			mSpinner.setSelection(2);
			mCustomEditText.setEnabled(true);
			mCustomEditText.setText(value);
		}
	}

}
