/*
 * Shows a 50dp banner that rotates through image adverts: a full-size ImageView with a single-line
 * white TextView over it. start picks the starting item and launches a RotateTask thread. Every 5
 * seconds that thread posts message 1, and the handler then calls showCurrent on the UI thread to
 * load the current item's image with Universal Image Loader. If a load is still running after 800
 * ms, message 2 shows the item's text instead; message 3 and load completion clear that text.
 * pause and resume only gate the ticks and index moves, and release records the shown item and
 * stops everything.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qm.browser.R;
import com.qm.browser.utils.DisplayUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class AdvertisementImageView extends RelativeLayout implements View.OnClickListener {
    //异步加载框架
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    private ImageView imageView = null;
    private List<ImageAdvert> items = null;
    /**
     * Written by the RotateTask thread and read on the UI thread by showCurrent, onClick and
     * release.
     */
    private int index = 0;
    private RotateTask rotateTask = null;

    private AdvertCallback listener = null;
    private boolean toggle = true;
    private boolean paused = false;
    private TextView textView = null;
    private int zoneId = -1;

    /**
     * This constructor builds no child views, so imageView and textView stay null and start or
     * showCurrent would fail.
     */
    public AdvertisementImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvertisementImageView(Context context) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 50.0F)));

        this.imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.imageView.setLayoutParams(params);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.imageView.setOnClickListener(this);
        addView(this.imageView);

        this.textView = new TextView(context);
        LayoutParams tparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.textView.setGravity(Gravity.CENTER_VERTICAL);
        tparams.leftMargin = DisplayUtils.dpToPx(context, 67.0F);
        this.textView.setTextColor(Color.parseColor("#FFFFFF"));
        this.textView.setTextSize(13.0F);
        this.textView.setSingleLine();
        addView(this.textView, tparams);

        // ImageLoader is a process-wide singleton, so this init applies to every user of
        // ImageLoader.getInstance(), including the field above.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
        ImageLoader.getInstance().init(config);

        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha. navadimg is shown while
        // an image loads and when a load fails, and EXACTLY scales the decoded image to the target
        // size.
        this.displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.drawable.navadimg).showImageOnFail(R.drawable.navadimg).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory().displayer(new SimpleBitmapDisplayer()).build();
    }

    public void release() {
        // Reports the advert now showing, which depends on items and index, so it must run before
        // the list is cleared and index is reset below.
        if ((this.items != null) && (this.items.get(this.index) != null) && (AdvertManager.getInstance() != null)) {
            AdvertManager.getInstance().updateImageShowState(this.items.get(this.index).getBlockId(), this.items.get(this.index).getAdId());
        }

        // Nulling the handler stops RotateTask from posting, because that thread reads the field
        // on each cycle. Pending ticks and placeholder messages are removed first.
        if (this.handler != null) {
            if (this.handler.hasMessages(1)) {
                this.handler.removeMessages(1);
            }

            if (this.handler.hasMessages(2)) {
                this.handler.removeMessages(2);
            }

            this.handler = null;
        }

        if (this.rotateTask != null) {
            this.rotateTask.cancel();
            this.rotateTask = null;
        }

        // clear() empties the same list object that was passed to start.
        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }

        this.index = 0;
    }

    /**
     * index becomes the first item whose show flag is 1; for example, flags 0, 0, 1 give 2. If no
     * flag is 1, index keeps its current value, which is 0 on a new or released view.
     */
    public void start(List<ImageAdvert> items, AdvertCallback listener, int blockId, int zoneId) {
        this.items = items;
        this.listener = listener;
        this.zoneId = zoneId;

        int i = 0;
        for (ImageAdvert item: this.items) {
            if (item.getShow() == 1) {
                this.index = i;
                break;
            }
            i++;
        }

        this.rotateTask = new RotateTask();
        // Each call to start spawns a new thread, which runs until release cancels its task.
        new Thread(this.rotateTask, "AdvertisementImageView").start();
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void onClick(View v) {
        if (this.listener != null)
            this.listener.onAdvertClicked(4, this.zoneId, this.items.get(this.index).getAdUrl(), 1);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // a tick sent just before release() arrives after the list is gone
                    if (AdvertisementImageView.this.items != null)
                        AdvertisementImageView.this.showCurrent();
                    break;
                // Fires only when a load started 800 ms ago has not completed. It clears the image
                // and shows the item's text, or a fixed placeholder when that text is empty.
                case 2:
                    AdvertisementImageView.this.imageView.setImageBitmap(null);

                    if ((AdvertisementImageView.this.items != null) && (AdvertisementImageView.this.items.get(AdvertisementImageView.this.index).getContent() != null) && (AdvertisementImageView.this.items.get(AdvertisementImageView.this.index).getContent().equals("")))
                        AdvertisementImageView.this.textView.setText("加载中...");
                    else {
                        if (AdvertisementImageView.this.items == null) {
                            return;
                        }
                        AdvertisementImageView.this.textView.setText(AdvertisementImageView.this.items.get(AdvertisementImageView.this.index).getContent());
                    }
                    break;
                // Sent by onLoadingComplete when it cancels a pending message 2.
                case 3:
                    AdvertisementImageView.this.textView.setText("");
            }
        }
    };

    /**
     * Worked timing: RotateTask posts a tick, sleeps 5 s, then advances index. With 3 items
     * starting at 0, the banner loads item 0 at 0 s, item 1 at 5 s, item 2 at 10 s and item 0
     * again at 15 s.
     */
    public void showCurrent() {
        this.textView.setText("");
        this.imageLoader.displayImage(this.items.get(this.index).getImageUrl(), this.imageView, this.displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingFailed(String s, View v, FailReason f) {
            }

            @Override
            public void onLoadingComplete(String uri, View imageView, Bitmap bitmap) {
                // If the 800 ms placeholder has not fired yet, it is cancelled and message 3
                // clears the text. The text is cleared here in either case.
                if ((AdvertisementImageView.this.handler != null) && (AdvertisementImageView.this.handler.hasMessages(2))) {
                    AdvertisementImageView.this.handler.removeMessages(2);
                    AdvertisementImageView.this.handler.sendEmptyMessage(3);
                }

                AdvertisementImageView.this.textView.setText("");
            }

            @Override
            public void onLoadingStarted(String uri, View imageView) {
                AdvertisementImageView.this.textView.setText("");
                imageView.setBackgroundResource(R.drawable.navadimg);
                // Schedules the text fallback. A load that completes within 800 ms cancels it
                // above.
                AdvertisementImageView.this.handler.sendEmptyMessageDelayed(2, 800L);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
            }
        });
    }

    public class RotateTask implements Runnable {
        /**
         * Set by release on the UI thread and read by the rotation loop. Being volatile makes the
         * write visible to that thread, so the loop ends.
         */
        private volatile boolean cancelled = false;

        public RotateTask() {
        }

        public void cancel() {
            this.cancelled = true;
        }

        public void run() {
            while (!this.cancelled) {
                // Ticks are skipped while paused, but the loop keeps sleeping so that resuming
                // does not need a new thread.
                // release() nulls the fields on the main thread, so each is read once here.
                Handler ticks = AdvertisementImageView.this.handler;
                if ((ticks != null) && (!AdvertisementImageView.this.paused)) {
                    Message msg = ticks.obtainMessage(1);
                    ticks.sendMessage(msg);
                }

                // An interrupt is only logged; the loop ends only through cancel.
                try {
                    Thread.sleep(5000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (AdvertisementImageView.this.toggle)
                    AdvertisementImageView.this.toggle = false;
                else {
                    AdvertisementImageView.this.toggle = true;
                }

                if (AdvertisementImageView.this.paused)
                    continue;
                List<ImageAdvert> adverts = AdvertisementImageView.this.items;
                // Moves to the next item, wrapping to 0 after the last one, and also sets 0 when
                // items is null.
                if ((adverts != null) && (AdvertisementImageView.this.index < adverts.size() - 1))
                    AdvertisementImageView.this.index += 1;
                else
                    AdvertisementImageView.this.index = 0;
            }
        }
    }

}
