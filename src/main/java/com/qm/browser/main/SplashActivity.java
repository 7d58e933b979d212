/*
 * Launch screen. On the first run it shows a consent dialog with links to the agreement and policy
 * pages. Once consent is stored as "appfirst" false, it checks runtime permissions, shows the
 * splash layout, and after a computed delay opens MainController and finishes. showSplash either
 * requests permissions, with the result handled in show(), or shows the layout right away.
 * onResume posts the delayed jump through jumpToActivity, but only once consent is stored and
 * READ_PHONE_STATE is granted. onPause sets isPaused so that a jump already pending is skipped.
 */
package com.qm.browser.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qm.browser.R;
import com.qm.browser.uiframe.CustomDialog;
import com.qm.browser.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Message code sent by the countdown timer. The handler's switch takes no action on it.
     */
    private static final int COUNTDOWNTIME = 1;
    private Timer timer;
    private TextView tvCountDownTime;
    private static final String[] permissionsArray = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private List<String> permissionsList;
    /**
     * Set when the permission grant arrives in show(). While it is still 0, the elapsed time in
     * jumpToActivity is the full epoch milliseconds, which is far above 4000, so the jump is
     * posted with no delay.
     */
    private long stayTime = 0;
    /**
     * Set in onPause so that a delayed jump still pending after the screen was left returns
     * instead of opening MainController. The runnable clears it again, and so does the next jump
     * posted, which the earlier pause must not cancel.
     */
    private volatile boolean isPaused = false;
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    /**
     * Returning false lets the Handler go on to its own handleMessage after this callback.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case COUNTDOWNTIME:
                    break;
            }
            return false;
        }
    });

    public SplashActivity() {
        permissionsList = new ArrayList<String>();
    }

    /**
     * The dialog cannot be cancelled, so the user must either open system settings or close this
     * screen.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("网络未连接，请检查网络！");
        builder.setCancelable(false);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Finishing after startActivity removes the splash from the back stack, so back from
     * MainController does not return here.
     */
    public void jumpMainactivity(View view) {
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, MainController.class);
        startActivity(intent);
        finish();
    }

    public void jumpToActivity(final boolean isShowAd) {
        Log.e("yys", "=============1111aaaaaaa");
        // Worked delays. If the grant arrived 1000 ms ago, then 1000 < 4000: with isShowAd true
        // the delay is 500 ms, and with false it is 6000 ms. At 4000 ms or more, delayTime stays 0
        // and the jump is posted at once.
        long time = System.currentTimeMillis() - stayTime;
        int delayTime = 0;
        if (time < 4000) {
            if (isShowAd) {
                delayTime = 6000 - 5500;
            } else {

                delayTime = 6000 - 0;
            }
            Log.e("yys", "=============1111aaaaaaa delayTime = " + delayTime);
            // The timer fires at once and then every 6000 ms on its own thread, sending
            // COUNTDOWNTIME to the handler. onPause and onDestroy cancel the timer held in the
            // field.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(COUNTDOWNTIME);
                }
            }, 0, 6000);
        }
        // Runs on the main thread after delayTime. If onPause set isPaused in the meantime, it
        // consumes the flag and leaves MainController unopened.
        isPaused = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("yys", "=============1111cccc = ");
                Intent intent = new Intent();
                if (isPaused) {
                    isPaused = false;
                    return;
                }

                intent.setClass(SplashActivity.this, MainController.class);
                startActivity(intent);
                // Finishing keeps the splash out of the back stack, as jumpMainactivity does.
                finish();
            }
        }, delayTime);
        Log.e("yys", "=============1111dddd = ");
    }

    private void loadBaiTong() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "appfirst" reads as true until it has been stored, so a fresh install shows the consent
        // dialog.
        boolean isf = PrefsHelper.getInstance(this).getBoolean("appfirst", true);
        Log.e("yys", "=============111111111=================== isf = " + isf);
        if (isf) {
            Log.e("yys", "=============11111qqqq=================== isf = " + isf);
            View view = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
            final CustomDialog customDialog1 = new CustomDialog(this, 0, 0, view, R.style.DialogTheme);

            TextView pri_number = (TextView) view.findViewById(R.id.pri_con);

            // The offsets 107–113 and 114–120 are character positions in privacy_simple. If that
            // string changes, these offsets must change with it: a wrong range puts the links on
            // the wrong words, and a string shorter than 120 characters makes setSpan throw
            // IndexOutOfBoundsException.
            SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.privacy_simple));
            // First link: PrivacyActivity with from "2", which shows the user agreement.
            str.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent startIntent1 = new Intent(SplashActivity.this, PrivacyActivity.class);
                            startIntent1.putExtra("from", "2");
                            startActivity(startIntent1);
                        }
                    },
                    107, 113, //start，end
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Colours the same range as the link so that it looks clickable.
            str.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#009ad6")),
                    107,113,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Second link: from "1", which PrivacyActivity treats as the privacy policy.
            str.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent startIntent1 = new Intent(SplashActivity.this, PrivacyActivity.class);
                            startIntent1.putExtra("from", "1");
                            startActivity(startIntent1);
                        }
                    },
                    114, 120, //start，end
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#009ad6")),
                    114,120,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            pri_number.setText(str);
            // Without LinkMovementMethod, taps on the ClickableSpans would not call their onClick.
            pri_number.setMovementMethod(LinkMovementMethod.getInstance());

            TextView cancel = (TextView) view.findViewById(R.id.btn_cl);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining closes the screen without storing consent, so the dialog comes
                    // back on the next launch.
                    finish();
                }
            });
            TextView btn_tr = (TextView) view.findViewById(R.id.btn_tr);
            btn_tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showSplash runs before "appfirst" is stored as false, with isShowAd true. If
                    // all permissions are already held, it posts the jump itself through
                    // jumpToActivity(false), which gives a 0 ms delay because stayTime is still 0.
                    showSplash(SplashActivity.this, true);
                    PrefsHelper.getInstance(SplashActivity.this).putBoolean("appfirst", false);
                    customDialog1.dismiss();
                }
            });

            Log.e("yys", "=============1111bbb=================== isf = " + isf);
            // Not cancelable, so the dialog closes only through one of its two buttons.
            customDialog1.setCancelable(false);
            customDialog1.show();
            Log.e("yys", "=============11111ccc=================== isf = " + isf);
        } else {
            // Consent was already given, so go straight to the permission check; onResume posts
            // the jump.
            showSplash(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back, by returning true, keeps the user on the splash until the jump.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before consent nothing is scheduled. After consent, isPaused makes the pending delayed
        // jump skip.
        boolean isf = PrefsHelper.getInstance(this).getBoolean("appfirst", true);
        if (isf) {
            return;
        }
        isPaused = true;

        // Stops the countdown. Only the next jumpToActivity creates a new timer.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code passes through unchanged, and show() acts only on
        // MY_PERMISSIONS_REQUEST_READ_PHONE_STATE.
        show(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isf = PrefsHelper.getInstance(this).getBoolean("appfirst", true);
        if (isf) {
            return;
        }
        // From API 23 the jump waits until READ_PHONE_STATE is granted; below that level
        // permissions are granted at install. isPaused is passed as isShowAd, so after a pause the
        // 500 ms delay applies inside the 4000 ms window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only READ_PHONE_STATE is checked here, not the two storage permissions that
            // showSplash requests.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                loadBaiTong();
                jumpToActivity(isPaused);
            }
        } else {
            loadBaiTong();
            jumpToActivity(isPaused);
        }
    }

    public void show(int requestCodes, String[] permissions,
                     int[] grantResults) {
        switch (requestCodes) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:

                // ok stays true only if every grant result equals PERMISSION_GRANTED.
                boolean ok = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ok = false;
                    }
                }

                if (ok) {
                    Log.e("yys", "call phone stats  ok");
                    // Marks the moment of the grant. jumpToActivity measures its 4000 ms window
                    // from here.
                    stayTime = System.currentTimeMillis();
                    setContentView(R.layout.splash);
                    mContext = this;
                    splash_ll = (LinearLayout) findViewById(R.id.splash_ll);
                    tvCountDownTime = (TextView) findViewById(R.id.tv_Count_Down);
                    showAd();
                } else {
                    // Any denied permission shows a toast and closes the screen instead of showing
                    // the splash.
                    Toast.makeText(this, "开启星舟应用市场的权限", Toast.LENGTH_LONG).show();
                    finish();
                    Log.e("yys", "call phone stats  fail");
                }
                break;

            default:
                break;
        }

    }

    public void showAd() {
        Log.e("yys", "kfzxhad   splash showAd");
    }

    /**
     * Requests any missing permissions; otherwise shows the splash layout and,
     * when asked, schedules the jump to the main screen.
     */
    public void showSplash(final Activity activity, final boolean isShowAd) {
        // Rebuilt on each call, so it lists only the permissions still missing at this moment.
        mPermissionList.clear();
        Log.e("yys", "LovelyActivity1111111111111111====================");
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {
            // All three permissions are requested, not only the missing ones, under the request
            // code that show() handles.
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            Log.e("yys", "call phone stats  ok");
            setContentView(R.layout.splash);
            mContext = this;
            splash_ll = (LinearLayout) findViewById(R.id.splash_ll);
            tvCountDownTime = (TextView) findViewById(R.id.tv_Count_Down);
            showAd();
            // Only the consent button passes true. Returning users reach this from onCreate with
            // false, and onResume posts their jump.
            if (isShowAd) {
                jumpToActivity(false);
            }
        }
    }

    /**
     * showSplash checks these three, and all must be granted before the splash layout is shown.
     */
    String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Filled by showSplash with the entries of permissions that are not yet granted.
     */
    List<String> mPermissionList = new ArrayList<>();
    private final int mRequestCode = 100;

    private static Activity mContext;
    private static LinearLayout splash_ll;
    private boolean isBaiTongGet = false;
}
