/*
 * Shows one of two HTML string resources in a scrollable TextView. The choice comes from the
 * "from" intent extra: "2" selects the user agreement, and any other value selects the privacy
 * policy.
 */
package com.qm.browser.main;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.qm.browser.R;

public class PrivacyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView content = (TextView) findViewById(R.id.content);
        String from = getIntent().getStringExtra("from");
        // The "from" extra must be set. SplashActivity always passes "1" or "2".
        if(from.equals("2")){
            content.setText(Html.fromHtml(getResources().getString(R.string.user_agreement)));
        }else{
            content.setText(Html.fromHtml(getResources().getString(R.string.privacy_policy)));
        }
        // Lets the TextView scroll its own long text without a surrounding ScrollView.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
