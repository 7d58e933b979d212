/*
 * Shows a category's shortcuts in a grid that opens out of a snapshot of the page, as though the
 * page were split at the tapped icon. setup captures the container's first child and the tapped
 * icon as bitmaps, records where the icon sits, fills the grid and puts this page in the container
 * in place of the source view. The first draw computes the travel distances and starts a Scroller;
 * each later frame turns the scroller's progress into scrollOffset and slideOffset, moves the two
 * snapshot halves apart and shows the grid in the band between them. A touch released while idle
 * runs the same scroller in reverse and puts the source view back when it ends.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.qm.browser.R;

import java.util.ArrayList;

public class ChildGridPage extends LinearLayout {
    /**
     * True when the tapped view's vertical center lies in the lower half of the container, so the
     * grid opens above the icon; false opens it below.
     */
    private boolean iconAbove;
    /**
     * Picture of the container's first child as it was when the page opened; it stands in for that
     * view while this page is shown.
     */
    private Bitmap snapshot;
    private Bitmap iconBitmap;
    private Rect srcRect;
    private Rect dstRect;
    private Paint paint;
    private Path path;
    // current animation state: 0 idle, 1 opening, 2 closing, 3 waiting to start opening
    private int state;
    // gap between the grid and the page edge
    private static int gap;
    /**
     * Distance the snapshot part on the far side of the opening has moved so far, always ratio
     * times travelDistance.
     */
    private int scrollOffset;
	/**
	 * Distance the grid's top edge and the nearer snapshot part have moved so far, always ratio
	 * times travelAdjust.
	 */
	private int slideOffset;
	private int iconOffsetX;
	private int iconOffsetY;
	private int iconCenterX;
    private int iconY;
    private int travelDistance;
    private int travelAdjust;
    /**
     * 1 once setup has run; only then does dispatchDraw take the animated path.
     */
    private int mode = 0;
    NavGridView gridView;
    
    /**
     * End X of the scroller, so getCurrX divided by this gives a 0 to 1 progress ratio.
     */
    private int scrollDistance = 100;
    private Scroller scroller;
    
    /**
     * Base animation length in milliseconds, lengthened per item in setup.
     */
    private int scrollDuration = 50;
    ViewGroup container;
    ViewGroup sourceView;

	LinearLayout contentLayout;

    /**
     * This constructor and the next leave mode at 0, so the page draws like a plain LinearLayout
     * and no animation runs.
     */
    public ChildGridPage(Context context) {
        super(context);
        
        scroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
        srcRect = new Rect();
        dstRect = new Rect();
        paint = new Paint();
        path = new Path();
    }

    public ChildGridPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        scroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
        srcRect = new Rect();
        dstRect = new Rect();
        paint = new Paint();
        path = new Path();
    }
    
    public ChildGridPage(Context context, View view, ViewGroup container, NavCategory parent, OnClickListener listener) {
        super(context);
        scroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
        srcRect = new Rect();
        dstRect = new Rect();
        paint = new Paint();
        path = new Path();
        // Stored before setup because startScrollAnimation and the close path in drawFrame read
        // the field later.
        this.container = container;
        setup(context, view, container, parent, listener);
    }

    /**
     * 
     * @param container The container whose first child is taken as snapshot.
     * @param parent The parent navigation category.
     */
    private void setup(Context ctx, View view, ViewGroup container, NavCategory parent, OnClickListener listener) {
    	
        LayoutInflater inflater = LayoutInflater.from(ctx);
    	// Inflated into contentLayout rather than into this page, so contentLayout can be scrolled
    	// as a whole to follow the opening.
    	contentLayout = (LinearLayout) inflater.inflate(R.layout.childgridpage, null);
    	addView(contentLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		gridView = (NavGridView) contentLayout.findViewById(R.id.childgridview);
		gridView.setOnGridClickListener(listener);
    	
    	// Kept so the closing animation can put this same view back into the container.
    	sourceView = (ViewGroup) container.getChildAt(0);
        // Bitmap.createBitmap throws on a zero width or height, so the source view and the icon
        // view must already be laid out.
        snapshot = Bitmap.createBitmap(sourceView.getWidth(), sourceView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        sourceView.draw(canvas);
        // Local paint, separate from the field, used once for a translucent layer over the
        // snapshot.
        Paint paint = new Paint();
        paint.setColor(0x1CC7);
        paint.setAlpha(58);
        canvas.drawRect(sourceView.getLeft(), sourceView.getTop(), sourceView.getWidth(), sourceView.getHeight(), paint);

    	ImageView iconView = (ImageView) view.findViewById(R.id.navgridicon);
        iconBitmap = Bitmap.createBitmap(iconView.getWidth(), iconView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(iconBitmap);
        iconView.draw(iconCanvas);
        
        
        int[] svPos = new int[2];
        int[] ivPos = new int[2];
        int[] viewPos = new int[2];
        sourceView.getLocationOnScreen(svPos);
        iconView.getLocationOnScreen(ivPos);
        view.getLocationOnScreen(viewPos);
        
        // Icon position in container coordinates: the screen difference from the source view plus
        // the source view's own left and top, with its scroll added to Y. For example, source at
        // screen (0, 200) and icon at (40, 560), with left, top and scroll all 0, gives (40, 360).
        iconOffsetX = sourceView.getLeft() + ivPos[0] - svPos[0];
        iconOffsetY = sourceView.getTop() + ivPos[1] - svPos[1] + sourceView.getScrollY();
        
        // For example, with a container 800 high and the tapped view's center at 600 relative to
        // it, 600 > 400 makes iconAbove true.
        if(sourceView.getTop() + viewPos[1] - svPos[1] + view.getHeight() / 2 > container.getHeight() / 2) {
           iconAbove = true;
        } else {
           iconAbove = false;
        }
        // icon's x center relative to the source view
        iconCenterX = sourceView.getLeft() + viewPos[0] - svPos[0] + view.getWidth() / 2;
        // The edge the grid opens from: the tapped view's top plus 8 when opening upward, its
        // bottom otherwise, both shifted by the source view's scroll.
        iconY = (iconAbove ? sourceView.getTop() + viewPos[1] - svPos[1] + 8 : 
            sourceView.getTop() + viewPos[1] - svPos[1] + view.getHeight()) + sourceView.getScrollY();

        // Flattens every shortcut of every row of every table of the category into one list, in
        // that order.
        ArrayList<Object> list = new ArrayList<Object>();
        for(Table t : parent.getItems()) {
        	for(TableRow r : t.getRows()) {
        		for(NavigationShortcut l : r.getImageLinks()) {
        			list.add(l);
        		}
        	}
        }
        
        gridView.setData(new NavigationGridModel(list));
        
        // Ten extra milliseconds per item, so twelve shortcuts give 50 + 120 = 170 ms.
        scrollDuration += list.size() * 10;
        
        reset();
        mode = 1;
        // State 3 leaves the travel sums to the first drawFrame, by which time this page and its
        // grid have been laid out and report real heights.
        state = 3;
        
        // From here until the close finishes, the source view is out of the container and only its
        // snapshot is shown.
        this.container.removeAllViews();
        this.container.addView(this, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    private boolean isActive() {
        return mode == 1;
    }

    /**
     * True in state 3 as well, so touches are ignored from setup until the opening ends.
     */
    private boolean isAnimating() {
        return state != 0;
    }

    private void reset() {
        state = 0;
        scrollOffset = 0;
        slideOffset = 0;
    }
    
    // Set up parameters for animation, and make child layout scroll to icon's y position
    private void startScrollAnimation() {
        
        // Picks travelDistance and travelAdjust so the grid fits on the page. In every branch
        // travelDistance minus travelAdjust equals gridHeight, so the opening between the two
        // snapshot parts always grows to exactly the grid's height.
        int pageHeight = container.getHeight();
        int gridHeight = gridView.getHeight(); 
        
        boolean isPortrait = true;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // device in landscape mode
            isPortrait = false;
        }

        // Example with room above: iconY 500, gridHeight 300 and 500 - 300 - gap > 0, so the upper
        // part slides up 300 and the lower part stays. In portrait with iconY 200, travelAdjust =
        // gap - 200 and travelDistance = 100 + gap: the upper part moves up and the lower part
        // moves down, and together they open 300.
        if (iconAbove) {
            // the grid opens above the icon
            if(iconY - gridHeight - gap <= 0) {
                if(isPortrait) {
                    travelAdjust = gap - iconY;
                    travelDistance = -(iconY - gridHeight - gap);
                } else {
                    if(iconY >= pageHeight - 40) {
                        travelAdjust = -gridHeight;
                        travelDistance = 0;
                    } else {
                        travelAdjust = -gridHeight + (pageHeight - 40 - iconY);
                        travelDistance = pageHeight - 40 - iconY;
                    }
                }
            } else {
                // enough room above the icon
                travelDistance = 0;
                travelAdjust = -gridHeight;
            }
        } else {
            // the grid opens below the icon
            if(pageHeight - gap - (iconY + gridHeight) <= 0) {
                if(isPortrait) {
                    travelDistance = pageHeight - gap - iconY;
                    travelAdjust = pageHeight - gap - (iconY + gridHeight);
                } else if (iconY > 40) {
                    travelDistance = gridHeight - (iconY - 40);
                    travelAdjust = -(iconY - 40);
                } else {
                    travelDistance = gridHeight;
                    travelAdjust = 0;
                }
            } else {
                // enough room below the icon
                travelDistance = gridHeight;
                travelAdjust = 0;
            }
        }
        
        // align the child layout with the icon edge
        if(iconAbove) {
            // A negative scroll shifts the grid down so its top starts at the icon edge: iconY - 8
            // when opening upward, iconY + 8 when opening downward.
            contentLayout.scrollTo(0, -iconY + 8);
        } else {
            contentLayout.scrollTo(0, -iconY - 8);
        }
        
        // Any scroll still running is stopped so a new animation always starts from X = 0.
        scroller.abortAnimation();
        scroller.startScroll(0, 0, scrollDistance, 0, scrollDuration);
        state = 1;
        
        postInvalidate();
    }
    
    /**
     * Replays the same scroller range, but drawFrame reads it as 1 minus the progress, so the
     * offsets shrink from the opened values back to 0 using the travel values kept from the
     * opening.
     */
    public void startRestoreAnimation() {
        scroller.abortAnimation();
        scroller.startScroll(0, 0, scrollDistance, 0, scrollDuration);
        state = 2;
        
        postInvalidate();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // only dispatch draw if in child grid mode
        if(isActive()) {
            // drawFrame draws the children only through drawClippedChildren, so once mode is 1
            // nothing outside the opening band reaches the screen.
            drawFrame(canvas);
        } else {
            super.dispatchDraw(canvas);
        }
    }
    
    /**
     * Advances the open/close animation and draws the snapshot split around the child grid.
     * 
     * @param canvas
     */
    private void drawFrame(Canvas canvas) {
        if(canvas == null) {
            return;
        }
        
        canvas.save();

        int offset = 0;
        float ratio = 1;
        
        switch(state) {
        case 1:
            if(scroller != null && scroller.computeScrollOffset()) {
                // For example, getCurrX 50 of 100 gives ratio 0.5; with travelDistance 300 and
                // travelAdjust -100, scrollOffset becomes 150 and slideOffset -50.
                ratio = (float)scroller.getCurrX() * 1.0f / scrollDistance;
                scrollOffset = (int)(ratio * travelDistance);
                slideOffset = offset = (int)(ratio * travelAdjust);
            } else {
                // The offsets keep their last values, so the page stays drawn fully open.
                state = 0;
            }
            
            if(offset != 0 && contentLayout != null) {
                // Keeps contentLayout's top on the upper edge of the clip band from
                // drawClippedChildren. It is skipped when offset is 0, which leaves the scroll set
                // by startScrollAnimation in place.
                contentLayout.scrollTo(0, (iconAbove ? -iconY + 8 : -iconY - 8) - offset);
            }
            
            // Asks for another frame; drawing is driven only by these repeated invalidations.
            postInvalidate();
            break;
        case 2:
            if(scroller != null && scroller.computeScrollOffset()) {
                ratio = 1.0f - (float)scroller.getCurrX() * 1.0f / scrollDistance;
                scrollOffset = (int)(ratio * travelDistance);
                slideOffset = offset = (int)(ratio * travelAdjust);
            } else {
                // The offsets are zeroed first, then the source view goes back in place of this
                // page.
                reset();
                
                // put the source view back into the container
                container.removeAllViews();
                container.addView(sourceView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

                state = 0;
            }
            
            if(offset != 0 && contentLayout != null) {
                contentLayout.scrollTo(0, (iconAbove ? -iconY + 8 : -iconY - 8) - offset);
            }
            
            postInvalidate();
            break;
            
        case 3:
            // Nothing is drawn in this frame; startScrollAnimation sets state 1 and posts the next
            // frame.
            startScrollAnimation();
            canvas.restore();
            return;
        }
        
        // The snapshot part that holds the icon is drawn first, then the grid clipped to the
        // opening, then the opposite part.
        if(iconAbove) {
            drawLowerPart(canvas);
            drawClippedChildren(canvas);
            drawUpperPart(canvas);
        } else {
            drawUpperPart(canvas);
            drawClippedChildren(canvas);
            drawLowerPart(canvas);
        }

        canvas.restore();
    }
    
    private void drawUpperPart(Canvas canvas) {
        Bitmap bitmap = snapshot;
        Paint paint = this.paint;
        if(bitmap == null) return;
        
        int width = 0; 
        int height = 0;
        int clipBottom = 0;
        
        if(dstRect == null || srcRect == null || path == null) return;
        
        if(iconAbove) {
            // icon is down low on page when grid is up
            width = getWidth();
            // With slideOffset -100 and height 400, source rows 100 to 400 go into 0 to 300, so
            // the part slides up and its top rows leave the page.
            int transitalOffset = slideOffset; 
            height = iconY - 8;
            
            dstRect.left = 0;
            dstRect.right = width;
            dstRect.top = 0;
            dstRect.bottom = height + transitalOffset;

            srcRect.left = 0;
            srcRect.right = width;
            srcRect.top = 0 - transitalOffset;
            srcRect.bottom = height;
            
            canvas.save();
        } else {
            // icon is up high on page when grid is down
            width = getWidth();
            height = iconY;
            int transitalOffset = slideOffset; 
            // The lower edge of an 8-pixel strip under iconY, moved with the opening.
            clipBottom = height + 8 + transitalOffset; 

            dstRect.left = 0;
            dstRect.right = width;
            dstRect.top = 0;
            dstRect.bottom = height + transitalOffset;

            srcRect.left = 0;
            srcRect.right = width;
            srcRect.top = 0 - transitalOffset;
            srcRect.bottom = height;

            canvas.save();
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            canvas.restore();
                
            path.reset();
            
            // strip with a notch pointing at the icon

            path.moveTo(0, clipBottom);
            path.lineTo(iconCenterX - 8, clipBottom);
            path.lineTo(iconCenterX, iconY + transitalOffset);
            path.lineTo(iconCenterX + 8, clipBottom);
            path.lineTo(width, clipBottom);

            path.lineTo(width, 0);
            path.lineTo(0, 0);
            path.close();

            canvas.save();
            
            // The strip between the icon edge and clipBottom, drawn through the clip so the
            // triangle stays cut out.
            dstRect.left = 0;
            dstRect.right = width;
            dstRect.top = iconY + transitalOffset;
            dstRect.bottom = clipBottom;
            
            srcRect.left = 0;
            srcRect.right = width;
            srcRect.top = iconY;
            srcRect.bottom = clipBottom - transitalOffset;
            canvas.clipPath(path);
        }
        
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        
        canvas.restore();
        
        // icon need to slide with scroll action to stay aligned with grid
        if(!iconAbove && iconBitmap != null) {
            canvas.save();
            // The icon is redrawn on top of the snapshot, moved by slideOffset with the part it
            // belongs to.
            canvas.drawBitmap(iconBitmap, iconOffsetX, iconOffsetY + slideOffset, null);
            canvas.restore();
        }
    }
    
    private void drawLowerPart(Canvas canvas) {
        Bitmap bitmap = snapshot;
        Paint paint = this.paint;
        if(bitmap == null) return;
        
        int width = 0; 
        int height = 0;
        int clipBottom = 0;
        
        if(!iconAbove) {
            width = getWidth();
            height = getHeight();
            // Source rows from iconY + 8 down to height - scrollOffset land scrollOffset lower, so
            // the part slides down and its bottom rows leave the page.
            clipBottom = height - scrollOffset;
            // make animation slide together with scrolling by setting a flexible top
            
            
            srcRect.left = 0;
            srcRect.right = width;
            srcRect.top = iconY + 8;
            srcRect.bottom = clipBottom;

            dstRect.left = 0;
            dstRect.right = width;
            dstRect.top = iconY + 8 + scrollOffset;
            dstRect.bottom = height;
            
            
            canvas.save();
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            canvas.restore();
            
            
        } else {
            width = getWidth();
            height = getHeight();
            // Upper edge of the strip that holds the pointer; it slides down with this part.
            clipBottom = iconY - 8 + scrollOffset;
            
            path.reset();

            // strip with a notch pointing at the icon
            
            path.moveTo(0, clipBottom);
            path.lineTo(iconCenterX - 8, clipBottom);
            path.lineTo(iconCenterX, iconY + scrollOffset);
            path.lineTo(iconCenterX + 8, clipBottom);
            path.lineTo(width, clipBottom);

            path.lineTo(width, iconY + scrollOffset);
            path.lineTo(0, iconY + scrollOffset);
            path.close();
            
            canvas.save();
            
            // The clip removes a triangle whose point reaches iconY + scrollOffset at iconCenterX,
            // opening a pointer from the grid toward the icon.
            canvas.clipPath(path);
            srcRect.left = 0;
            srcRect.right = width;
            srcRect.top = iconY - 8;
            srcRect.bottom = iconY;

            dstRect.left = 0;
            dstRect.right = width;
            dstRect.top = clipBottom;
            dstRect.bottom = iconY + scrollOffset;
            
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            
            canvas.restore();
            
            // The rest of the snapshot from iconY down, moved scrollOffset lower.
            srcRect.left = 0;
            srcRect.right = width;
            srcRect.top = iconY;
            srcRect.bottom = height - scrollOffset;
            
            dstRect.left = 0;
            dstRect.right = width;
            dstRect.top = iconY + scrollOffset;
            dstRect.bottom = height;
            
            canvas.save();
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            canvas.restore();
        }
        
        // icon need to slide with scroll action to stay align with grid
        if(iconAbove && iconBitmap != null) {
            // The icon bitmap is drawn last in this part so it stays on top and moves with it.
            canvas.drawBitmap(iconBitmap, iconOffsetX, iconOffsetY + scrollOffset, null);
        }

    }

    /**
     * Clips the children to the band that is opening, with a top edge at layoutHeight and a height
     * of scrollOffset - slideOffset, which is ratio times gridHeight. The grid therefore shows
     * only in the gap the two snapshot parts leave, plus the pointer triangle.
     */
    private void drawClippedChildren(Canvas canvas) {
        int layoutHeight = 0;
        int width = getWidth(); 
        
        canvas.save();
        

        if(!iconAbove) {
            path.reset();
            layoutHeight = iconY + 8 + slideOffset;
            path.moveTo(0, layoutHeight);  
            path.lineTo(iconCenterX - 8, layoutHeight); 
            path.lineTo(iconCenterX, iconY + slideOffset); 
            path.lineTo(iconCenterX + 8, layoutHeight);
            
            path.lineTo(width, layoutHeight);
            path.lineTo(width, layoutHeight + scrollOffset - slideOffset);
            
            
            
        } else {
            path.reset();
            layoutHeight = iconY - 8 + slideOffset;
            path.moveTo(0, layoutHeight);
            path.lineTo(width, layoutHeight);
            path.lineTo(width, layoutHeight + scrollOffset - slideOffset);
            path.lineTo(iconCenterX + 8, layoutHeight + scrollOffset - slideOffset);
            
            path.lineTo(iconCenterX, iconY + scrollOffset); 
            path.lineTo(iconCenterX - 8, layoutHeight + scrollOffset - slideOffset);
        }
        
        path.lineTo(0, layoutHeight + scrollOffset - slideOffset);
        path.close();
        
        canvas.clipPath(path);
        // Draws contentLayout, already scrolled by drawFrame, inside the clip.
        super.dispatchDraw(canvas);
        
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        // Returning false during any animation, including the wait before opening, lets no touch
        // start a second animation.
        if(isAnimating()) {
            // block all touch events
            return false;
        } else {
            super.onTouchEvent(ev);
            
            switch(ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Any finished touch anywhere on the page while open starts the close.
                startRestoreAnimation();
                break;
            }
            
            // always return true to intercept all touch events while in child grid state
            return true;
        }
    }
}
