/*
 * Feeds history rows from a date-ordered cursor into an expandable list, with one group per
 * non-empty DateSorter date range. setCursor must run first: it walks the cursor once to fill
 * childCounts and groupCount, and every later lookup depends on them. Visible group positions are
 * mapped to raw DateSorter indices by toRawGroupPosition. A child is found by adding the counts of
 * all earlier ranges to its position and moving the cursor there. The star checkbox in each row
 * reports changes to the listener set from outside, tagged with that row's id.
 */
package com.qm.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qm.browser.R;

/**
 *  历史记录适配器
 */
public class HistoryAdapter extends BaseExpandableListAdapter {

    // An expandable list of history rows grouped by DateSorter date range, with empty ranges
    // hidden.
    private Context context;
    private LayoutInflater inflater;
    /**
     * Number of non-empty date ranges, which is the number of visible groups; it stays zero until
     * setCursor runs.
     */
    private int groupCount;
    private Cursor cursor;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Rows per raw DateSorter index, with zeros for empty ranges; the sum of the counts before an
     * index is the cursor position of that range's first row.
     */
    private int[] childCounts;
    /**
     * One flag per visible group, written by getGroupView: 1 when the group is drawn collapsed, 0
     * when expanded. The length of DAY_COUNT covers the most groups DateSorter yields.
     */
    private int[] expandedStates;

    public HistoryAdapter(Context context) {
        this.context = context;
        expandedStates = new int[DateSorter.DAY_COUNT];

        inflater = (LayoutInflater)

                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View createRowView() {
        return inflater.inflate(R.layout.history_row, null, false);
    }

    private long getLongAt(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    // maps a visible group position to its DateSorter index, skipping empty date ranges
    private int toRawGroupPosition(int groupPosition) {
        // This only checks against DAY_COUNT; the walk below also expects groupPosition to be
        // below groupCount.
        if (groupPosition < 0 ||
                groupPosition >= DateSorter.DAY_COUNT) {
            throw new AssertionError("group position out of range");
        }
        // When every range is filled, or nothing was counted, visible and raw positions coincide.
        if (DateSorter.DAY_COUNT == groupCount || 0 == groupCount) {
            return groupPosition;
        }
        int raw = -1;
        // Each pass steps to the next raw index and then past any empty ones. For example,
        // childCounts {2,0,2,0,3} maps visible 0 to 0, 1 to 2 and 2 to 4.
        for (int i = 0; i <= groupPosition; i++) {
            raw++;
            while (childCounts[raw] == 0) {
                raw++;
            }
        }
        return raw;
    }

    public void closeCursor() {
        if (cursor != null) cursor.close();
    }

    /**
     * Returns the live array, so callers see later writes from getGroupView.
     */
    public int[] getExpandedStates() {
        return expandedStates;
    }

    public int getDateGroupCount() {
        return groupCount;
    }

    public boolean moveCursorToChild(int groupPosition, int childPosition) {
        if (cursor.isClosed()) {
            return false;
        }
        groupPosition = toRawGroupPosition(groupPosition);
        // Rows are laid out range by range, so the offset is the sum of the earlier counts. With
        // {2,0,2,0,3}, visible group 1 child 1 becomes raw group 2 and cursor row 2+0+1=3.
        for (int i = 0; i < groupPosition; i++) {
            childPosition += childCounts[i];
        }
        // False when the computed row lies outside the cursor.
        return cursor.moveToPosition(childPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        moveCursorToChild(groupPosition, childPosition);
        // A bookmark column value of 1 or more counts as bookmarked.
        return new HistoryItem
                (
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getInt(cursor.getColumnIndex("bookmark")) >= 1,
                        cursor.getBlob(cursor.getColumnIndex("facivon"))
                );
    }


    public long getChildId(int groupPosition, int childPosition) {
        if (moveCursorToChild(groupPosition, childPosition)) {
            return getLongAt(cursor.getColumnIndexOrThrow
                    ("_id"));
        } else {
            // Zero stands for a closed cursor or an out-of-range row.
            return 0;
        }
    }

    /**
     * Inflates a fresh row on each call and fills it from the HistoryItem built by getChild.
     */
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        //得到行的inflaterView
        View row = createRowView();
        TextView title = (TextView) row.findViewById(R.id.HistoryRow_Title);
        HistoryItem item = (HistoryItem) getChild(groupPosition, childPosition);
        title.setText(item.getTitle());
        ((TextView) row.findViewById(R.id.HistoryRow_Url)).setText
                (item.getUrl());
        CheckBox star = (CheckBox) row.findViewById(R.id.HistoryRow_BookmarkStar);
        // The tag carries the row id so the shared listener can tell which history entry was
        // starred.
        star.setTag(Long.valueOf(item.getRowId()));
        // Detaching the listener first keeps setChecked from reporting the stored bookmark state
        // as a user change.
        star.setOnCheckedChangeListener(null);
        star.setChecked(item.isBookmarked());
        star.setOnCheckedChangeListener(checkedChangeListener);

        return row;
    }

    /**
     * Counts are looked up by raw index, so empty ranges never appear as groups.
     */
    public int getChildrenCount(int groupPosition) {
        return childCounts[toRawGroupPosition(groupPosition)];
    }

    public Object getGroup(int groupPosition) {
        switch (toRawGroupPosition(groupPosition)) {
            case 0:
                return context.getResources().getString(R.string.HistoryListActivity_Today);
            case 1:
                return context.getResources().getString(R.string.HistoryListActivity_Yesterday);
            case 2:
                return context.getResources().getString(R.string.HistoryListActivity_LastSevenDays);
            case 3:
                return context.getResources().getString(R.string.HistoryListActivity_LastMonth);
            // Raw index 4, the last DateSorter range, falls through to here.
            default:
                return context.getResources().getString(R.string.HistoryListActivity_Older);
        }
    }

    public int getGroupCount() {
        return groupCount;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {


        //根据自定义的Item布局加载布局
        View v = inflater.inflate(R.layout.history_groups, null, false);
        TextView name = (TextView) v.findViewById(R.id.histext);
        name.setText(getGroup(groupPosition).toString());
        ImageView naviImg = (ImageView) v.findViewById(R.id.hisnavi);
        Bitmap btmDloadExpandUp = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.download_expand_his);
        Bitmap btmDloadExpandDown = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.download_collapse_his);
        // States are indexed by visible position, not by raw DateSorter index.
        if (!isExpanded) {
            naviImg.setImageBitmap(btmDloadExpandUp);
            expandedStates[groupPosition] = 1;
        } else {
            naviImg.setImageBitmap(btmDloadExpandDown);
            expandedStates[groupPosition] = 0;
        }
        return v;

    }

    public void setCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener l) {
        checkedChangeListener = l;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        int[] counts = new int[DateSorter.DAY_COUNT];
        for (int i = 0; i < DateSorter.DAY_COUNT; i++) {
            counts[i] = 0;
        }
        DateSorter sorter = new DateSorter(context);
        int lastGroup = -1;
        groupCount = 0;
        // Rows must come newest first so DateSorter indices never fall; a row whose index is not
        // above lastGroup is counted in the current range.
        if (this.cursor.moveToFirst() && this.cursor.getCount() > 0) {
            while (!this.cursor.isAfterLast()) {
                long date = getLongAt(this.cursor.getColumnIndex
                        ("date"));
                int group = sorter.getIndex(date);
                if (group > lastGroup) {
                    groupCount += 1;
                    // Index 4 is the last range, so every remaining row belongs to it. Reaching it
                    // at position 4 of 7 rows gives a count of 3 and ends the scan early.
                    if (group == 4) {
                        counts[group] = this.cursor.getCount() -
                                this.cursor.getPosition();
                        childCounts = counts;
                        return;
                    }
                    lastGroup = group;
                }
                // Trace for row indices 0,0,2,2,4,4,4: counts become {2,0,2,0,3} and groupCount
                // becomes 3.
                counts[lastGroup] += 1;
                this.cursor.moveToNext();
            }
        }
        childCounts = counts;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the array that getGroupView writes into; it needs one slot per visible group.
     */
    public void setExpandedStates(int[] expandedStates) {
        this.expandedStates = expandedStates;
    }
}
