/*
 * Asks the user about automatic downloading and records the answer on the download controller held
 * by the default NetworkManager. OK turns auto mode off, sets AutoDialogController's session flag,
 * marks the check done and resumes the download queue. Cancel only marks the controller
 * suppressed.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.qm.browser.R;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.network.NetworkManager;

public class DownloadAutoDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSessionManager.create(this);
        AppSessionManager.getInstance().initConfig();
        AppSessionManager.getInstance().initServices();
        setContentView(R.layout.autodownload_dialog);
        Button dialogOk = (Button) findViewById(R.id.autodl_diglog_ok);
        dialogOk.setFocusable(false);
        dialogOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network manager or no controller, either button just closes the dialog
                // and no state changes.
                if(NetworkManager.getDefaultInstance() != null &&
                        NetworkManager.getDefaultInstance().getDownloadController()!=null){
                    NetworkManager.getDefaultInstance().getDownloadController().
                            setAutoEnabled(false);
                    AutoDialogController.setSessionFlag(true);
                    NetworkManager.getDefaultInstance().getDownloadController().
                            setCheckDone(true);
                    // Only this button resumes the queue, and it does so after all three flags are
                    // set; Cancel leaves the queue as it is.
                    DownloadManager.getInstance().resumeQueue();
                }
                finish();
            }
        });
        Button dialogCancel = (Button) findViewById(R.id.autodl_diglog_cancel);
        dialogCancel.setFocusable(false);
        dialogCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkManager.getDefaultInstance() != null &&
                        NetworkManager.getDefaultInstance().getDownloadController()!=null){
                    // Cancel leaves AutoDialogController's session flag and the controller's auto
                    // and check-done settings untouched.
                    NetworkManager.getDefaultInstance().getDownloadController().
                            setSuppressed(true);
                }
                finish();
            }
        });
    }
}
