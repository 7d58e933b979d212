/*
 * Describes one skin image to download, of type "thumbnail" or "wallpaper", for a skin id and a
 * grid position. startDownload runs a SkinDownloadTask on a new thread and, for wallpapers only,
 * shows a DownloadProgressDialog. The task calls back onDownloadSuccess or onDownloadError on its
 * worker thread. Success records the file in SkinDao and notifies SkinManager, and error removes
 * the task from SkinManager. Toasts go through the handler so they show on the thread that built
 * this object. Any other type gives a null path, so the task does nothing.
 */
package com.qm.browser.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qm.browser.R;
import com.qm.browser.utils.AppDirs;

import java.io.File;

//下载线程下载完成后，通过接口监听到下载数据的状态
public class SkinResource {
	private Context context;
	private int position;
	private int id;
	private String url;
 	private String type;
	private String path;
 	private SkinDownloadTask task;
	private String extension = ".png";
 	private SkinDao dao;
	
	public SkinResource(Context context, SkinDao dao, int position, int id, String url, String type) {
		this.context = context;
		this.id = id;
		this.position = position;
		this.url = url;
		this.type = type;
		this.dao = dao;
	}
	/**
	 * Returns null when the skin directory is unavailable, which makes getPath null and stops the
	 * download.
	 */
	private String buildCacheFile(String name) {
		String fullPath = null;
		File file = AppDirs.getSkinDir();
		if (file != null) {
			fullPath = new File(file, name).getAbsolutePath();
		}
		return fullPath;
	}
	
	public int getId() {
		return id;
	}
	
	public String getPath() {
		// Recomputed on each call; for example, a thumbnail with id 7 maps to "thumbnail_7.png" in
		// the skin directory.
		if(type.equals("thumbnail")){
			path=buildCacheFile("thumbnail_"+id+extension);
		}else if(type.equals("wallpaper")){
			path=buildCacheFile("wallpaper_"+id+extension);
		}else{
			return null;
		}
		return path;
	}
	
	public String getUrl() {
		return url;
	}
	
	
	
	/**
	 * The error code is not used; only wallpaper failures show a toast, but every failure is
	 * removed from SkinManager.
	 */
	public void onDownloadError(int errorCode){
		if(type.equals("wallpaper")) {
			handler.sendEmptyMessage(2);
		}
		SkinManager.getInstance().removeDownloadTask(this);
	}
	
	public void onDownloadSuccess(){
		if(type.equals("thumbnail")){
			// A thumbnail success stores the file path, and a wallpaper success marks the skin
			// downloaded with its path.
			this.dao.updateThumbnailPath(id, getPath());
		}else if(type.equals("wallpaper")){
			handler.sendEmptyMessage(1);
			this.dao.markDownloaded(id, getPath());
		}else{
			return;
		}
		SkinManager.getInstance().onDownloadComplete(this, id, position, getPath(),type);
	}
	
	/**
	 * Called from SkinDownloadTask.cancel; only wallpaper downloads are discarded from
	 * SkinManager.
	 */
	public void cancelDownload(){
		if(type.equals("wallpaper")) {
			SkinManager.getInstance().discardDownloadTask(this);
		}
	}
	/**
	 * Reached from the dialog's cancel button and its cancel listener; clearing task lets a later
	 * startDownload begin again.
	 */
	public void cancelTask(){
		if(task != null){
			task.cancel();
			task = null; //Clear reference
		}
	}
	
	public void startDownload(){
		// Does nothing while a task is still referenced, which keeps one download per resource.
		if(task == null){
 			DownloadProgressDialog dialog = null;
			if(type.equals("wallpaper")){
				try {
					dialog = new DownloadProgressDialog(context,this);
					// Cancelable, so the back key cancels the dialog and onCancel stops the task,
					// while touches outside it are ignored.
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancelTask();
						}
					});
					if(context!=null){
						dialog.show();
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					return;
				}
			}
			task = new SkinDownloadTask(this, dialog);
			new Thread(task).start();
		}
	}
	
	/**
	 * Messages 1 and 2 come from the download thread on success and on wallpaper error, and are
	 * shown here as toasts.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			Toast toast = null;
			switch (msg.what) {
			case 1:
				toast = Toast.makeText(context, R.string.skin_to_set_wallpaper,
						Toast.LENGTH_SHORT);
				break;
			case 2:
				toast = Toast.makeText(context, R.string.skin_download_error,
						Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
			if (toast != null){
				toast.show();
			}
		}
	};
	
	
	
}
