/*
 * Shows one fixed download warning, chosen by an integer from the intent extras, and closes when
 * OK is tapped. onCreate sets up the session and inflates the layout, then reads the type. It
 * calls initUI before initData because initData uses the views that initUI finds.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.main.AppSessionManager;

public class DownloadWarningDialog extends Activity {

    /**
     * Codes 1 to 5 map in order to: storage card not available, not writable, out of space, no
     * program, and phone out of space.
     */
    private int warningType = 1;
    private final String warningTypeString = "DOWNLOAD_WARNING_TYPE";
    private Context mContext;
    private TextView mWarningTextView;
    private Button mWarningOkButton;

    private void initData(){
        mWarningOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any other code leaves the layout's own text. That includes the 0 that getInt returns
        // when extras are present but lack the key.
        if(warningType == 1){
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_not_available));
        }else if(warningType == 2){
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_not_writeable));
        }else if(warningType == 3){
            mWarningTextView.setText(mContext.getText(R.string.download_warning_sdcard_no_space));
        }else if(warningType == 4){
            mWarningTextView.setText(mContext.getText(R.string.download_warning_no_program));
        }else if(warningType == 5){
            mWarningTextView.setText(mContext.getText(R.string.download_warning_phone_no_space));
        }
    }

    private void initUI(){
        mWarningTextView = (TextView)findViewById(R.id.download_warning_diglog_textcontent);
        mWarningOkButton = (Button)findViewById(R.id.download_warning_diglog_ok);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSessionManager.create(this);
        AppSessionManager.getInstance().initConfig();
        AppSessionManager.getInstance().initServices();
        mContext = this;
        setContentView(R.layout.download_warning_dialog);
        Intent intent = getIntent();
        if(intent!= null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                warningType = bundle.getInt(warningTypeString);
            }
        }
        initUI();
        initData();
        // Mobile-data permission is switched off as soon as the warning is shown.
        DownloadManager.getInstance().setMobileDataAllowed(false);
    }
}
