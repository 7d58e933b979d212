/*
 * An ImageView that shows a grid item's icon. setImageData tags the view with its item and shows
 * whatever the loader returns now, passing this view as the listener for a later bitmap.
 * onBitmapLoaded sends that bitmap as message 0 to IconHandler, so setImageBitmap runs on the
 * thread that created the view.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class GridIcon extends ImageView implements ImageFetcher.BitmapListener {

	/**
	 * Created with the view, so it is bound to the constructing thread's looper.
	 */
	private IconHandler handler = new IconHandler(this);
	
	public GridIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
	    Message msg = Message.obtain(handler, 0, bitmap);
	    
	    msg.sendToTarget();
	}
	
    public void setImageData(NavigationGridModel.GridItem gridItem) {
        // FavGridPage's context menu reads the navgridicon view's tag back as a GridItem.
        this.setTag(gridItem);
        
        NavigationPageLoader loader = NavigationPageLoader.getInstance(getContext());
        this.setImageBitmap(loader.getTile(gridItem.getIconUrl()).load(this));
    }
    
    /**
     * Holds the icon only weakly, so a queued bitmap message does not keep the view alive.
     */
    private static class IconHandler extends Handler {
        private final WeakReference<GridIcon> iconRef;
        
        public IconHandler(GridIcon icon) {
            iconRef = new WeakReference<GridIcon>(icon);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 0:
                iconRef.get().setImageBitmap((Bitmap) msg.obj);
                break;
            }
        }
    }
}
