/*
 * Shows the downloads as an expandable list with two groups, served by a
 * DownloadExpandableAdapter: group 0 holds tasks still downloading and group 1 holds finished
 * ones. onCreate builds the adapter through fillData, applies the current skin, registers this
 * activity as a DownloadManager listener, and wires up the toolbar, the context menu and the group
 * expand and collapse handlers. Each download event either updates one row's progress views in
 * place or calls refreshData, which rebuilds the adapter and re-expands whichever group was open.
 * The toolbar delete icon follows the open group and its item count, and its resource id survives
 * recreation through mDrawableId.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.main.AppSessionManager;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.tools.BrowserUtils;
import com.qm.browser.utils.CrashLogger;
import com.qm.browser.utils.DialogUtils;

import java.util.List;

public class DownloadsListActivity extends ExpandableListActivity implements DownloadEventListener {
   
    
    /**
     * Holds the live activity from the start of onCreate until onDestroy and is null otherwise;
     * volatile so other threads read the latest value.
     */
    public static volatile DownloadsListActivity INSTANCE = null;
    private static final String TAG = DownloadsListActivity.class.getName();

    /**
     * Menu item ids that onCreateContextMenu adds and onContextItemSelected switches on.
     */
    private static final int CONTEXT_MENU_DETAIL = 1;
    private static final int CONTEXT_MENU_DELETE = 2;

    private ImageView mHome;
    private Context mContext;
    private ImageView mBack;
    private ImageView mDeleteAll;
    private DownloadExpandableAdapter mAdapter;
    private RelativeLayout mLayout;
    private RelativeLayout mTitle;
    private RelativeLayout mTool;
    private FrameLayout mContent;
    /**
     * Checkbox states of the two delete dialogs: ischeck for emptying the finished group,
     * ischeckitem for deleting one finished task. They start true and keep the user's last choice
     * for as long as the activity lives.
     */
    private boolean ischeck= true;
    private boolean ischeckitem= true;
    private boolean sdCardOk = true;

    /**
     * Scratch flags filled by refreshData: group[0] or group[1] is 1 when that group was expanded
     * before the adapter was rebuilt.
     */
    private int [] group = new int[2];
    public boolean isSdCardOk() {
		return sdCardOk;
	}

	public void setSdCardOk(boolean sdCardOk) {
		this.sdCardOk = sdCardOk;
	}

	/**
	 * The context menu that is currently open, kept so onDownloadEvent can close it before a
	 * rebuild; cleared in onDestroy.
	 */
	private ContextMenu mMenu = null;
    /**
     * Non-zero only while a skin is active and its bitmap loaded; every icon choice below branches
     * on it.
     */
    private int mSkinId = 0;
     /**
      * Records which group the delete-all dialog was opened for (0 or 1, -1 before any), read
      * later when the user confirms.
      */
     private int mCurGroup = -1;

    /**
     * Replaces the adapter with a fresh one, which leaves both groups collapsed, so it also resets
     * the delete icon to its disabled look. Callers re-expand a group and set the icon again as
     * needed.
     */
    private void fillData() {
        mAdapter = new DownloadExpandableAdapter(this);
        setListAdapter(mAdapter);
        if (mSkinId != 0) {
            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
        } else 
            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
    }

    /**
     * Public entry point that simply runs refreshData.
     */
    public void notifyDataChanged() {
        refreshData();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The packed position is split into group and child; only child rows get this menu (see
        // onCreateContextMenu), so childPos indexes the list chosen by groupPos.
        ExpandableListView.ExpandableListContextMenuInfo info =
            (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // The lists are read once here, and the delete listeners below capture them together with
        // childPos to use when the user confirms.
        final List<DownloadTask> downloadingItems = mAdapter.getDownloadingItems();
        final List<DownloadTask> finishedItems = mAdapter.getFinishedItems();
        switch (item.getItemId()) {
            case CONTEXT_MENU_DETAIL:
                // The dialog is shown before its content view is replaced, because the window's
                // views are looked up only after show().
                final AlertDialog alertdialog = (new AlertDialog.Builder(this)).create();
                alertdialog.setCanceledOnTouchOutside(false);
                alertdialog.setTitle(mContext.getText(R.string.replace_workDetail));
                alertdialog.show();
                Window window = alertdialog.getWindow();
                window.setContentView(R.layout.download_detail);
                TextView tvname = (TextView) window.findViewById(R.id.filename_value);
                TextView tvsize = (TextView) window.findViewById(R.id.filesize_value);
                TextView tvsaveurl = (TextView) window.findViewById(R.id.savedir_value);
                TextView tvdownloadurl = (TextView) window.findViewById(R.id.downloadurl_value);
                TextView tvname1 = (TextView) window.findViewById(R.id.filename_tag);
                TextView tvsize1 = (TextView) window.findViewById(R.id.filesize_tag);
                TextView tvsaveurl1 = (TextView) window.findViewById(R.id.savedir_tag);
                TextView tvdownloadurl1 = (TextView) window.findViewById(R.id.downloadurl_tag);
                tvname1.getPaint().setFakeBoldText(true);
                tvsize1.getPaint().setFakeBoldText(true);
                tvsaveurl1.getPaint().setFakeBoldText(true);
                tvdownloadurl1.getPaint().setFakeBoldText(true);
                // Group 0 maps to the downloading list and any other group to the finished list.
                DownloadTask task =
                    (groupPos == 0) ? downloadingItems.get(childPos) : finishedItems.get(childPos);
                tvname.setText(task.getFileName());
                // Formats the size with two truncated decimals, e.g. 2,345,678 bytes:
                // 2345678/1000000 = 2, 345678/100000 = 3, 45678/10000 = 4, giving "2.34M". The
                // threshold is strictly greater, so exactly 1,000,000 falls to the K branch.
                if (task.getTotalLength() > 1000000) {
                tvsize.setText("" + task.getTotalLength() / 1000000 + "." + task.getTotalLength()%1000000/100000 + task.getTotalLength()%100000/10000 + "M");
                } 
                else{
                	 // Same scheme in thousands, e.g. 45,678: 45678/1000 = 45, 678/100 = 6, 78/10
                	 // = 7, giving "45.67K".
                	 tvsize.setText("" + task.getTotalLength() / 1000 + "." + task.getTotalLength()%1000/100 + task.getTotalLength()%100/10+ "K");
                }
                // The displayed save path is the task folder joined with the file name.
                tvsaveurl.setText(task.getFolder().getAbsolutePath() + "/"
                    + task.getFileName());
                tvdownloadurl.setText(task.getUrl());
                Button ok = (Button) window.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertdialog.cancel();
                    }
                });
                break;
            case CONTEXT_MENU_DELETE:
                // Deleting a task that is still downloading uses a plain confirm dialog, and its
                // third deleteTask flag is true, unlike the finished case.
                if (groupPos == 0) {
                    View.OnClickListener deletelistener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadManager.getInstance().deleteTask(
                                downloadingItems.get(childPos),
                                downloadingItems.get(childPos).getFileName(),
                                true,
                                false,
                                false);
                            refreshData();
                        }
                    };
                    DialogUtils.showCommonAlert(
                        mContext,
                        mContext.getString(R.string.replace_deletedownload),
                        mContext.getString(R.string.replace_deletedownloadConfirm),
                        deletelistener,
                        null);
                } else {
                    // The finished-task dialog carries a checkbox whose state lands in ischeckitem
                    // and is passed as deleteTask's fourth argument when the user confirms.
                    CompoundButton.OnCheckedChangeListener checkedlistener = new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ischeckitem = isChecked;
                        }
                    };
                    View.OnClickListener deletelistener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadManager.getInstance().deleteTask(
                                finishedItems.get(childPos),
                                finishedItems.get(childPos).getFileName(),
                                false,ischeckitem,
                                false);
                            // The list is rebuilt after each delete so the rows match the
                            // manager's tasks again.
                            refreshData();
                        }
                    };
                    DialogUtils.showDeleteAlert(
                        mContext,
                        mContext.getString(R.string.replace_deletedownload),
                        mContext.getString(R.string.replace_deletedownloadedConfirm),
                        deletelistener,
                        null,
                        checkedlistener, ischeckitem);
                }
                break;
        }
        // The superclass result is returned even when an item was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	  // The session, config, services and crash logging are set up before super.onCreate, so
    	  // the activity works even when started directly rather than from the main screen.
    	  AppSessionManager.create(this);
          AppSessionManager.getInstance().initConfig();
          AppSessionManager.getInstance().initServices();
          CrashLogger.startCrashLogging(this);
        mContext = this;
        INSTANCE = this;
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_list);

        Context context = getApplicationContext();

        final ExpandableListView lv = (ExpandableListView) findViewById(android.R.id.list);

        lv.setDivider(null);
        // Registering the list for context menus is what makes long-pressed rows call
        // onCreateContextMenu.
        registerForContextMenu(lv);

        // DownloadManager is initialised before fillData and the listener registration, both of
        // which rely on its instance.
        DownloadManager.init(context, false, false);
        BrowserUtils.applyBrightness(this);
        mBack = (ImageView) findViewById(R.id.download_back);
        mHome = (ImageView) findViewById(R.id.download_home);
        mDeleteAll = (ImageView) findViewById(R.id.download_delete);
        mLayout = (RelativeLayout) findViewById(R.id.download_layout);
        mTitle = (RelativeLayout) findViewById(R.id.title);
        mTool = (RelativeLayout) findViewById(R.id.download_toolbar);
        mContent = (FrameLayout) findViewById(R.id.download_list_content);
        // fillData runs before the skin id is read, so at this point it always picks the unskinned
        // disabled icon; the skin block below may then replace it.
        fillData();
        // The skin id is assigned inside the condition. If the skin bitmap cannot be loaded,
        // mSkinId goes back to 0, a toast is shown, and all later icon choices use the plain
        // drawables.
        if ( (mSkinId = ConfigManager.getSkinCurrentId(0)) != 0 ) { 
            Bitmap bitmap = SkinManager.getInstance().getCurrentBitmap();
            if(bitmap != null){
                BitmapDrawable background=new BitmapDrawable(getResources(), bitmap);
                mLayout.setBackgroundDrawable(background);
                mTitle.setBackgroundResource(R.drawable.skin_title_bg);
                mTool.setBackgroundResource(R.drawable.skin_tool_bg);
                mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
                mHome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
                mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
                mContent.setBackgroundResource(R.drawable.skin_mid);
            }else{
                mSkinId = 0;
                Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
            } 
        }
        

       
        // The downloading group opens by default when it has items. The expand listener is not yet
        // attached here, so the icon and mDrawableId are set by hand.
        if (mAdapter.getDownloadingItems().size() > 0) {
            getExpandableListView().expandGroup(0);  
            if (mSkinId != 0) {
                mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
                mDrawableId = R.drawable.tool_bar_delete_btn_bg_skin;
            } else {
                mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
                mDrawableId = R.drawable.tool_bar_delete_btn_bg;
            }
        }

        // From here on, download events reach onDownloadEvent; onDestroy removes the listener.
        DownloadManager.getInstance().addListener(this);
        // With no group open, meaning no active downloads, the delete icon is shown disabled and
        // its id recorded.
        if(!getExpandableListView().isGroupExpanded(0) && !getExpandableListView().isGroupExpanded(1)){
            if (mSkinId != 0){
                mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin)); 
                mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
            }else {
                mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
            }
        }
        if(!getExpandableListView().isGroupExpanded(0) && !getExpandableListView().isGroupExpanded(1)){
            if(mSkinId != 0){
                mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin)); 
                mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
            }else{
                mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
            }
        }
        // After recreation, the icon saved by onSaveInstanceState overrides the one chosen above.
        if(savedInstanceState!=null&&savedInstanceState.getString("recovery")!=null&&
            savedInstanceState.getString("recovery").equals("recovery")){
            mDeleteAll.setImageDrawable(getResources().getDrawable(savedInstanceState.getInt("DrawableId")));
        }
        mDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when the user confirms. It deletes every task of the group recorded in
                // mCurGroup: downloading tasks with all flags false, finished ones with the
                // dialog's checkbox state as the fourth flag.
                View.OnClickListener emptylistener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<DownloadTask> downloadingItems = mAdapter.getDownloadingItems();
                        List<DownloadTask> finishedItems = mAdapter.getFinishedItems();
                        if(mCurGroup==0)
                        {
                        for (DownloadTask task : downloadingItems) {
                            DownloadManager.getInstance().deleteTask(task, task.getFileName(),
                                false,
                                false,
                                false);
                        }
                        }
                        if (mCurGroup==1)
                        {
                        for (DownloadTask task : finishedItems) {
                            DownloadManager.getInstance().deleteTask(task, task.getFileName(),
                                false,
                                ischeck,
                                false);
                        }
                        }
                        refreshData();
                    }
                };
                CompoundButton.OnCheckedChangeListener checkedlistener = new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ischeck = isChecked;
                    }
                };
                // A dialog opens only for an expanded group that has items, so tapping the icon
                // while it looks disabled does nothing.
                if(getExpandableListView().isGroupExpanded(0) && mAdapter.getDownloadingItems().size()>0){
                    DialogUtils.showCommonAlert(
                        mContext,
                        mContext.getString(R.string.replace_empty),
                        mContext.getString(R.string.replace_emptyConfirm),
                        emptylistener,
                        null);
                    // mCurGroup is set right after the dialog is shown but before the user can
                    // confirm, so emptylistener sees the right group.
                    mCurGroup=0;
                }
                if(getExpandableListView().isGroupExpanded(1) && mAdapter.getFinishedItems().size()>0){
                    DialogUtils.showDeleteAlert(
                        mContext,
                        mContext.getString(R.string.replace_empty),
                        mContext.getString(R.string.replace_deletedownloadfiles),
                        emptylistener,
                        null,
                        checkedlistener, ischeck);
                    mCurGroup=1;
                }
            }
        });
        // Back simply finishes; no result is set.
        mBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Home returns RESULT_OK with extras asking for a new tab on about:start. When this
               // activity is hosted inside a parent, the result goes on the parent, since that is
               // the activity whose result its caller receives.
               Intent intent = new Intent();
			    intent.putExtra("EXTRA_ID_NEW_TAB", true);
			    intent.putExtra("EXTRA_ID_URL", "about:start");
			    if (getParent() != null) {
			        getParent().setResult(Activity.RESULT_OK, intent);
			    } else {
			        setResult(Activity.RESULT_OK, intent);
			    }
               finish();
            }
        });
        lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPos) {
                // Expanding one group collapses the other, so only one group is open at a time.
                // The icon is disabled when the opened group is empty and enabled otherwise, and
                // mDrawableId follows it for saving.
                if (groupPos == 0) {
                    lv.collapseGroup(1);
                    if (mAdapter.getDownloadingItems().size() == 0) {
                        if(mSkinId != 0){
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin)); 
                            mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
                        }else {
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                            mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
                        }
                    } else
                        if (mSkinId != 0) {
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
                            mDrawableId = R.drawable.tool_bar_delete_btn_bg_skin;
                        } else {
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
                            mDrawableId = R.drawable.tool_bar_delete_btn_bg;
                        }
                }
                if (groupPos == 1) {
                    lv.collapseGroup(0);
                    if (mAdapter.getFinishedItems().size() == 0) {
                        if (mSkinId != 0) {
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
                            mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
                        } else {
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                            mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
                        }
                    } else
                        if (mSkinId != 0) {
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
                            mDrawableId = R.drawable.tool_bar_delete_btn_bg_skin;
                        } else {
                            mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
                            mDrawableId = R.drawable.tool_bar_delete_btn_bg;
                        }
                }
            }
        });
        lv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // && binds tighter than ||, so this reads as (group 0 collapsed and group 1
                // closed) or (group 1 collapsed and group 0 closed): the icon is disabled only
                // once no group remains open.
                if (groupPosition == 0 && !getExpandableListView().isGroupExpanded(1) || (groupPosition == 1 && !getExpandableListView().isGroupExpanded(0))) {
                    if (mSkinId != 0) {
                        mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
                        mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
                    } else {
                        mDeleteAll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
                        mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
                    }
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info =
            (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Only child rows get a menu; long-pressing a group header adds no items.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.add(0, CONTEXT_MENU_DETAIL, 0, R.string.DownloadListActivity_Detail);
            menu.add(1, CONTEXT_MENU_DELETE, 0, R.string.DownloadListActivity_Delete);
            // The menu is kept so a later start, finish or new-item event can close it before the
            // rows under it are rebuilt.
            mMenu = menu;
        }
    }

    @Override
    protected void onDestroy() {
    	  // Unregistering first stops events from reaching this activity while it is torn down.
    	  DownloadManager.getInstance().removeListener(this);
          INSTANCE = null;
          mMenu = null;
          super.onDestroy();
    }

    @Override
    public void onDownloadEvent(String event, Object data) {
        // Progress and restart events update one row in place without rebuilding the adapter. The
        // row's views are looked up by task id and may be null when no view is registered for that
        // id.
        if (event.equals("EVT_DOWNLOAD_ON_PROGRESS") || event.equals("EVT_DOWNLOAD_ON_RESTART")) {
            if (data != null) {
                DownloadTask task = (DownloadTask) data;
                // state 1: downloading
                mAdapter.updateItemState(
                    task.getId(),
                    1,
                    task.getProgress(),
                    task.getDownloadedLength());
                TextView progress = mAdapter.getProgressTexts().get(task.getId());
                ProgressBar progressBar = mAdapter.getProgressBars().get(task.getId());
                TextView operate = mAdapter.getOperateTexts().get(task.getId());
                if (operate != null) {
                    operate.setText(R.string.replace_pause);
                }
                if (progressBar != null) {
                    int total = task.getTotalLength();

                    // With a known total the bar shows the task's percentage. With no total it
                    // steps by 10 as activity feedback: 0, 10, …, 100, then back to 0.
                    progressBar.setMax(100);
                    if (total > 0) {
                        progressBar.setProgress(task.getProgress());
                    } else {
                        progressBar.setProgress(progressBar.getProgress() != 100 ? progressBar
                            .getProgress() + 10 : 0);
                    }
                }

                if (progress != null) {
                    String progressText = "";
                    // The unit is chosen from the total, so both numbers share it, e.g. 500,000 of
                    // 2,000,000 bytes reads "0.50M/2.00M" and 1,234,567 of 5,000,000 reads
                    // "1.23M/5.00M".
                    if(task.getTotalLength()>0){
                    	if(task.getTotalLength()>1000000){
                    		progressText =
                "" + task.getDownloadedLength() / 1000000 + "." + task.getDownloadedLength()%1000000/100000 + task.getDownloadedLength()%100000/10000
                 + "M/" + task.getTotalLength()/1000000 + "." + task.getTotalLength()%1000000/100000 + task.getTotalLength()%100000/10000 + "M";
                            }
                            else{
                            progressText =
                                "" + task.getDownloadedLength() / 1000 + "." + task.getDownloadedLength()%1000/100 + task.getDownloadedLength()%100/10
                                 + "K/" + task.getTotalLength()/1000 + "." + task.getTotalLength()%1000/100 + task.getTotalLength()%100/10 + "K";
                                    }
                            }
                    else{
                        // This branch runs only when the total is zero or less, so the M case
                        // cannot match here and the downloaded size always shows in K, e.g.
                        // 2,345,678 becomes "2345.67K".
                        if(task.getTotalLength()>1000000){
                            progressText =
                                "" + task.getDownloadedLength() / 1000000 + "." + task.getDownloadedLength()%1000000/100000 + task.getDownloadedLength()%100000/10000 + "M";
                            }
                         else{
                        progressText =
                                "" + task.getDownloadedLength() / 1000 + "." + task.getDownloadedLength()%1000/100 + task.getDownloadedLength()%100/10 + "K";
                        }
                    
                        }
                    progress.setText(progressText);
                }

            }
        } else if (event.equals("EVT_DOWNLOAD_ON_ERROR")) {
            // On error the row's progress text becomes the failure message and its operate text
            // offers to continue; the adapter state is left unchanged.
            DownloadTask task = (DownloadTask) data;

            TextView progress = mAdapter.getProgressTexts().get(task.getId());
            if (progress != null) {
                progress.setText(getString(R.string.DownloadNotification_DownloadFailed));
            }

            TextView operate = mAdapter.getOperateTexts().get(task.getId());
            if (operate != null) {
                operate.setText(R.string.Commons_Continue);
            }

        } else if (event.equals("EVT_DOWNLOAD_ON_START")
            || event.equals("EVT_DOWNLOAD_ON_FINISHED")
            || event.equals("EVT_DOWNLOAD_ON_NEWDOWNLOADITEM")) {
            // Start, finish and new-item events change which list a task belongs to, so an open
            // context menu is closed and the whole adapter is rebuilt.
            if (mMenu != null) {
                mMenu.close();
                mMenu = null;
            }
            refreshData();
        } else if (event.equals("EVT_DOWNLOAD_ON_PAUSE") && data != null) {
            // A pause flips the row's action text to continue and stores state 2 in the adapter,
            // so the row keeps that label after it is re-rendered.
            DownloadTask task = (DownloadTask) data;
            TextView operate = mAdapter.getOperateTexts().get(task.getId());
            if (operate != null) {
                operate.setText(R.string.Commons_Continue);
            }
            // state 2: paused
            mAdapter.updateItemState(
                task.getId(),
                2,
                task.getProgress(),
                task.getDownloadedLength());
        }
    }

    /**
     * Resource id of the delete icon last chosen, saved in onSaveInstanceState and reapplied in
     * onCreate; -1 until one is chosen.
     */
    private int mDrawableId = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The "recovery" marker lets onCreate tell a recreated instance apart from a fresh launch
        // before it reads DrawableId.
        outState.putString("recovery", "recovery");
        outState.putInt("DrawableId", mDrawableId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Because fillData replaces the adapter and collapses both groups, the open group is recorded
     * in group[] first and expanded again afterwards. For example, with group 1 open the flags
     * become {0, 1} and group 1 is reopened, which also runs the expand listener and resets the
     * icon.
     */
    public void refreshData() {
    	if (getExpandableListView().isGroupExpanded(0))
    	{
    	group[0] = 1;
    	group[1] = 0;
    	}
    	else {
    		if (getExpandableListView().isGroupExpanded(1)) {
        		group[0] = 0;
        		group[1] = 1;
        	}
			else
			{
	    		group[0] = 0;
	    		group[1] = 0;
	    	}
		}
        fillData();
      
        if (group[0] == 1)
        	getExpandableListView().expandGroup(0);
        else
        {if (group[1] == 1)
        	getExpandableListView().expandGroup(1);
        }

     
    }
}
