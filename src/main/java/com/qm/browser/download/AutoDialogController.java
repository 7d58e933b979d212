package com.qm.browser.download;

import android.content.Context;
import android.content.Intent;

/**
 * Follows the network for the downloads (NetworkManager hands it each connectivity change):
 * without a network the running downloads pause; on Wi-Fi the paused ones come back and the
 * queue runs on; on mobile data the automatically resumed ones pause until the user agrees in
 * DownloadAutoDialog.
 */
public class AutoDialogController {

    // a network is up, so a finished or paused download may start the next queued one
    public static boolean sessionActive = false;
    // the queue may run on this network (always on Wi-Fi, on mobile data once the user agreed)
    public static boolean sessionFlag = false;
    // the queue was resumed automatically, so a move to mobile data asks the user once
    public static boolean autoDialogPending = false;

    private boolean autoEnabled = true;
    private boolean checkDone = false;
    private boolean suppressed = false;

    public static void setSessionFlag(boolean flag) {
        sessionFlag = flag;
    }

    public void setAutoEnabled(boolean enabled) {
        autoEnabled = enabled;
    }

    public void setCheckDone(boolean done) {
        checkDone = done;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * This also clears the static flags, which every instance shares.
     */
    public void reset() {
        sessionActive = false;
        sessionFlag = false;
        autoDialogPending = false;
        autoEnabled = true;
        checkDone = false;
        suppressed = false;
    }

    public void onNetworkChanged(Context context, Intent intent, boolean wifiConnected, boolean mobileConnected) {
        DownloadManager manager = DownloadManager.getInstance();
        // Before DownloadManager exists a change is ignored, and all flags keep their values.
        if (manager == null) {
            return;
        }
        sessionActive = wifiConnected || mobileConnected;
        if (wifiConnected) {
            sessionFlag = true;
            manager.resumeStopped();
            manager.resumeQueue();
        } else if (mobileConnected) {
            // On mobile data the queue may run only once the user has agreed (checkDone).
            sessionFlag = checkDone;
            // Downloads are paused only when some are running. With nothing active, no dialog
            // opens.
            if (!checkDone && manager.countActive() > 0) {
                manager.pauseAll();
                if (autoEnabled && !suppressed && autoDialogPending) {
                    // The flag is cleared before the dialog starts, so a second switch to mobile
                    // data before the user answers opens no second dialog.
                    autoDialogPending = false;
                    Intent dialog = new Intent(context, DownloadAutoDialog.class);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialog);
                }
            }
        } else {
            manager.cancelAll();
        }
    }
}
