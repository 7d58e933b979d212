/*
 * Asks the user, in a two-button dialog, whether a link should open in an external app or be
 * downloaded. The caller passes a ready VIEW intent to the constructor, stores the download
 * parameters with setDownloadInfo, then calls showDialog. The same object handles both buttons, so
 * the stored fields must be set before the negative button can be pressed.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.qm.browser.R;
import com.qm.browser.download.DownloadManager;

public class ExternalAppIntent implements DialogInterface.OnClickListener {

    private Context context;

    private String url;
    private String userAgent;
    private String contentDisposition;
    private String mimeType;
    private long contentLength;
    private String pageUrl;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private Intent intent;

    /**
     * The dialog is built once here, so its title, message and buttons are fixed, and both buttons
     * report back to this object's onClick.
     */
    public ExternalAppIntent(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;

        dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setMessage(R.string.replace_hint);
        dialogBuilder.setTitle(context.getString(R.string.app_name));

        dialogBuilder.setPositiveButton(R.string.replace_playonline, this);
        dialogBuilder.setNegativeButton(R.string.Main_MenuShowDownloads, this);

        dialog = dialogBuilder.create();
        // Touches outside the dialog do not close it, so the two buttons or back are the only ways
        // out.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setDownloadInfo(String url, String userAgent, String contentDisposition, String mimeType,
            long contentLength, String pageUrl) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
        this.pageUrl = pageUrl;

    }

    public void showDialog() {
        dialog.show();

        // AlertDialog creates its buttons only when it is shown, which is why these lookups come
        // after show() and are null-checked.
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusable(false);
        }

        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                // If no activity can be started, the exception is printed and dropped, and nothing
                // else happens.
                context.startActivity(this.intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // If setDownloadInfo was never called, the stored strings are null and the length is 0
            // when they reach the download manager.
            DownloadManager.getInstance().startDownloadDialog(url, userAgent, contentDisposition, mimeType,
                    contentLength, pageUrl);
        }
    }

}
