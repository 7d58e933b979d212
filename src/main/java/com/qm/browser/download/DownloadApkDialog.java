/*
 * Shows a confirmation dialog whose title, message, APK file name and location come from a bundle
 * nested in the launching intent. On confirmation it hands the APK to the system package
 * installer. onCreate reads the bundle and wires the two buttons, and the OK button calls install.
 * install picks a directory, checks that the resolved file stays inside it, and starts a view
 * intent.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.utils.AppDirs;

import java.io.File;
import java.io.IOException;

public class DownloadApkDialog extends Activity {

    private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";
    private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";
    private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";
    private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";
    private final String BUNDLE_DOWNLOAD_PATH = "BUNDLE_DOWNLOAD_PATH";

    private Intent mIntent;
    private String mTitleString;
    private String mMessageString;
    private String fileName;
    private String mPath;
    private TextView mTitle;
    private TextView mMessage;
    private Button mOkButton;
    private Button mCancelButton;

    /**
     * Appending the separator stops a sibling path such as /dl2/x from matching a dir of /dl.
     * Canonical paths resolve ".." and links, so a name like "../x.apk" is rejected, and an
     * IOException also counts as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    public void install(String file) {
        File downloadDir = null;
        // A path of "memory" selects the update directory without checking that the file exists
        // there. Otherwise the internal downloads directory is checked last, so it wins when the
        // name exists in both places.
        if(mPath != null && mPath.equals("memory")) {
            downloadDir = AppDirs.getUpdateDir();
        } else {
            if(new File(AppDirs.getDownloadsDir(), file).exists()) {
                downloadDir = AppDirs.getDownloadsDir();
            }
            if(new File(AppDirs.getInternalDownloadsDir(), file).exists()) {
                downloadDir =  AppDirs.getInternalDownloadsDir();
            }
        }
        // When no directory holds the file, nothing is launched and the method just returns.
        if(downloadDir == null) {
            return;
        }
        File apkFile = new File(downloadDir, file);
        if(!isInsideDir(downloadDir, apkFile)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The file Uri and the package-archive MIME type route the intent to the installer, and
        // the new-task flag starts it in a new task.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSessionManager.create(this);
        AppSessionManager.getInstance().initConfig();
        AppSessionManager.getInstance().initServices();
        mIntent = getIntent();
        // All four values sit in a bundle stored under BUNDLE_DOWNLOAD. Without that bundle they
        // stay null, so the layout's own texts remain and OK only closes the dialog.
        Bundle b = mIntent.getBundleExtra(BUNDLE_DOWNLOAD);
        if(b != null) {
            mTitleString = b.getString(BUNDLE_DOWNLOAD_TITLE);
            mMessageString = b.getString(BUNDLE_DOWNLOAD_MESSAGE);
            fileName = b.getString(BUNDLE_DOWNLOAD_FILENAME);
            mPath = b.getString(BUNDLE_DOWNLOAD_PATH);
        }

        setContentView(R.layout.common_alert_dialog);
        mTitle = (TextView) findViewById(R.id.common_dialog_title);
        mMessage = (TextView) findViewById(R.id.common_dialog_message);
        // A null or empty string keeps whatever text the layout already sets.
        if(mTitleString != null && !mTitleString.equals("")) {
            mTitle.setText(mTitleString);
        }
        if(mMessageString != null && !mMessageString.equals("")) {
            mMessage.setText(mMessageString);
        }

        mOkButton = (Button) findViewById(R.id.common_dialog_ok);
        mOkButton.setFocusable(false);
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes whether or not a file name was supplied and whether or not the
                // install was started.
                if(fileName != null && !fileName.equals("")) {
                    install(fileName);
                }
                finish();
            }
        });

        mCancelButton = (Button) findViewById(R.id.common_dialog_cancel);
        mCancelButton.setFocusable(false);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
