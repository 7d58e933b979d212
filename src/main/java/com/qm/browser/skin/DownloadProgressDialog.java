/*
 * Shows download progress in a custom layout as a percentage and as kilobytes received out of the
 * total. setProgress may be called from a worker thread. It packs the percent and byte count into
 * a Message for the handler, which updates the views on the thread that created the dialog.
 * setTotalLength must be set first; while the total is zero, setProgress does nothing. The cancel
 * button dismisses the dialog and asks the owning SkinResource to cancel its task.
 */
package com.qm.browser.skin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qm.browser.R;

public class DownloadProgressDialog extends ProgressDialog {

	private ProgressBar progressBar;
	private TextView percentText;
	private TextView lengthText;
	private Button cancelButton;
	private SkinResource resource;
	private int totalLength = 0;

	/**
	 * A Handler made without a Looper binds to the thread that constructs the dialog, so the view
	 * updates run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int value;
				Bundle b = msg.getData();
				int progress = b.getInt("progress", 0);
				value = b.getInt("value", 0);
				progressBar.setProgress(progress);
				// Integer division truncates, for example 1500 of 204800 bytes shows "1 k/ 204 k".
				lengthText.setText(value / 1000 + " k/ " + totalLength / 1000
						+ " k");
				percentText.setText(progress + " %");
			}
		}
	};

	public DownloadProgressDialog(Context context, SkinResource resource) {
		super(context);
		this.resource = resource;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
		progressBar = (ProgressBar) findViewById(R.id.progress_dialog_progress);
		percentText = (TextView) findViewById(R.id.progress_dialog_percent);
		lengthText = (TextView) findViewById(R.id.progress_dialog_length);
		cancelButton = (Button) findViewById(R.id.progress_dialog_cancle);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before cancelTask, so it closes even if cancelling
				// throws.
				dismiss();
				resource.cancelTask();
			}
		});
	}

	public void setProgress(int progress) {
		if (totalLength != 0) {
			// Example: 51200 bytes of 204800 gives 5120000 / 204800 = 25 percent.
			int percent = (progress * 100) / totalLength;
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("progress", percent);
			bundle.putInt("value", progress);
			message.setData(bundle);
			message.what = 1;
			handler.sendMessage(message);
		}
	}
}
