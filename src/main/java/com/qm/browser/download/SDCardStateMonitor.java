package com.qm.browser.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Storage changes (registered by DownloadManager): when the card goes away, running downloads
 * are paused and DownloadWarningDialog says why; the downloads screen learns whether the card is
 * usable.
 */
public class SDCardStateMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager manager = DownloadManager.getInstance();
        String action = intent.getAction();
        // Without a DownloadManager instance there is nothing to pause or report, and a null
        // action cannot match any storage broadcast.
        if (manager == null || action == null) {
            return;
        }
        boolean lost = action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equals(Intent.ACTION_MEDIA_SHARED) || action.equals(Intent.ACTION_MEDIA_EJECT);
        // Any other storage action leaves both the downloads and the screen as they are.
        if (!lost && !action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            return;
        }
        // The warning appears only when something was running. A lost card with no running
        // downloads only updates the screen.
        if (lost && manager.countRunning() > 0) {
            manager.cancelAll();
            Intent warning = new Intent(context, DownloadWarningDialog.class);
            // the storage state (1 not available, 2 read-only) is also the warning's type
            warning.putExtra("DOWNLOAD_WARNING_TYPE", manager.getStorageState() == 2 ? 2 : 1);
            warning.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(warning);
        }
        // The screen is updated on mount too, so a card that comes back marks it usable again.
        DownloadsListActivity screen = DownloadsListActivity.INSTANCE;
        if (screen != null) {
            screen.setSdCardOk(!lost);
            screen.notifyDataChanged();
        }
    }
}
