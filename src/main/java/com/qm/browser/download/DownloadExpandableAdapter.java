/*
 * Fills an expandable list with two groups of download tasks: group 0 holds tasks that are still
 * in progress and group 1 holds tasks whose status is 4. Both are split once from
 * DownloadManager's task list when the adapter is built. Each child row is inflated fresh from a
 * layout and filled from its DownloadTask. Its click handlers either pause or resume the task
 * through DownloadManager, or open the finished file with a view intent or the APK installer.
 * While it builds an in-progress row, the adapter stores that row's progress bar, progress text
 * and action label in maps keyed by task id, and getters expose these maps to other code. An empty
 * group still reports one child, drawn as a blank layout, so each header always has a row beneath
 * it.
 */
package com.qm.browser.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.utils.AppDirs;
import com.qm.browser.utils.FeatureFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 下载任务列表的适配器：正在下载、下载完成两组
 */
public class DownloadExpandableAdapter extends BaseExpandableListAdapter {

    private Context context; // 上下文对象；
    /**
     * Holds tasks of any status other than 4, in the order DownloadManager returns them; a child
     * index in group 0 indexes this list directly.
     */
    private List<DownloadTask> downloadingItems; // 正在下载的列表；
    /**
     * Holds tasks with status 4, reversed from the manager's order by loadItems; a child index in
     * group 1 indexes this list directly.
     */
    private List<DownloadTask> finishedItems; // 下载完成的列表；
    /**
     * Keeps the latest progress bar built for each in-progress task id. Building the same task's
     * row again replaces the entry, and nothing in this class removes entries.
     */
    private Map<Integer, ProgressBar> progressBars;
    private Map<Integer, TextView> progressTexts;
    private Map<Integer, TextView> operateTexts;

    public DownloadExpandableAdapter(Context context) {
        this.context = context;
        downloadingItems = new ArrayList<DownloadTask>();
        finishedItems = new ArrayList<DownloadTask>();

        progressBars = new Hashtable<Integer, ProgressBar>();
        progressTexts = new Hashtable<Integer, TextView>();
        operateTexts = new Hashtable<Integer, TextView>();

        // The manager waits for loading before loadItems runs, so the task list read there is
        // complete. This can block the calling thread until loading finishes.
        DownloadManager.getInstance().awaitLoaded();

        // Splits the loaded tasks into the two group lists before the list view asks for any rows.
        loadItems();
    }

    /**
     * 功能描述： 关于创建下载完成的视图的方法；
     */
    private View createFinishedView(final int position) {
        // Group 1, so position indexes finishedItems; getChildView calls this only when that list
        // is non-empty.
        final DownloadTask item = (DownloadTask) getChild(1, position);
        LayoutInflater mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = mInflater.inflate(R.layout.dledchilds, null);
        TextView fileName = (TextView) convertView
                .findViewById(R.id.dled_filename);
        fileName.setText(item.getFileName());
        TextView fileSize = (TextView) convertView
                .findViewById(R.id.dled_filesize);
        // Uses decimal units with two truncated digits. For example, 2,345,678 bytes gives 2, then
        // 345,678/100,000 = 3, then 45,678/10,000 = 4, so "2.34M". Exactly 1,000,000 is not
        // greater than the threshold, so it shows as "1000.00K".
        if (item.getTotalLength() > 1000000) {
            fileSize.setText(item.getTotalLength() / 1000000 + "."
                    + (item.getTotalLength() % 1000000) / 100000
                    + (item.getTotalLength() % 100000) / 10000 + "M");
        } else {
            fileSize.setText(item.getTotalLength() / 1000 + "."
                    + (item.getTotalLength() % 1000) / 100
                    + (item.getTotalLength() % 100) / 10 + "K");
        }
        LinearLayout setup;
        // Any name that contains ".apk" anywhere, not only at the end, gets the install label.
        // Both branches open the file the same way and differ only in the label.
        if (true == item.getFileName().contains(".apk")) {

            setup = (LinearLayout) convertView.findViewById(R.id.setup);
            TextView open = (TextView) convertView.findViewById(R.id.setup_text);
            open.setText(R.string.replace_install);
            setup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDownloadedFile(item.getFileName());
                }

            });
        } else {
            setup = (LinearLayout) convertView.findViewById(R.id.setup);
            TextView open = (TextView) convertView.findViewById(R.id.setup_text);
            open.setText(R.string.Main_MenuOpen);

            setup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDownloadedFile(item.getFileName());
                }

            });
        }
        return convertView;
    }

    /**
     * 功能描述： 关于创建正在下载的视图；
     */
    private View createDownloadingView(final int position) {
        LayoutInflater mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Group 0, so position indexes downloadingItems; getChildView calls this only when that
        // list is non-empty.
        final DownloadTask item = (DownloadTask) getChild(0, position);
        View convertView = mInflater.inflate(R.layout.dlingchilds, null);
        /***********************设定任务的名字***********************************/
        TextView fileName = (TextView) convertView.findViewById(R.id.down_name);
        fileName.setText(item.getFileName());
        /**********************设定容量进度*************************************/
        // 当前：
        final TextView percent = (TextView) convertView
                .findViewById(R.id.down_pro);
        int downloaded = item.getDownloadedLength();
        // 大小
        int total = item.getTotalLength();
        // A total of 0 means the size is not known yet, so the bar shows 0 rather than dividing by
        // zero.
        int progressPercent = 0;
        if (total == 0) {
            progressPercent = 0;
        } else {
            // 下载进度
            progressPercent = (int) ((item.getDownloadedLength() * 100L) / item
                    .getTotalLength());
        }
        // The unit for both numbers is chosen from the total alone. For example, 1,500,000 of
        // 2,345,678 shows "1.50M/2.34M", and with a total of 900,000 both numbers show in K.
        if (item.getTotalLength() > 1000000) {
            percent.setText(downloaded / 1000000 + "." + (downloaded % 1000000)
                    / 100000 + (downloaded % 100000) / 10000 + "M" + "/"
                    + item.getTotalLength() / 1000000 + "."
                    + (item.getTotalLength() % 1000000) / 100000
                    + (item.getTotalLength() % 100000) / 10000 + "M");
        } else {
            percent.setText(downloaded / 1000 + "." + (downloaded % 1000) / 100
                    + (downloaded % 100) / 10 + "K" + "/" + item.getTotalLength()
                    / 1000 + "." + (item.getTotalLength() % 1000) / 100
                    + (item.getTotalLength() % 100) / 10 + "K");
        }
        // 将item的ID与文本相关联
        progressTexts.put(item.getId(), percent);

        // 进度条；
        ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.down_pb);
        pb.setIndeterminate(false);
        pb.setMax(100);
        pb.setProgress(progressPercent);
        // 将item的ID与进度条相关联
        progressBars.put(item.getId(), pb);
        /**************************获取操作文本；****************************************/
        final LinearLayout operate = (LinearLayout) convertView.findViewById(R.id.operate);
        final TextView operateText = (TextView) convertView.findViewById(R.id.operate_text);

        // 根据任务状态设置操作文本
        if (item.getStatus() == 0) {
            operateText.setText(R.string.replace_waiting);
        } else if (item.getStatus() == 1) {
            operateText.setText(R.string.replace_pause);
        } else if (item.getStatus() == 2
                || item.getStatus() == 3
                || item.getStatus() == 5) {
            operateText.setText(R.string.Commons_Continue);
        }

        // 将item的ID与文本相关联
        operateTexts.put(item.getId(), operateText);
        operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the task again at click time by the captured position, so it acts on
                // whatever task is at that index in downloadingItems now.
                final DownloadTask item = (DownloadTask) getChild(0, position);

                if (item.getStatus() == 0
                        || item.getStatus() == 1) {
                    // Pausing applies to both status 0 and status 1, and the label switches to
                    // continue right away, without waiting for the manager to report the new
                    // status.
                    DownloadManager.getInstance().pauseTask(item, true, true, false);
                    operateText.setText(R.string.Commons_Continue);
                } else if (item.getStatus() == 2
                        || item.getStatus() == 3
                        || item.getStatus() == 5) {
                    // With more than two tasks running, the label shows waiting, otherwise pause.
                    // The label is set from the count before resumeDownload is called.
                    if (DownloadManager.getInstance().countRunning() > 2) {
                        operateText.setText(R.string.replace_waiting);

                    } else {
                        operateText.setText(R.string.replace_pause);
                    }
                    DownloadManager.getInstance().resumeDownload(item, item.getId(), true);
                }
            }

        });
        return convertView;
    }

    /**
     * 功能描述：获取MIMETYPE；
     */
    private String getMimeType(File file) {
        String name = file.getName();
        // A name without a dot gives lastIndexOf -1, so the whole name is treated as the extension
        // and usually falls through to "*".
        String extension = name.substring(name.lastIndexOf(".") + 1, name.length())
                .toLowerCase();
        String mimeType = "*";
        // 音频文件
        if (extension.equals("m4a") || extension.equals("mp3") || extension.equals("mid")
                || extension.equals("xmf") || extension.equals("ogg")
                || extension.equals("wav")) {
            mimeType = "audio";
            // 视频文件
        } else if (extension.equals("3gp") || extension.equals("mp4")) {
            mimeType = "video";
            // 图片
        } else if (extension.equals("jpg") || extension.equals("gif")
                || extension.equals("png") || extension.equals("jpeg")
                || extension.equals("bmp") || extension.equals("tif")) {
            mimeType = "image";
            // webp类型
        } else if (extension.equals("webp")) {
            mimeType = "image/webp";
            // apk类型
        } else if (extension.equals("apk")) {
            mimeType = "application/vnd.android.package-archive";
            // 其他类型
        } else {
            mimeType = "*";
        }
        if (!extension.equals("apk") && !extension.equals("webp")) {
            mimeType += "/*";
        }
        return mimeType;
    }

    /**
     * 功能描述：打开本地指定文件；
     */
    private void openDownloadedFile(String fileName) {

        try {
            File folder = null;
            // 查找文件所在的下载目录，后一个目录优先
            File inDownloads = new File(AppDirs.getDownloadsDir(), fileName);
            // Both directories are checked. The internal one is tested second, so it wins when the
            // file exists in both.
            if (inDownloads.exists()) {
                folder = AppDirs.getDownloadsDir();
            }
            File inInternal = new File(
                    AppDirs.getInternalDownloadsDir(), fileName);
            if (inInternal.exists()) {
                folder = AppDirs.getInternalDownloadsDir();
            }

            // If the file is in neither directory, folder is still null and the File is built from
            // the bare name, which the check below then tests.
            File downloadedFile = new File(folder,
                    fileName);
            /***************判断文件是否存在*******************/
            if (!downloadedFile.exists()) {
                Toast.makeText(this.context,
                        this.context.getString(R.string.replace_not_find_file),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // 判断类型；
            String mime = getMimeType(downloadedFile);
            // 启动执行；

            Intent newIntent = new Intent();
            // An activity must be started in a new task when this context is not an Activity.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.setAction(Intent.ACTION_VIEW);
            if (mime.equals("*/*")) {
                // 如果不能解析文件；
                Toast.makeText(this.context,
                        this.context.getString(R.string.replace_noway),
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (mime.equalsIgnoreCase("application/vnd.android.package-archive")
                    && FeatureFlags.isEnabled()) { // 如果是apk
                DownloadManager.getInstance().getNotificationListener()
                        .installApk(fileName);
                return;
            }

            newIntent.setDataAndType(Uri.fromFile(downloadedFile), mime);
            this.context.startActivity(newIntent);
        } catch (Exception e) {
            Intent intent = new Intent(this.context,
                    DownloadWarningDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("DOWNLOAD_WARNING_TYPE", 4);
            context.startActivity(intent);
        }
    }

    /**
     * 功能描述：加载下载项；
     */
    public void loadItems() {
        // Appends to the existing lists without clearing them, so calling this again would add
        // every task a second time.
        for (DownloadTask entry : DownloadManager.getInstance().getTasks()) {
            // 判断下载任务是否是下载完成的文件；
            if (entry != null && entry.getStatus() == 4) {
                finishedItems.add(entry);
            } else {
                downloadingItems.add(entry);
            }
        }
        // 下载完成的列表需要逆序
        Collections.reverse(finishedItems);
    }

    /**
     * 功能描述： 获取进度条列表；
     */
    public Map<Integer, ProgressBar> getProgressBars() {
        return this.progressBars;
    }

    /**
     * 功能描述： 获取完成的列表；
     */
    public List<DownloadTask> getFinishedItems() {
        return this.finishedItems;
    }

    /**
     * 功能描述：获取正在下载的列表；
     */
    public List<DownloadTask> getDownloadingItems() {
        return downloadingItems;
    }

    /**
     * 获取子对象（即：孩子对象）
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return downloadingItems.get(childPosition);
        } else if (groupPosition == 1) {
            return finishedItems.get(childPosition);
        }
        return null;
    }

    /**
     * 获取子项目的id
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return childPosition;
        } else if (groupPosition == 1) {
            // Finished ids are offset by group 0's reported count so the two groups never share an
            // id. With 3 downloading tasks, finished child 0 gets id 3; with none, the placeholder
            // counts as 1, so finished ids start at 1.
            return getChildrenCount(0) + childPosition;
        } else {
            return 0;
        }
    }

    /**
     * 获取子项目的视图
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // Any group other than 0 is treated as the finished group here.
        if (groupPosition == 0) {
            // 如果当前下载列表为空，就返回一个空的布局；
            if (downloadingItems.size() == 0) {
                // This is the placeholder row for the single child that getChildrenCount reports
                // when the list is empty.
                LinearLayout dlng_ll = new LinearLayout(this.context);
                return dlng_ll;
            } else {
                return createDownloadingView(childPosition);
            }
        } else {
            // 如果已经下载列表为空，就返回一个空的布局；
            if (finishedItems.size() == 0) {
                LinearLayout dled_ll = new LinearLayout(this.context);
                return dled_ll;
            } else {
                return createFinishedView(childPosition);
            }
        }
    }

    /**
     * 获取子项目的个数
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            // The count is 1 rather than 0 so the empty group still shows a row under its header;
            // getChildView draws that row as an empty layout.
            if (downloadingItems.size() == 0) {
                // 在ExtendableListView，子项长度必须有一个相对应的值；
                return 1;
            } else {
                return downloadingItems.size();
            }
        } else {
            // 在ExtendableListView中，子项长度一定有一个相对应的值；
            if (finishedItems.size() == 0) {
                return 1;
            } else {
                return finishedItems.size();
            }
        }
    }

    @Override
    public Object getGroup(int groupPosition) {

        if (groupPosition == 0) {
            // An empty list has to show 0 explicitly, because getChildrenCount reports 1 for the
            // placeholder row.
            if (downloadingItems.size() == 0) {
                return context.getString(R.string.replace_downloading) + "（"
                        + 0 + "）";
            }
            return context.getString(R.string.replace_downloading) + "（"
                    + getChildrenCount(groupPosition) + "）";
        } else if (groupPosition == 1) {
            if (finishedItems.size() == 0) {
                return context.getString(R.string.replace_downloaded) + "（"
                        + 0 + "）";
            }
            return context.getString(R.string.replace_downloaded) + "（"
                    + getChildrenCount(groupPosition) + "）";
        }
        return "";
    }

    /**
     * 获取组项目的个数
     */
    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 获取组项目的视图
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new header on every call and ignores convertView. All four bitmaps are
        // decoded from resources each time the header is drawn.
        View groupView = mInflater.inflate(R.layout.groups, null, false);
        TextView groupName = (TextView) groupView
                .findViewById(R.id.download_status);
        groupName.setText((CharSequence) getGroup(groupPosition));
        ImageView arrow = (ImageView) groupView.findViewById(R.id.download_navi);
        Bitmap collapse = BitmapFactory.decodeResource(
                this.context.getResources(), R.drawable.download_collapse_his);
        Bitmap expand = BitmapFactory.decodeResource(
                this.context.getResources(), R.drawable.download_expand_his);
        // An expanded group shows the collapse arrow and a collapsed group shows the expand arrow.
        arrow.setImageBitmap(collapse);
        if (!isExpanded)
            arrow.setImageBitmap(expand);
        ImageView icon = (ImageView) groupView.findViewById(R.id.download_fold);
        Bitmap dledBitmap = BitmapFactory.decodeResource(
                this.context.getResources(), R.drawable.downloaded);
        Bitmap dlngBitmap = BitmapFactory.decodeResource(
                this.context.getResources(), R.drawable.downloading);
        if (groupPosition == 0) {
            icon.setImageBitmap(dlngBitmap);
        } else {
            icon.setImageBitmap(dledBitmap);
        }
        return groupView;
    }

    /**
     * 获取操作文本
     */
    public Map<Integer, TextView> getOperateTexts() {
        return this.operateTexts;
    }

    /**
     * 子项目是否保持稳定的ID
     */
    @Override
    public boolean hasStableIds() {
        // Child ids come from positions and group 0's count, so the same task can get a different
        // id after the lists change.
        return true;
    }

    /**
     * 是否选择孩子
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 功能描述：获取正在下载任务控件的进度文本；
     */
    public Map<Integer, TextView> getProgressTexts() {
        return this.progressTexts;
    }

    /**
     * 功能描述：更新下载项的进度；
     */
    public void updateItemState(int id, int state, int percentage, int downloadedLength) {
        // Updates only the task objects whose id matches. The widgets stored in the maps are not
        // touched here, so rows show the new values only when they are rebuilt or updated through
        // those maps.
        for (int i = 0; i < downloadingItems.size(); i++) {
            if (downloadingItems.get(i).getId() == id) {
                downloadingItems.get(i).setProgress(percentage);
                downloadingItems.get(i).setDownloadedLength(downloadedLength);
            }
        }
    }

}
