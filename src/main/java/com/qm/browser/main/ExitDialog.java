/*
 * Shows a confirmation dialog before the browser exits. Its layout and listeners are installed on
 * each show. The message warns when downloads are running, and two checkboxes save their settings
 * to ConfigManager the moment they are toggled. Pressing OK dismisses the dialog and calls the
 * listener, so setListener must be called before the user can press OK. Pressing cancel only
 * closes the dialog.
 */
package com.qm.browser.main;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.download.DownloadManager;

public class ExitDialog implements OnCheckedChangeListener, OnClickListener {

	private Context context = null;
	private ExitDialogListener listener = null;
	private AlertDialog dialog = null;

	public ExitDialog(Context context) {
		this.context = context;

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dialog = dlgBuilder.create();
		// Touching outside the window does not close the dialog, so it ends only through its
		// buttons or back.
		dialog.setCanceledOnTouchOutside(false);
	}

	public void setListener(ExitDialogListener listener) {
		this.listener = listener;
	}

	public void show() {
		// Skipping an open dialog keeps its views from being looked up and wired a second time.
		if (dialog.isShowing())
			return;

		dialog.show();

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.0f;
		window.setAttributes(params);
		// The content is installed after show() because the dialog window is only filled in at
		// that point.
		window.setContentView(R.layout.exit_dialog);

		TextView textTip = (TextView) window
				.findViewById(R.id.exit_diglog_title);
		// For example, one running download selects the warning text instead of the plain exit
		// text.
		if (DownloadManager.getInstance().countRunning() > 0) {
			textTip.setText(context.getResources().getString(
					R.string.exitBrowserWhenDownloadingTip));
		} else {
			textTip.setText(context.getResources().getString(
					R.string.exitBrowserTip));
		}

		CheckBox chkBox = (CheckBox) window
				.findViewById(R.id.exit_clear_check);
		// False is the value used when no choice has been stored.
		boolean isClear = ConfigManager.isBrowserExitClear(false);
		if (isClear)
			chkBox.setChecked(true);
		else
			chkBox.setChecked(false);
		chkBox.setOnCheckedChangeListener(this);

		Button btnOK = (Button) window.findViewById(R.id.exit_diglog_ok);
		// The tags let the single onClick tell the two buttons apart.
		btnOK.setTag("OKButton");
		btnOK.setOnClickListener(this);

		Button btnCancel = (Button) window
				.findViewById(R.id.exit_diglog_cancel);
		btnCancel.setTag("cancelButton");
		btnCancel.setOnClickListener(this);

		CheckBox chkEnableExit = (CheckBox) window
				.findViewById(R.id.exit_check);

		// This checkbox shows the inverse of the enable-exit setting. The default of true leaves
		// it unchecked, and checking it stores false.
		if (ConfigManager.isBrowserEnableExit(true)) {
			chkEnableExit.setChecked(false);
		} else {
			chkEnableExit.setChecked(true);
		}
		chkEnableExit.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ConfigManager.setBrowserEnableExit(!isChecked);
				return;
			}

		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saved on every toggle, so the choice persists even if the user then cancels.
		ConfigManager.setBrowserExitClear(isChecked);
	}

	@Override
	public void onClick(View v) {

		String tag = (String) v.getTag();

		if (tag.equals("OKButton")) {
			// Dismissed before the listener runs, so the listener's exit work starts with the
			// dialog already closed.
			dialog.dismiss();
			listener.onExitBrowserAlertDialogOKButtonClicked();
		}

		if (tag.equals("cancelButton")) {
			dialog.cancel();
			dialog.dismiss();
		}

	}

	/**
	 * Implemented by the caller so it can carry out the exit once OK is pressed.
	 */
	public interface ExitDialogListener {

		public void onExitBrowserAlertDialogOKButtonClicked();

	}

}
