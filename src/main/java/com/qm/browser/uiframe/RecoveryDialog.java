/*
 * Shows a recovery prompt as an AlertDialog whose window is restyled and filled with a custom
 * layout when show() runs, instead of using the builder's content. Touching outside does not close
 * it. The recover button and the cancel image each cancel the dialog and then call the matching
 * method on the listener given to setListener, so that listener should be set before the dialog is
 * shown.
 */
package com.qm.browser.uiframe;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.qm.browser.R;
import com.qm.browser.utils.DisplayUtils;

/**
 * 恢复状态的对话框。
 */
public class RecoveryDialog {

    private Context context;
    private AlertDialog dialog;
    private RecoveryListener listener;

    /**
     * 构造方法
     * @param context 用于界面展示
     */
    public RecoveryDialog(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 设置是否恢复或者取消的监听器
     * @param listener 监听器
     */
    public void setListener(RecoveryListener listener) {
        this.listener = listener;
    }

    /**
     * 显示对话框
     */
    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0f;
        // The dialog window is centred by default, so a positive y moves it down. If the screen is
        // 1920 px tall and dpToPx gives 306 px, then y = 960 - 306 = 654 px below the centre,
        // which puts the dialog near the bottom edge.
        lp.y = DisplayUtils.getScreenHeight(context) / 2 - DisplayUtils.dpToPx(context, 102.0F);
        window.setAttributes(lp);
        window.setContentView(R.layout.recovery_state_dialog);

        Button recoveryButton = (Button) window.findViewById(R.id.dialog_recovery_button);
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before the listener is called, so it is already closing
                // when the listener opens other UI.
                dialog.cancel();
                listener.onRecover();
            }
        });

        ImageView cancelButton = (ImageView) window.findViewById(R.id.dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onCancel();
            }
        });
    }

    public interface RecoveryListener {
        void onRecover();
        void onCancel();
    }
}
