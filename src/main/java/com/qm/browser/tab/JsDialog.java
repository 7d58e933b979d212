/*
 * Shows a native dialog for a page's JavaScript alert, confirm or prompt, and settles the matching
 * WebView result when the user answers. The static show call builds and shows the dialog in the
 * constructor, and the instance stays reachable only as the dialog's click and cancel listener.
 * onClick and onCancel use the stored type to pick jsResult or promptResult to confirm or cancel;
 * for a prompt they read the answer back from the inflated view.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import com.qm.browser.R;

public class JsDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * Callers pass jsResult for types 0 and 1 and jsPromptResult for type 2; the other result may
	 * be null because only the one matching the type is touched.
	 */
	public static void show(int dialogType, Context context, String message, JsResult jsResult, String defaultValue, JsPromptResult jsPromptResult) {
		new JsDialog(dialogType, context, message, jsResult, defaultValue, jsPromptResult);
	}

	// 0 = alert, 1 = confirm, 2 = prompt
	private int dialogType;
	private JsResult jsResult;
	private JsPromptResult promptResult;
	private View promptView;

	private JsDialog(int type, Context context, String message, JsResult jsResult, String defaultValue, JsPromptResult jsPromptResult) {
		dialogType = type;
		this.jsResult = jsResult;
		promptResult = jsPromptResult;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.Commons_JavaScriptDialog);
		switch (dialogType) {
		case 0: {
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(android.R.string.ok, this);
			// An alert has only OK and no cancel listener, so back-press is disabled and OK is the
			// only way to settle it.
			dialogBuilder.setCancelable(false);
			break;
		}
		case 1: {
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(android.R.string.ok, this);
			dialogBuilder.setNegativeButton(android.R.string.cancel, this);
			// A back-press cancels the confirm, as its cancel button does.
			dialogBuilder.setOnCancelListener(this);
			break;
		}
		case 2: {
			// The inflated view is kept in a field so onClick can read the edited text when OK is
			// pressed.
			promptView = LayoutInflater.from(context).inflate(R.layout.javascript_prompt_dialog, null);
			TextView textView = (TextView) promptView.findViewById(R.id.JavaScriptPromptMessage);
			textView.setText(message);
			EditText editText = (EditText) promptView.findViewById(R.id.JavaScriptPromptInput);
			editText.setText(defaultValue);
			dialogBuilder.setView(promptView);
			dialogBuilder.setPositiveButton(android.R.string.ok, this);
			dialogBuilder.setNegativeButton(android.R.string.cancel, this);
			// A back-press settles the JsPromptResult.
			dialogBuilder.setOnCancelListener(this);
			break;
		}
		}
		AlertDialog dialog = dialogBuilder.create();
		// Outside touches never cancel, so onCancel runs only for a back-press.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialogType == 1) {
			jsResult.cancel();
		}
		if (dialogType == 2) {
			promptResult.cancel();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (dialogType) {
		case 0: {
			jsResult.confirm();
			break;
		}
		case 1: {
			if (which == DialogInterface.BUTTON1) {
				jsResult.confirm();
			}
			if (which == DialogInterface.BUTTON2) {
				jsResult.cancel();
			}
			break;
		}
		case 2: {
			if (which == DialogInterface.BUTTON1) {
				EditText editText = (EditText) promptView.findViewById(R.id.JavaScriptPromptInput);
				String value = editText.getText().toString();
				promptResult.confirm(value);
			}
			if (which == DialogInterface.BUTTON2) {
				promptResult.cancel();
			}
			break;
		}
		}
	}

}
