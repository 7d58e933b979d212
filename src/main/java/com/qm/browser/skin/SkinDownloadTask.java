/*
 * Downloads one skin image on a background thread into the local path given by its SkinResource.
 * It streams the body in 8 KB chunks and reports progress to an optional dialog. It ends by
 * dismissing the dialog and calling onDownloadSuccess or onDownloadError on the resource. cancel
 * sets a volatile flag checked before connecting, before reading and on each loop pass. A cancel
 * before connecting returns with no callback, while a cancel during the read ends in
 * onDownloadError(0). Responses whose content type is not PNG or JPEG are rejected with error code
 * 1.
 */
package com.qm.browser.skin;

import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class SkinDownloadTask implements Runnable {
	private SkinResource resource;
	private DownloadProgressDialog dialog;
	/**
	 * Volatile because cancel runs on another thread while run loops on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private boolean succeeded=false;
	
	public SkinDownloadTask(SkinResource resource,DownloadProgressDialog dialog) {
		this.resource = resource;
		this.dialog = dialog;
	}
	private void dismissDialog() {
		try{
			if(dialog != null){
				dialog.dismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void cancel() {
		cancelled = true;
		resource.cancelDownload();
		dismissDialog();
	}
	
	@Override
	public void run() {
		// getPath is null for an unknown resource type or a missing skin directory, and then
		// nothing is downloaded.
		if(this.resource.getPath()==null||this.cancelled){return;}
		File localFile = new File(this.resource.getPath());
 		HttpURLConnection connection = null;
 		InputStream inputStream=null;
 		BufferedInputStream reader=null;
 		BufferedOutputStream writer=null;
 		try{
 			if(this.cancelled){
 				return;
 			}
 			URL url = new URL(this.resource.getUrl());
 			// 网络类型为1时通过系统默认代理连接
 			if(NetworkUtils.getNetworkType(DialogUtils.appContext) == 1){
 				connection = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort())));	
 			}else{
 				connection = (HttpURLConnection)url.openConnection();
 			}
 		    connection.connect();
 		    String contentType = connection.getContentType();
			// getContentLength returns -1 when the server sends no length; the success check below
			// accepts that case.
			int totalLength = connection.getContentLength();	
			if(dialog != null) {
				dialog.setTotalLength(totalLength);
			}
			// The match is exact after lower-casing, so a header with parameters, such as
			// "image/png; …", is rejected.
			if(contentType==null||(!contentType.toLowerCase().equals("image/png")&&!contentType.toLowerCase().equals("image/jpeg"))){
				if(this.resource != null){
					dismissDialog();
					this.resource.onDownloadError(1);
				}
				return;
			}
			if(this.cancelled){
				connection.disconnect();
				return;
			}
			//远程数据读取
			inputStream = connection.getInputStream();
			reader = new BufferedInputStream(inputStream);
			writer = new BufferedOutputStream(new FileOutputStream(localFile));
			
			//将数据写入本地磁盘
			byte tmpBuff[] = new byte[8192];
			int byteRead;
			int totalByte=0;
			while (!this.cancelled) {
				byteRead = reader.read(tmpBuff);
				if (byteRead > 0) {
					totalByte+=byteRead;
					writer.write(tmpBuff, 0, byteRead);
					// Progress is shown only when the total is known, which keeps the dialog's
					// percent from dividing by -1.
					if((dialog != null)&&totalLength > 0){
						dialog.setProgress(totalByte);
					}
					continue;
				}
				//读取结束时，totalByte大于0且等于数据长度（长度未知时读完即可），本地完全下载正常
				if(this.resource != null && !this.cancelled && totalByte>0 && (totalLength==totalByte || totalLength<0)) {
					this.succeeded = true;
				}
				break;
			}
			//关闭
			inputStream.close();
			reader.close();
			writer.close();
			connection.disconnect();
			// Success needs the whole body read and no cancel; a short read or a cancel during the
			// loop falls through to the error callback below.
			if (this.succeeded && !this.cancelled) {
				dismissDialog();
				this.resource.onDownloadSuccess();
				return;
			}
			if(this.resource != null){
				dismissDialog();
				this.resource.onDownloadError(0);
			}
 		}catch (Exception e) {
 			if(this.resource!= null){
 				dismissDialog();
				this.resource.onDownloadError(0);
 	        }
		}finally{
			// 管理打开数据源
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		
 	}
	
	
 	  
}
