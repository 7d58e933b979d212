/*
 * Holds the skin list, the current skin and the wallpaper bitmap shown for it; getInstance keeps
 * one shared instance built on DialogUtils.appContext. getSkinItems loads the rows from SkinDao
 * once and turns each thumbnail path into a drawable. selectSkin either applies a stored wallpaper
 * or starts a SkinResource download. onDownloadComplete updates the list, persists the chosen id
 * through ConfigManager, and notifies the grid listener and the change listeners. selectSkin,
 * selectSkinIndex and startThumbnailDownload index skinItems, so getSkinItems must run first.
 * startUpdate launches a single SkinUpdateTask per manager. release cancels work, closes the
 * database and clears the shared instance, while reset keeps the instance and drops the list and
 * downloads.
 */
package com.qm.browser.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.config.ConfigManager;
import com.qm.browser.utils.BitmapUtils;
import com.qm.browser.utils.DialogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤管理类
 */
public class SkinManager {
	
	/**
	 * Wallpaper for the current skin, filled lazily by getCurrentBitmap or set on selection; it is
	 * recycled only when the skin id is above 2, so the bundled wallpapers of ids 1 and 2 are left
	 * alone.
	 */
	private Bitmap currentBitmap = null; // 当前皮肤图片
	/**
	 * wapaid of the selected skin, read from ConfigManager with default 0 and written back by
	 * selectSkinIndex.
	 */
	private int currentSkinId = 0; // 当前皮肤序号
	private Context context;
	private SkinDao dao;
	/**
	 * Used only inside loadSkinItems, and set back to null once closed.
	 */
	private Cursor cursor = null;

	private List<SkinItem> skinItems = null; // 皮肤列表数据
	/**
	 * SkinResource downloads in progress; isDownloading searches it by skin id, and entries leave
	 * it on completion, on cancel, or through removeDownloadTask and discardDownloadTask.
	 */
	private List<SkinResource> downloadTasks = null; // 下载任务列表
	private List<SkinChangeListener> changeListeners = null; // 皮肤更改监听器
	private SkinGridListener gridListener = null; // 皮肤列表监听器
	/**
	 * Position in skinItems of the current skin; it keeps its old value when no loaded row matches
	 * currentSkinId.
	 */
	private int selectedIndex = 0;
	private SkinUpdateTask updateTask;
	private static SkinManager instance;
	private boolean firstLoad;
	/**
	 * Bound to the looper of the thread that builds the manager, so the download-error toast shows
	 * there wherever onDownloadComplete runs; message 1 does nothing.
	 */
	private Handler handler = new Handler(){
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					break;
				case 2:
					Toast.makeText(context, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};
	
	public SkinManager(Context ct) {
		this.context = ct;
		this.firstLoad = true;
		this.currentSkinId = ConfigManager.getSkinCurrentId(0);
		dao = new SkinDao(context);
		// Opened here and kept open until release closes it.
		dao.openDatabase();
		this.downloadTasks = new ArrayList<SkinResource>();
		this.changeListeners = new ArrayList<SkinChangeListener>();
	}

	/**
	 * Maps the fixed markers written by the seed rows to bundled drawables and treats any other
	 * string as a file path. Example: thumbnail_default1 yields skin_listitem_default1, while a
	 * downloaded path is decoded from a FileInputStream. Returns null when the resource or file is
	 * missing or decoding runs out of memory.
	 */
	private Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        try {
            if (path.equals("default")) {
                bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.skin_listitem_default))
                        .getBitmap();
            } else if (path.equals("thumbnail_default1")) {
                bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.skin_listitem_default1))
                        .getBitmap();
            } else if (path.equals("thumbnail_default2")) {
                bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.skin_listitem_default2))
                        .getBitmap();
            } else if (path.equals("wallpaper_default1")) {
                bitmap = ((BitmapDrawable) context.getResources().getDrawable(
                        R.drawable.skin_wallpaper_default1)).getBitmap();
            } else if (path.equals("wallpaper_default2")) {
                bitmap = ((BitmapDrawable) context.getResources().getDrawable(
                        R.drawable.skin_wallpaper_default2)).getBitmap();
            } else {
                FileInputStream fis = new FileInputStream(path);
                bitmap = BitmapUtils.decodeSafely(fis);
            }
        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oe) {
            bitmap = null;
        }

        return bitmap;
    }

	/**
	 * Reads every row in wapaid order into a new list and decodes each thumbnail once. As a side
	 * effect it points selectedIndex at the row whose wapaid equals currentSkinId. If an exception
	 * occurs midway, the items read so far are returned.
	 */
	private List<SkinItem> loadSkinItems() {
		List<SkinItem> skinItems = new ArrayList<SkinItem>();
		cursor = dao.queryAllOrdered();
		try {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					int oid = cursor.getInt(cursor.getColumnIndex("wapaid"));
					String des = cursor.getString(cursor.getColumnIndex("name"));
					String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thnaurl"));
					String wallpaperUrl = cursor.getString(cursor.getColumnIndex("wapaurl"));
					String previewPath = cursor.getString(cursor.getColumnIndex("thnapath"));
					String wallpaperPath = cursor.getString(cursor.getColumnIndex("wapapath"));
					int type = cursor.getInt(cursor.getColumnIndex("toolbartype"));
					long createLong = cursor.getLong(cursor.getColumnIndex("createdate"));
					boolean isDownload = cursor.getInt(cursor.getColumnIndex("isdownload")) != 0;
					// 图片只加载到内存一份
					Bitmap bp = null;
					BitmapDrawable previewImg = null;
					// Rows without a thumbnail path, such as entries the update task inserts, keep
					// a null drawable.
					if (previewPath != null) {
						bp = loadBitmap(previewPath);
						if (bp != null)
							previewImg = new BitmapDrawable(bp);
					}
					SkinItem skin = new SkinItem(oid, des, thumbnailUrl, wallpaperUrl, previewPath, wallpaperPath, isDownload,
							type, createLong, previewImg);
					skinItems.add(skin);
					if (oid == currentSkinId) {
						selectedIndex = skinItems.size() - 1;
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return skinItems;
	}
	
	/**
	 * Not synchronized; the first call builds the instance, and after release sets it back to null
	 * the next call builds a new one.
	 */
	public static SkinManager getInstance() {
		if(instance == null){
			instance = new SkinManager(DialogUtils.appContext);
		}
		return instance;
	}
	
	/**
	 * Example: position 1, whose stored path is wallpaper_default1, gets the bundled wallpaper,
	 * becomes selected and notifies listeners at once.
	 */
	private void applyOrDownloadWallpaper(int position) {
		// getWallpaperPath holds the local wallpaper path once downloaded; a missing or unreadable
		// image falls through to a download.
		String path = skinItems.get(position).getWallpaperPath();
		if (path != null) {
			currentBitmap = loadBitmap(path);
			if(currentBitmap != null) {
				selectSkinIndex(position);
				if(gridListener != null)
					gridListener.onSetWallpaper();
				for(SkinChangeListener listener : changeListeners) {
					listener.onSkinChange(currentSkinId);
				}
				return;
			}
		}
		// With no list screen open, no download starts and the selection stays as it was.
		SkinListActivity skinList = SkinListActivity.INSTANCE;
		if (skinList != null) {
			SkinResource skin = new SkinResource(skinList, dao, position, skinItems.get(position).getId(),
					skinItems.get(position).getWallpaperUrl(), "wallpaper");
			downloadTasks.add(skin);
			skin.startDownload();
		}
	}
	
	/**
	 * Position 0 is the default skin with no wallpaper image: it is selected at once and
	 * currentBitmap is cleared. Positions at or past the list size are ignored.
	 */
	public void selectSkin(int position) {
		int oldSkinId = currentSkinId;
		if (position == 0) { // 默认背景
			selectSkinIndex(position);
			if(gridListener != null)
				gridListener.onSetWallpaper();
			for(SkinChangeListener listener : changeListeners) {
				listener.onSkinChange(currentSkinId);
			}
			// Ids above 2 come from server entries the update task inserts, so only those bitmaps
			// are recycled; the bundled images of ids 1 and 2 are left alone.
			if(oldSkinId > 2) {
				if (currentBitmap != null && !currentBitmap.isRecycled()) {
					currentBitmap.recycle();
				}
			}
			currentBitmap = null;
		} else if (position < skinItems.size()) {
			applyOrDownloadWallpaper(position);
		}
	}

	/**
	 * 指定id的皮肤是否正在下载
	 */
	public boolean isDownloading(int skinId) {
		// True only while a task with this id is still queued; a request for a thumbnail or a
		// wallpaper counts the same.
		if (downloadTasks != null && downloadTasks.size() > 0) {
			for (SkinResource skin : downloadTasks) {
				if (skin.getId() == skinId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * After this call the instance must not be reused: the database is closed, and getInstance
	 * builds a fresh manager. The update task is only flagged, and it stops at its next check.
	 */
	public void release() {
		if(updateTask != null) {
			updateTask.cancel();
			updateTask = null;
		}
		// 结束下载任务
		if (downloadTasks != null && downloadTasks.size() > 0) {
			for (SkinResource skin : downloadTasks) {
				skin.cancelTask();
			}
			downloadTasks.clear();
		}
		if (dao != null) {
			dao.close();
		}
		if(currentSkinId > 2) {
			if (currentBitmap != null && !currentBitmap.isRecycled()) {
				currentBitmap.recycle();
			}
		}
		instance = null;
	}

	/**
	 * Loads the wallpaper lazily from the wapapath stored for currentSkinId; for id 0 that path is
	 * default, so the bundled skin_listitem_default image is returned. A null result is tried
	 * again on the next call.
	 */
	public Bitmap getCurrentBitmap() {
		if(currentBitmap == null){
			String currentSkinPath = null;
			try {
				currentSkinPath = dao.getWallpaperPath(currentSkinId);
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(currentSkinPath != null){
				currentBitmap = loadBitmap(currentSkinPath);
			}
		}
		return currentBitmap;
	}
	
	/**
	 * Loaded once and cached; reloadSkinItems replaces the list and reset drops it.
	 */
	public List<SkinItem> getSkinItems() {
		if(skinItems == null) {
			skinItems = loadSkinItems();
		}
		return skinItems;
	}

	public int getCurrentSkinId() {
		return currentSkinId;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void removeDownloadTask(SkinResource skinRes) {
		downloadTasks.remove(skinRes);
	}

	public void discardDownloadTask(SkinResource skinRes) {
		downloadTasks.remove(skinRes);
	}

	/**
	 * Must follow getSkinItems so the old list is non-null; clearing it also empties any reference
	 * a caller still holds from an earlier getSkinItems.
	 */
	public void reloadSkinItems() {
		List<SkinItem> newSkinItems = loadSkinItems();
		skinItems.clear();
		skinItems = newSkinItems;
	}
	
	/**
	 * Does nothing when a task for the same skin id is already queued, even a wallpaper task.
	 */
	public void startThumbnailDownload(int position) {
		int id = skinItems.get(position).getId();
		String url = skinItems.get(position).getThumbnailUrl();
		if (!isDownloading(id)) {
			SkinResource skin = new SkinResource(context, dao, position, id, url, "thumbnail");
			downloadTasks.add(skin);
			skin.startDownload();
		}
	}
	
	/**
	 * firstLoad limits the server sync to once per manager instance. The grid listener is captured
	 * now, so setGridListener must come first if the task is to refresh the grid.
	 */
	public void startUpdate() {
		if(firstLoad) {
			updateTask = new SkinUpdateTask(context, dao, gridListener);
			new Thread(updateTask).start();
			firstLoad = false;
		}
	}

	/**
	 * Duplicates are ignored, so each listener hears each change once.
	 */
	public void addChangeListener(SkinChangeListener listener) {
		if(changeListeners == null) {
			changeListeners = new ArrayList<SkinChangeListener>();
		}
		if(!changeListeners.contains(listener)) {
			changeListeners.add(listener);
		}
	}
	public void removeChangeListener(SkinChangeListener listener) {
		if(changeListeners != null) {
			changeListeners.remove(listener);
		}
	}
	
	public void setCurrentBitmap(Bitmap currentBitmap) {
		this.currentBitmap = currentBitmap;
	}

	public void setGridListener(SkinGridListener listener) {
		this.gridListener = listener;
	}

	/**
	 * Keeps selectedIndex, currentSkinId and the persisted id in step; index must be valid for
	 * skinItems.
	 */
	public void selectSkinIndex(int index) {
		selectedIndex = index;
		currentSkinId = skinItems.get(index).getId();
		ConfigManager.setSkinCurrentId(currentSkinId);
	}
	/**
	 * 重置skinManager, 继续使用单例模式
	 */
	public void reset() {
		// 结束下载任务
		if (downloadTasks != null && downloadTasks.size() > 0) {
			for (SkinResource skin : downloadTasks) {
				skin.cancelTask();
			}
			downloadTasks.clear();
		}
		// Unlike release, this leaves the database open and keeps currentBitmap and the change
		// listeners; getSkinItems reloads the list on next use.
		if(skinItems != null && skinItems.size() > 0) {
			skinItems.clear();
			skinItems = null;
		}
		gridListener = null;
	}

	/**
	 * Synchronized so completions are handled one at a time; a null decode posts message 2 for the
	 * error toast. For a wallpaper whose position no longer fits the list, for example after
	 * reset, the id and index are stored directly without touching skinItems.
	 */
	public synchronized void onDownloadComplete(SkinResource skin, int skinId, int position, String path, String type) {
		Bitmap bitmap = loadBitmap(path);
		if(bitmap != null){
			if (type.equals("thumbnail")) {
				BitmapDrawable previewImg = new BitmapDrawable(bitmap);
				// The position is checked against the list because the list may have been reloaded
				// or cleared since the download began.
				if(skinItems != null && position < skinItems.size()){
					skinItems.get(position).setPreviewPath(path);
					skinItems.get(position).setDrawable(previewImg);
				}
				downloadTasks.remove(skin);
				if(gridListener != null){
					gridListener.onRefreshGridView();
				}
			} else if (type.equals("wallpaper")) {
				if(skinItems != null && position < skinItems.size()){
					skinItems.get(position).setWallpaperPath(path);
					skinItems.get(position).setDownloaded(true);
					selectSkinIndex(position);
				}else{
					selectedIndex = position;
					currentSkinId = skinId;
					ConfigManager.setSkinCurrentId(currentSkinId);
				}
				setCurrentBitmap(bitmap);
				downloadTasks.remove(skin);
				if(gridListener != null)
					gridListener.onSetWallpaper();
				for(SkinChangeListener listener : changeListeners) {
					listener.onSkinChange(currentSkinId);
				}
			}
		}else{
			handler.sendEmptyMessage(2);
		}
	}
}
