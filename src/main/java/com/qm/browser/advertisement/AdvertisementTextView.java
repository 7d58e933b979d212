/*
 * Shows a two-row strip of text adverts, each a button with an optional icon, packed to fit the
 * screen width. start picks the first item whose show flag is 1 as startIndex and launches a
 * RotateTask thread. Every 5 seconds while not paused, that thread posts message 1, and the
 * handler then calls populate on the UI thread. populate fills the first row from startIndex,
 * wrapping past the end, until the measured width reaches maxWidth. It then fills the second row
 * from where the first stopped and leaves startIndex there for the next tick. Each button's id is
 * its item index, which onClick uses to find the advert.
 */
package com.qm.browser.advertisement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class AdvertisementTextView extends LinearLayout implements View.OnClickListener {
    private RotateTask rotateTask = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    private LinearLayout firstRow = null;
    private LinearLayout secondRow = null;
    private List<AdvertTextItem> items = null;
    private int index = 0;
    private boolean paused = false;
    private boolean firstPass = true;
    private int startIndex = 0;
    private int widthUsed = 0;
    private int anchorIndex = -1;
    private boolean fresh = true;
    private boolean wrapped = false;
    private Context context = null;
    private AdvertCallback listener = null;
    private int maxWidth = -1;
    private int rowHeight = -1;
    private int padding = -1;
    private int buttonHeight = -1;
    private float textSize = -1.0F;
    private int buttonMargin = -1;

    private int imageWidth = -1;
    private int imageHeight = -1;
    private int imageMargin = -1;
    private int zoneId = -1;

    /**
     * Builds no rows and leaves every size at -1, so populate cannot run on a view made this way.
     */
    public AdvertisementTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvertisementTextView(Context context) {
        super(context);

        this.context = context;

        // Each size is converted from dp once here: the strip is two 25dp rows, buttons are 20dp
        // tall and icons are 35 by 17dp.
        this.maxWidth = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 6.0F));
        this.rowHeight = DisplayUtils.dpToPx(context, 25.0F);
        this.padding = DisplayUtils.dpToPx(context, 6.0F);
        this.buttonHeight = DisplayUtils.dpToPx(context, 20.0F);
        this.textSize = 14.0F;
        this.buttonMargin = this.padding;

        this.imageWidth = DisplayUtils.dpToPx(context, 35.0F);
        this.imageHeight = DisplayUtils.dpToPx(context, 17.0F);
        this.imageMargin = DisplayUtils.dpToPx(context, 4.0F);

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.rowHeight * 2);
        setOrientation(VERTICAL);
        setLayoutParams(cp);
        setBackgroundColor(Color.TRANSPARENT);

        this.firstRow = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.rowHeight);
        this.firstRow.setGravity(Gravity.CENTER_VERTICAL);
        params.leftMargin = this.padding;
        this.firstRow.setLayoutParams(params);
        addView(this.firstRow);

        this.secondRow = new LinearLayout(context);
        LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.rowHeight);
        this.secondRow.setGravity(Gravity.CENTER_VERTICAL);
        sparams.leftMargin = this.padding;
        this.secondRow.setLayoutParams(sparams);
        addView(this.secondRow);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
        ImageLoader.getInstance().init(config);

        // adtexticon_default is shown while an icon loads and when it fails.
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.adtexticon_default).showImageOnFail(R.drawable.adtexticon_default).cacheInMemory().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory().displayer(new SimpleBitmapDisplayer()).build();
    }

    public void release() {
        // Reports the item at startIndex before the list is cleared. After a populate, that index
        // is where the second row stopped.
        if ((this.items != null) && (this.items.get(this.startIndex) != null) && (AdvertManager.getInstance() != null)) {
            AdvertManager.getInstance().updateTextShowState(this.items.get(this.startIndex).getBlockId(), this.items.get(this.startIndex).getAdId());
        }

        // Nulling the handler stops RotateTask from posting ticks, because that thread reads the
        // field on each cycle.
        if (this.handler != null) {
            if (this.handler.hasMessages(1)) {
                this.handler.removeMessages(1);
            }
            this.handler = null;
        }

        if (this.rotateTask != null) {
            this.rotateTask.cancel();
            this.rotateTask = null;
        }

        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }
    }

    public void start(List<AdvertTextItem> items, AdvertCallback listener, int blockId, int zoneId) {
        this.items = items;
        this.listener = listener;
        this.zoneId = zoneId;

        // If no flag is 1, startIndex keeps its current value, which is 0 on a new view.
        int i = 0;
        for (AdvertTextItem item: this.items) {
            if (item.getShow() == 1) {
                this.startIndex = i;
                break;
            }
            i++;
        }

        this.rotateTask = new RotateTask();
        new Thread(this.rotateTask, "AdvertisementTextView").start();
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * The view's id is the item index set in populate, so the URL belongs to the button that was
     * clicked.
     */
    public void onClick(View v) {
        this.listener.onAdvertClicked(4, this.zoneId, this.items.get(v.getId()).getAdUrl(), 1);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // a tick sent just before release() arrives after the list is gone
                    if (AdvertisementTextView.this.items != null)
                        AdvertisementTextView.this.populate();
                    break;
            }
        }
    };


    // Fills both rows with text ads starting at startIndex, moving on as far as the width allows.
    public void populate() {
        // Recomputed on each call as the screen width less 6dp, so a change in screen width
        // applies to the next page.
        this.maxWidth = (DisplayUtils.getScreenWidth(this.context) - DisplayUtils.dpToPx(this.context, 6.0F));
        this.firstRow.removeAllViews();
        // anchorIndex keeps the item the first row began with. The first loop stops when it comes
        // back to it after wrapping, and the second loop stops on reaching it.
        this.anchorIndex = this.startIndex;

        this.firstPass = true;

        int i = this.startIndex;
        do {
            // fresh is true only on entry, so the first iteration, where i equals anchorIndex,
            // does not end the loop at once.
            if ((i >= this.items.size()) || ((!this.fresh) && (this.anchorIndex == i)))
                break;
            ImageView ivc;
            AdvertTextItem item = null;

            try {
                item = this.items.get(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (item == null) break;

            // An icon is added only for a non-empty URL, and it adds imageWidth plus imageMargin
            // to widthUsed.
            if ((item.getIconUrl() != null) && (!item.getIconUrl().equals(""))) {
                ImageView iv = new ImageView(this.context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.imageWidth, this.imageHeight);
                params.rightMargin = this.imageMargin;
                params.gravity = Gravity.CENTER_VERTICAL;
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);

                this.imageLoader.displayImage(item.getIconUrl(), iv, this.displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String s, View v, FailReason f) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View v, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingStarted(String uri, View imageView) {
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {

                    }

                });
                ivc = iv;
                this.widthUsed += this.imageWidth + this.imageMargin;
            } else {
                ivc = null;
            }

            Button btn = new Button(this.context);
            btn.setText(item.getContent());
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
            // bad colour falls back to the same #666666 used when none is given.
            try
            {
                if ((item.getColor() != null) && (!item.getColor().equals(""))) {
                    btn.setTextColor(Color.parseColor(item.getColor()));
                } else
                    btn.setTextColor(Color.parseColor("#666666"));
            } catch (Exception ex) {
                btn.setTextColor(Color.parseColor("#666666"));
            }

            btn.setBackgroundResource(R.drawable.advitembackground);
            btn.setTextSize(this.textSize);
            // The id is the item's index in items, which onClick uses to look up the advert.
            btn.setId(i);
            btn.setOnClickListener(this);

            LinearLayout.LayoutParams btuParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, this.buttonHeight);
            btuParams.rightMargin = this.buttonMargin;
            btuParams.gravity = Gravity.CENTER;
            btn.setGravity(Gravity.CENTER_VERTICAL);

            btn.setLayoutParams(btuParams);

            // measure(0, 0) passes UNSPECIFIED specs, so the button reports the width its text
            // wants. The row budget then adds the horizontal padding and the right margin.
            btn.measure(0, 0);
            int newWidth = btn.getMeasuredWidth() + btn.getPaddingLeft() + btn.getPaddingRight() + this.buttonMargin;
            this.widthUsed += newWidth;

            // The first button of a row is always added, forced to one line with an end ellipsis,
            // so a row is never left empty by a wide item. Example: with maxWidth 1000 and
            // 400-wide buttons from item 0, items 0 and 1 reach 800, and item 2 reaches 1200 and
            // ends the row with startIndex 2.
            if (this.firstPass) {
                btn.setSingleLine();
                btn.setEllipsize(TextUtils.TruncateAt.END);
            } else if (this.widthUsed >= this.maxWidth) {
                if (this.startIndex < this.items.size() - 1) {
                    if ((this.wrapped) && (this.startIndex == 0)) {
                        if (i == 0) {
                            break;
                        }
                    }
                    this.startIndex += 1;
                    break;
                }
                this.startIndex = 0;
                break;

            }

            if (ivc != null) {
                this.firstRow.addView(ivc);
            }

            this.firstRow.addView(btn, btuParams);

            this.firstPass = false;
            // After the last item, i becomes -1 and then 0 through i++, and wrapped records that
            // the row passed the end of the list.
            if (i == this.items.size() - 1) {
                this.wrapped = true;
                i = -1;
            }

            // startIndex follows the last item added, or 0 just after wrapping.
            if (i == -1)
                this.startIndex = 0;
            else {
                this.startIndex = i;
            }

            this.fresh = false;
            i++;
        }

        while (true);

        // Reset so that the second row is measured from zero and tracks its own wrap.
        this.wrapped = false;
        this.widthUsed = 0;
        this.secondRow.removeAllViews();

        this.firstPass = true;
        // The second row starts where the first stopped: the item that overflowed, or 0 after a
        // wrap. Example: with 3 items from 0 that all fit, startIndex ends at 0 and equals
        // anchorIndex, so the second row stays empty.
        i = this.startIndex;
        do {
            if ((i >= this.items.size()) || (this.anchorIndex == i)) {
                break;
            }
            ImageView ivc;
            AdvertTextItem item = null;
            try {
                item = this.items.get(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (item == null) break;

            if ((item.getIconUrl() != null) && (!item.getIconUrl().equals("")))
            {
                ImageView iv = new ImageView(this.context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.imageWidth, this.imageHeight);
                params.rightMargin = this.imageMargin;
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                this.imageLoader.displayImage(item.getIconUrl(), iv, this.displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String s, View v, FailReason f) {
                    }

                    @Override
                    public void onLoadingComplete(String uri, View imageView, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingStarted(String uri, View imageView) {
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {

                    }

                });
                ivc = iv;
                this.widthUsed += this.imageWidth + this.imageMargin;
            } else {
                ivc = null;
            }

            Button btn = new Button(this.context);
            btn.setText(item.getContent());
            try
            {
                if ((item.getColor() != null) && (!item.getColor().equals(""))) {
                    btn.setTextColor(Color.parseColor(item.getColor()));
                } else
                    btn.setTextColor(Color.parseColor("#666666"));
            } catch (Exception ex) {
                btn.setTextColor(Color.parseColor("#666666"));
            }

            btn.setBackgroundResource(R.drawable.advitembackground);
            btn.setTextSize(this.textSize);
            btn.setId(i);
            btn.setOnClickListener(this);

            LinearLayout.LayoutParams pparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, this.buttonHeight);
            pparams.rightMargin = this.buttonMargin;
            btn.setLayoutParams(pparams);

            btn.measure(0, 0);
            int newWidth = btn.getMeasuredWidth() + btn.getPaddingLeft() + btn.getPaddingRight() + this.buttonMargin;
            this.widthUsed += newWidth;

            if (this.firstPass) {
                btn.setSingleLine();
                btn.setEllipsize(TextUtils.TruncateAt.END);
            } else if (this.widthUsed >= this.maxWidth) {
                if (this.startIndex < this.items.size() - 1) {
                    if ((this.wrapped) && (this.startIndex == 0)) {
                        if (i == 0) {
                            break;
                        }
                    }
                    this.startIndex += 1;
                    break;
                }
                this.startIndex = 0;
                break;

            }

            if (ivc != null) {
                this.secondRow.addView(ivc);
            }

            this.secondRow.addView(btn, pparams);

            this.firstPass = false;
            if (i == this.items.size() - 1) {
                this.wrapped = true;
                i = -1;
            }

            if (i == -1)
                this.startIndex = 0;
            else {
                this.startIndex = i;
            }
            i++;
        }

        while (true);

        // fresh goes back to true and widthUsed to 0 for the next call. startIndex is kept, so the
        // next tick's first row begins where this second row stopped.
        this.widthUsed = 0;
        this.fresh = true;
        this.wrapped = false;
    }

    public class RotateTask implements Runnable {
        private volatile boolean cancelled = false;

        public RotateTask() {
        }

        public void cancel() {
            this.cancelled = true;
        }

        public void run() {
            // Posting, sleeping and the pause check follow the same pattern as the image view's
            // rotation loop.
            while (!this.cancelled) {
                // release() nulls the fields on the main thread, so each is read once here.
                Handler ticks = AdvertisementTextView.this.handler;
                if ((ticks != null) && (!AdvertisementTextView.this.paused)) {
                    Message msg = ticks.obtainMessage(1);
                    ticks.sendMessage(msg);
                }

                try {
                    Thread.sleep(5000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // While paused, the loop keeps sleeping and skips the index step, so resuming
                // needs no new thread.
                if (AdvertisementTextView.this.paused)
                    continue;
                List<AdvertTextItem> adverts = AdvertisementTextView.this.items;
                if ((adverts != null) && (AdvertisementTextView.this.index < adverts.size() - 1))
                    AdvertisementTextView.this.index += 1;
                else
                    AdvertisementTextView.this.index = 0;
            }
        }
    }
}
