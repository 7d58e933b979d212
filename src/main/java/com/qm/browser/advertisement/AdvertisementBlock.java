/*
 * Builds one advert slot: a FrameLayout that holds either a rotating image-advert view or a
 * two-row text-advert view, with an optional close button on top. The constructor queries
 * AdvertManager at once and starts a Timer that fetches again after 5 seconds, then at the zone's
 * expire interval. Results reach the handler as message 1: arg1 3 carries an image list, 2 a text
 * list, and 4 empties the slot. Only one child view is kept at a time, because each show method
 * releases both children before building the new one. pause, resume and destroy pass on to
 * whichever child exists.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qm.browser.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementBlock implements View.OnClickListener {
    private int blockId;
    private int zoneId;
    /**
     * Never assigned in this class, so both show methods pass 0 as the third argument of start.
     */
    private int position;

    private Context context = null;
    private AdvertCallback listener = null;

    private FrameLayout container = null;
    private AdvertisementImageView imageView = null;
    private AdvertisementTextView textView = null;
    private Timer timer = null;
    private ImageView closeButton = null;
    private boolean showClose = false;
    private boolean showBackground = false;
    /**
     * Starts true. Only onClick clears it and nothing sets it back, so a closed slot ignores every
     * later result.
     */
    private boolean active = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the block. Field
     * initializers run before the constructor body, so the handler already exists when it is
     * passed to AdvertManager below.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    if (!AdvertisementBlock.this.active) {
                        return;
                    }
                    // The three arg1 checks are independent: 3 shows obj as image adverts, 2 shows
                    // it as text adverts, and 4 empties the container. A null obj with 3 or 2
                    // changes nothing.
                    if ((msg.arg1 == 3) && (msg.obj != null)) {
                        AdvertisementBlock.this.showImageAds((List<ImageAdvert>)msg.obj);
                    }
                    if (msg.arg1 == 2 && msg.obj != null) {
                        AdvertisementBlock.this.showTextAds((List<AdvertTextItem>)msg.obj);
                    }
                    if (msg.arg1 == 4) {
                        AdvertisementBlock.this.container.removeAllViews();
                    }
            }
        }
    };

    public AdvertisementBlock(Context context, AdvertCallback listener, int blockId, int zoneId, boolean hasClose, boolean hasBackground) {
        this.context = context;
        this.listener = listener;
        this.blockId = blockId;
        this.zoneId = zoneId;
        this.showClose = hasClose;
        this.showBackground = hasBackground;

        this.container = new FrameLayout(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.container.setLayoutParams(params);
        if (this.showBackground) this.container.setBackgroundColor(Color.WHITE);

        AdvertManager.getInstance().queryAdvertsAsync(this, this.handler, zoneId, blockId);

        this.timer = new Timer("AdvertisementBlock");
        TimerTask task = new TimerTask() {
            public void run() {
                if (AdvertManager.getInstance() != null)
                    AdvertManager.getInstance().fetchAdvertsAsync(AdvertisementBlock.this, AdvertisementBlock.this.handler, zoneId, blockId);
            }
        };
        // The task runs on the Timer's own thread, not the UI thread. Its first run comes after
        // 5000 ms and it then repeats every getExpireTime(zoneId) ms, a period that
        // java.util.Timer requires to be positive.
        this.timer.schedule(task, 5000L, AdvertManager.getInstance().getExpireTime(zoneId));
    }

    /**
     * Both children are released first, whichever kind was showing, which stops their rotation
     * threads and lets each report its current item as shown. removeAllViews then also drops any
     * old close button.
     */
    public void showImageAds(List<ImageAdvert> items) {
        if (this.imageView != null) {
            this.imageView.release();
            this.imageView = null;
        }

        if (this.textView != null) {
            this.textView.release();
            this.textView = null;
        }

        this.imageView = new AdvertisementImageView(this.context);
        this.imageView.start(items, this.listener, this.position, this.zoneId);

        this.container.removeAllViews();
        this.container.addView(this.imageView);

        // The button is added after the advert, so the FrameLayout draws it on top. A new button
        // is made each time because removeAllViews discarded the previous one.
        if (this.showClose) {
            this.closeButton = new ImageView(this.context);
            this.closeButton.setOnClickListener(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Right and vertically centred puts the close button at the end of the banner.
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            this.closeButton.setBackgroundResource(R.drawable.close_tab);
            this.closeButton.setLayoutParams(params);
            this.container.addView(this.closeButton);
        }
    }

    /**
     * Works like showImageAds, with the same teardown order and close button, but for text
     * adverts.
     */
    public void showTextAds(List<AdvertTextItem> items) {
        if (this.textView != null) {
            this.textView.release();
            this.textView = null;
        }

        if (this.imageView != null) {
            this.imageView.release();
            this.imageView = null;
        }

        this.textView = new AdvertisementTextView(this.context);
        this.textView.start(items, this.listener, this.position, this.zoneId);

        this.container.removeAllViews();
        this.container.addView(this.textView);

        if (this.showClose) {
            this.closeButton = new ImageView(this.context);
            this.closeButton.setOnClickListener(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            this.closeButton.setBackgroundResource(R.drawable.close_tab);
            this.closeButton.setLayoutParams(params);
            this.container.addView(this.closeButton);
        }
    }

    /**
     * Releases whichever child exists and cancels the timer so no more periodic fetches run.
     * Views, fields and the active flag are left as they are.
     */
    public void destroy() {
        if (this.textView != null) {
            this.textView.release();
        }

        if (this.imageView != null) {
            this.imageView.release();
        }

        if (this.timer != null)
            this.timer.cancel();
    }

    public FrameLayout getContainer() {
        return this.container;
    }

    /**
     * This only sets a flag in the child. Its rotation thread keeps running and just stops posting
     * ticks.
     */
    public void pause() {
        if (this.textView != null) {
            this.textView.pause();
        }
        if (this.imageView != null)
            this.imageView.pause();
    }

    /**
     * Makes the same query the constructor makes. The result still goes through the handler, so it
     * is ignored once the slot is closed.
     */
    public void refresh() {
        AdvertManager.getInstance().queryAdvertsAsync(this, this.handler, this.zoneId, this.blockId);
    }

    public void resume() {
        if (this.textView != null) {
            this.textView.resume();
        }
        if (this.imageView != null)
            this.imageView.resume();
    }

    /**
     * Closing marks the slot inactive so later fetch results are ignored, then tells the listener
     * that the slot was closed.
     */
    public void onClick(View v) {
        this.active = false;
        this.container.removeAllViews();
        this.listener.onAdvertClosed(true);
    }
}
