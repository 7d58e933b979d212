package com.qm.browser.systemsetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.qm.browser.R;

/**
 * A preference screen with a spinner of presets and an edit text holding the value the chosen
 * preset gives (or a custom one). The subclass names the prompt and the presets, fills both from
 * its preference, follows the spinner, and stores the edit text on OK; Cancel stores nothing.
 */
public abstract class BaseSpinnerCustomPreferenceActivity extends Activity {

	protected Spinner mSpinner;

	protected EditText mCustomEditText;

	/**
	 * This is a string resource id, used both as the title and as the spinner prompt.
	 */
	protected abstract int getSpinnerPromptId();

	/**
	 * This is a string-array resource id; the order of its entries gives the position passed to
	 * onSpinnerItemSelected.
	 */
	protected abstract int getSpinnerValuesArrayId();

	/**
	 * This hook stores the edit text's value, and the screen finishes right after it.
	 */
	protected abstract void onOk();

	protected abstract void onSpinnerItemSelected(int position);

	/**
	 * This is called after the adapter is set, because a selection needs the entries to exist.
	 */
	protected abstract void setSpinnerValueFromPreferences();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spinner_custom_preference);
		((TextView) findViewById(R.id.spinner_preference_title)).setText(getSpinnerPromptId());
		mSpinner = (Spinner) findViewById(R.id.spinner_preference_spinner);
		mCustomEditText = (EditText) findViewById(R.id.spinner_preference_edit);

		mSpinner.setPromptId(getSpinnerPromptId());
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				getSpinnerValuesArrayId(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);

		// The spinner reports the restored position once it is laid out; the subclasses' hooks
		// keep a custom value then.
		setSpinnerValueFromPreferences();
		// The listener is attached only after the restore, so it handles only what the spinner
		// reports from then on.
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSpinnerItemSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.spinner_preference_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk();
				finish();
			}
		});
		findViewById(R.id.spinner_preference_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
