package com.qm.browser.uiframe;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog in the given style showing the given view. A width or height of 0 keeps the window's
 * own size (wrap content).
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            // Zero and negative sizes both mean wrap content. For example, (0, 400) wraps the
            // width and is 400 px high.
            window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
