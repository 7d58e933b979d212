/*
 * Lets the user confirm or edit the name of a file about to be downloaded, then queues it with the
 * download manager. onCreate reads the request from the intent extras and derives a name from
 * Content-Disposition or the URL. It URL-decodes the name with a GB2312 retry, strips any
 * directories and may append .jpg before filling the edit box. Both buttons and onDestroy switch
 * mobile-data permission back off.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qm.browser.R;
import com.qm.browser.main.AppSessionManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class DownloadDialog extends Activity {

    private String url = "";
    private String userAgent = "";
    private String contentDisposition = "";
    private String mimetype = "";
    private String referer = "";
    private long contentLength = 0;
    private Context context;

    /**
     * True when every character of the string can be encoded in GB2312. A U+FFFD replacement
     * character cannot be, so names that decoded badly return false.
     */
    public static boolean isGB2312(String str) {
        Charset set = Charset.forName("GB2312");
        CharsetEncoder encoder = set.newEncoder();
        return encoder.canEncode(str);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSessionManager.create(this);
        AppSessionManager.getInstance().initConfig();
        AppSessionManager.getInstance().initServices();
        context = this;

        setContentView(R.layout.download_dialog);
        Bundle extras = getIntent().getExtras();
        // Without extras the layout is shown, but no name is filled in and the buttons get no
        // listeners.
        if(extras != null) {
            url = extras.getString("url");
            userAgent = extras.getString("userAgent");
            contentDisposition = extras.getString("contentDisposition");
            mimetype = extras.getString("mimetype");
            contentLength = extras.getLong("contentLength");
            referer = extras.getString("referer");
            final EditText fileNameEdit = (EditText) findViewById(R.id.dl_diglog_setfilename);
            String fileNameString = null;

            String str = "attachment;";
            // For attachment; filename="report.pdf" the text after the first quote is cut at the
            // next quote, giving report.pdf. An unquoted value keeps everything after filename=,
            // so filename=a.txt; size=3 yields "a.txt; size=3".
            if(contentDisposition != null && contentDisposition.contains(str)) {
                // content disposition is for naming
                int startindex = contentDisposition.indexOf(str) + str.length();
                String subString = contentDisposition.substring(startindex);
                str = "filename=";
                if(subString.contains(str)) {
                    startindex = subString.indexOf(str) + str.length();
                    subString = subString.substring(startindex);
                    fileNameString = subString;
                    str = "\"";
                    if(subString.startsWith(str)) {
                        startindex = str.length();
                        subString = subString.substring(startindex);
                        fileNameString = subString;
                        str = "\"";
                        if(subString.contains(str)) {
                            int endindex = subString.indexOf(str);
                            subString = subString.substring(0, endindex);
                            fileNameString = subString;
                        }
                    }
                }
            }

            if(fileNameString == null) {
                // Grid-item download links take the last path segment up to the first '&', so
                // .../app.apk&type=browser_griditem_download gives app.apk.
                str = "type=browser_griditem_download";
                if(url.contains(str)) {
                    int startindex = url.lastIndexOf("/") + 1;
                    str = "&";
                    String subString = url.substring(startindex);
                    fileNameString = subString;
                    if(subString.contains(str)) {
                        int endindex = subString.indexOf(str);
                        subString = subString.substring(0, endindex);
                        fileNameString = subString;
                    }
                }
            }

            if(fileNameString == null) {
                final int startindex = url.lastIndexOf("/") + 1;
                String subString = url.substring(startindex);
                fileNameString = subString;
                str = "?";
                if(subString.contains(str)) {
                    final int endindex = subString.indexOf(str);
                    subString = subString.substring(0, endindex);
                    fileNameString = subString;
                }
            }

            // the GB2312 retry decodes the still-encoded name
            String encodedName = fileNameString;
            try {
                // The one-argument decode uses the platform default charset, which is UTF-8 on
                // Android.
                fileNameString = URLDecoder.decode(fileNameString);
            } catch (IllegalArgumentException e) {
                // a stray '%' keeps the name as it came
            }
            if(fileNameString != null && !fileNameString.equals("")) {
                // If the decoded name holds characters outside GB2312, such as replacement
                // characters left by bytes that were not valid UTF-8, the still-encoded name is
                // decoded again as GB2312. If that decode fails, the first result is kept.
                if(!isGB2312(fileNameString)) {
                    try {
                        fileNameString = URLDecoder.decode(encodedName, "GB2312");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                // Backslashes become slashes so that getName keeps only the last segment, e.g.
                // ..\sub\a.txt becomes a.txt, leaving no directory part in the name.
                fileNameString = new File(fileNameString.replace('\\', '/')).getName();
            }

            // Only a mimetype of exactly "image/" triggers this. In that case .jpg is added when
            // the name has no dot, or when the text from the last dot, dot included, is not 4 or 5
            // characters long. So photo.jpeg stays as it is, but a.b becomes a.b.jpg.
            if(mimetype.equals("image/")) {
                if(fileNameString.lastIndexOf(".") < 0) {
                    fileNameString = fileNameString + ".jpg";
                } else if(fileNameString.length()-fileNameString.lastIndexOf(".") > 5||
                        fileNameString.length()-fileNameString.lastIndexOf(".") < 4){
                    fileNameString = fileNameString + ".jpg";
                }
            }

            fileNameEdit.setText(fileNameString);
            Button dialogOk = (Button) findViewById(R.id.dl_diglog_ok);
            Button dialogCancel = (Button) findViewById(R.id.dl_diglog_cancel);

            dialogOk.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The edited text is passed on, not the derived name. When promptReplace
                    // returns true, the download is not added here.
                    String fileNameString = fileNameEdit.getText().toString();
                    if(!DownloadManager.getInstance().promptReplace(fileNameString, url, userAgent,
                            contentDisposition, mimetype, contentLength, referer)) {
                        DownloadManager.getInstance().addDownloadWithDefaults(url, userAgent,
                            contentDisposition, mimetype, fileNameString, contentLength, 0, 0, referer);
                    }
                    finish();
                    DownloadManager.getInstance().setMobileDataAllowed(false);
                }
            });

            dialogCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    DownloadManager.getInstance().setMobileDataAllowed(false);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Resetting here as well covers the dialog closing without either button being tapped.
        DownloadManager.getInstance().setMobileDataAllowed(false);
        super.onDestroy();
    }
}
