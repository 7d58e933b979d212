/*
 * A GridView of navigation tiles with a fixed four columns and a single internal adapter. The
 * adapter inflates one navgriditem cell per item of the current NavigationGridModel, binds its
 * icon and title, and puts the shared click listener on the icon. setData swaps the model and
 * re-sets the adapter, and onMeasure gives the grid enough height to lay out every row instead of
 * scrolling.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qm.browser.R;

public class NavGridView extends GridView {
    
    private LayoutInflater inflater;
    private BaseAdapter adapter;
    private OnClickListener clickListener;
    private IconBindListener bindListener;
    private NavigationGridModel gridData;
    
    public NavGridView(Context context) {
        super(context);
        init(context);
    }
    
    public NavGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public NavGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context ctx) {
            setSelector(new ColorDrawable(Color.TRANSPARENT));
        
        // Column count is fixed at four whatever the layout attributes say.
        setNumColumns(4); 
        
        inflater = LayoutInflater.from(ctx);
        
        adapter = new BaseAdapter() {
            
            @Override
            public int getCount() {
                // gridData is null until setData runs, so setData must come before attachAdapter.
                return gridData.getCount();
            }
            
            @Override
            public Object getItem(int position) {
                // Items are not exposed here; getView reads the model directly by position.
                return null;
            }
            
            @Override
            public long getItemId(int position) {
                return position;
            }
            
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                // Recycled cells are rebound in full (listener, icon data, title), so a reused
                // view always shows the item at its current position.
                RelativeLayout view = (RelativeLayout) convertView;
                if (view == null) {
                    view = (RelativeLayout) inflater.inflate(R.layout.navgriditem, parent, false);
                }
                GridIcon icon = (GridIcon) view.findViewById(R.id.navgridicon);
                // The listener sits on the icon, so the clicked view handed to it is the GridIcon
                // and its parent is the cell.
                icon.setOnClickListener(clickListener);

                NavigationGridModel.GridItem item = gridData.getItem(index);
                icon.setImageData(item);
                // Called after the icon has its data, once per getView call.
                if (bindListener != null) {
                    bindListener.onIconBound(icon);
                }
                
                TextView text = (TextView) view.findViewById(R.id.navgridtext);
                text.setText(item.getTitle());
                
                
                return view;
            }
        };
    }
    
    public void attachAdapter() {
        setAdapter(adapter);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is measured AT_MOST with a very large bound, so the grid reports the full height
        // of all rows and can sit inside a scrolling parent. The shift keeps the size within the
        // bits MeasureSpec leaves free from the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
    
    public void setIconBindListener(IconBindListener listener) {
        bindListener = listener;
    }
    
    public void setData(NavigationGridModel model) {
        gridData = model;
        // Setting the adapter again makes the grid reload from the new model.
        setAdapter(adapter);
    }
    
    public void setOnGridClickListener(OnClickListener listener) {
        clickListener = listener;
    }
    
    public interface IconBindListener {
        
        public abstract void onIconBound(View view);
    }
}
