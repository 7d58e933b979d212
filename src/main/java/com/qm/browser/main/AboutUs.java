/*
 * Screen that shows the app version and a privacy line with two tappable parts, each opening
 * PrivacyActivity. onCreate removes the title bar, sets the layout and then calls initView.
 * initView reads the version, makes the title bar close the screen, and builds the clickable,
 * colored spans. The pause, resume and destroy overrides only call through to super.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qm.browser.R;

public class AboutUs extends Activity {

    private TextView tvAboutUs;

    private TextView tvAboutContent;
    
    private RelativeLayout rlBack;
    /**
     * Reads versionName for this package; any exception, such as the package lookup failing, is
     * swallowed and leaves the empty string, so the label then shows only its prefix.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    private void initView() {
    	// The whole title bar acts as the back button.
    	rlBack = (RelativeLayout)findViewById(R.id.search_title_bar);
        tvAboutUs = (TextView) findViewById(R.id.tv_about_us);
        tvAboutContent = (TextView) findViewById(R.id.tv_about_us_content);
        tvAboutContent.setText("版本："+getAppVersionName(this));

        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        TextView tv = findViewById(R.id.priva_cc);
        // The span offsets below index into this resource text, so every translation must keep the
        // linked words at [0,5) and [7,11); a string shorter than 11 characters makes setSpan
        // throw.
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.privacy_abc));
            //设置文字链接
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AboutUs.this, PrivacyActivity.class);
                // The two links differ only in this "from" extra: "2" for the first span, "1" for
                // the second.
                intent.putExtra("from", "2");
                startActivity(intent);
            }
        };

        builder.setSpan(clickableSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //0到5为链接文字的下标
        //设置文字的前景色
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#009ad6"));
        builder.setSpan(colorSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //设置文字链接
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AboutUs.this, PrivacyActivity.class);
                intent.putExtra("from", "1");
                startActivity(intent);
            }
        };

        // End offsets are exclusive, so this link covers characters 7 through 10.
        builder.setSpan(clickableSpan1, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //设置文字的前景色
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#009ad6"));
        builder.setSpan(colorSpan1, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(builder);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.activity_about_us);
        
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
