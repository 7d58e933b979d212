/*
 * Abstract base that holds back a subclass's content until a privacy dialog is accepted and
 * runtime permissions are granted. On a first launch onCreate shows a non-cancelable dialog;
 * accepting, or any later launch, calls initPermission. If any of the three permissions is missing
 * it requests them and waits for the result callback; once all are granted, getLayoutResId,
 * initViews and action run in that order, with action receiving the saved state Bundle. Declining
 * the dialog or denying any permission finishes the activity without ever setting content.
 */
package com.qm.browser.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.uiframe.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Requested as a group: if any one is missing, all three are requested again.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    /**
     * Rebuilt on each initPermission call; only its size decides whether a request is made.
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Results carrying any other request code are left to super.
     */
    private final int mRequestCode = 100;//权限请求码
    /**
     * Kept so action still gets the Bundle when setup runs later from the permission callback.
     */
    Bundle msavedInstanceState = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclass hook that runs before super.onCreate; the default does nothing.
        onStartCreate();
        super.onCreate(savedInstanceState);
        msavedInstanceState = savedInstanceState;
        // The session is created and its config initialized before the first-launch flag is read.
        AppSessionManager.create(this);
        AppSessionManager.getInstance().initConfig();
        if (ConfigManager.isAppFirst(true)) {
            View inflate = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
            final CustomDialog dialog = new CustomDialog(this,0,0,inflate,R.style.DialogTheme);
            TextView tv = inflate.findViewById(R.id.pri_con);
            // The link offsets index into this resource text, so it must keep the linked words at
            // [107,113) and [114,120); text shorter than 120 characters makes setSpan throw.
            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.privacy_simple));
            //设置文字链接
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(BaseActivity.this, PrivacyActivity.class);
                    intent.putExtra("from", "2");
                    startActivity(intent);
                }
            };

            builder.setSpan(clickableSpan, 107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //107到113为链接文字的下标
            //设置文字的前景色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#009ad6"));
            builder.setSpan(colorSpan, 107, 113, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //设置文字链接
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(BaseActivity.this, PrivacyActivity.class);
                    intent.putExtra("from", "1");
                    startActivity(intent);
                }
            };

            builder.setSpan(clickableSpan1, 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //设置文字的前景色
            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#009ad6"));
            builder.setSpan(colorSpan1, 114, 120, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(builder);
            // Without LinkMovementMethod the ClickableSpans get no taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            TextView tv1 = inflate.findViewById(R.id.btn_cl);
            TextView tv2 = inflate.findViewById(R.id.btn_tr);
            tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining closes the activity and leaves the first-launch flag set, so the
                    // dialog returns on the next launch.
                    finish();
                }
            });
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission request is asynchronous, so the flag is cleared whatever the
                    // user then grants; a later launch goes straight to the permission check.
                    initPermission();
                    ConfigManager.setAppFirst(false);
                    dialog.dismiss();
                }
            });
            // Back and outside touches cannot dismiss it; the user must pick a button.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            initPermission();
        }
    }

    //接收返回（授权结果）
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("yys", "onRequestPermissionsResult ====== mRequestCode = " + requestCode);
        if(mRequestCode == requestCode){
            boolean hasPermissionDismiss = false;
            for (int i =0;i<grantResults.length;i++){
                // A single denial is enough to close the activity.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {//有权限没有通过
                    hasPermissionDismiss = true;
                }
            }
            Log.e("yys","onRequestPermissionsResult ====== hasPermissionDismiss = " +  hasPermissionDismiss);
            if (hasPermissionDismiss)
            {//如果有没有被允许的权限
                finish();
            }else{
                // Same three steps, in the same order, as the granted branch of initPermission, so
                // both paths end in identical setup.
                setContentView(getLayoutResId());
                initViews();
                action(msavedInstanceState);
            }

        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    private void initPermission()
    {
        mPermissionList.clear();//清空未授予的权限列表
        Log.e("yys","LovelyActivity1111111111111111====================");
        for (int i = 0;i<permissions.length;i++){
            // Example: if only external storage write is missing, the list holds one entry, its
            // size is above zero, and all three permissions are requested.
            if (ContextCompat.checkSelfPermission(this,permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);//添加还未授予的权限
            }
        }
        //申请权限
        if (mPermissionList.size()>0){//有权限没有通过，需要申请
            // Content is not set here; setup waits for onRequestPermissionsResult with the
            // matching code.
            ActivityCompat.requestPermissions(this,permissions,mRequestCode);
        }else{
            //说明权限都已经通过，可以做你想做的事情去
            setContentView(getLayoutResId());
            initViews();
            action(msavedInstanceState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onStartCreate(){

    }

    /**
     * Layout to inflate; read only after every permission is granted.
     */
    protected abstract int getLayoutResId();

    protected abstract void initViews();

    /**
     * Receives the Bundle given to onCreate, which is null on a fresh start.
     */
    protected abstract void action(Bundle savedInstanceState);
}
