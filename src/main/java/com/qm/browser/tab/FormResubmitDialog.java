/*
 * Asks the user whether to send form data again and answers by dispatching one of two
 * caller-supplied Messages to their own target handlers. The OK button sends proceedMessage, while
 * the Cancel button or cancelling the dialog, such as with the back key, sends cancelMessage. A
 * null Message means that answer is simply dropped.
 */
package com.qm.browser.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.qm.browser.R;

public class FormResubmitDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private Message cancelMessage;
    private Message proceedMessage;
    private AlertDialog.Builder builder;

    public FormResubmitDialog(Context context, Message cancelMessage, Message proceedMessage) {
        this.cancelMessage = cancelMessage;
        this.proceedMessage = proceedMessage;

        this.builder = new AlertDialog.Builder(context);
        this.builder.setTitle(R.string.browserFrameFormResubmitLabel);
        this.builder.setMessage(R.string.browserFrameFormResubmitMessage);
        // One object listens to both buttons and tells them apart by the which value in onClick.
        this.builder.setPositiveButton(R.string.Commons_Ok, this);
        this.builder.setNegativeButton(R.string.Commons_Cancel, this);
        this.builder.setOnCancelListener(this);

    }

    public void showDialog() {
        this.builder.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.cancelMessage != null)
            this.cancelMessage.sendToTarget();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (this.proceedMessage != null) {
                this.proceedMessage.sendToTarget();
            }
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (this.cancelMessage != null) {
                this.cancelMessage.sendToTarget();
            }
        }
    }

}
