/*
 * Caches one session id with an expiry window and fetches a new one on demand when the cached id
 * is missing or expired. getSessionId holds the lock and, on a miss, builds a SessionIdFetcher
 * with this cache as its listener. The fetcher reports back through onSessionIdReceived inside
 * requestSessionId, so any fresh value is already stored when getSessionId reads it back.
 * getInstance and getDefaultInstance lazily create one shared static instance, and destroyInstance
 * drops it.
 */
package com.qm.browser.sessionid;

import android.content.Context;

import com.qm.browser.utils.DialogUtils;

import java.util.concurrent.locks.ReentrantLock;

public class SessionIdCache implements SessionIdListener{
	private Context context=null;
	private static SessionIdCache instance=null;
	private final ReentrantLock lock=new ReentrantLock();
	private String sessionId=null;
	private long validFrom=-1;
	private long validUntil=-1;
	
	public SessionIdCache(Context context) {
		this.context=context;
	}
	
	/**
	 * The context is used only when the first instance is created; later calls return that
	 * instance and ignore their argument.
	 */
	public static SessionIdCache getInstance(Context context){
		if(instance==null){
			instance=new SessionIdCache(context);
		}
		return instance;
	}
	public static void destroyInstance(){
		if(instance!=null){
			instance.close();
			instance=null;
		}
	}
	
	public static SessionIdCache getDefaultInstance() {
		if(instance==null){
			instance=new SessionIdCache(DialogUtils.appContext);
		}
		return instance;
	}
	
	@Override
	public void onSessionIdReceived(String sessionId, int expire) {
		this.sessionId=sessionId;
		// Starting the window 1 ms in the past lets a check made in the same millisecond pass the
		// strict currentTime > validFrom test.
		this.validFrom=System.currentTimeMillis()-1;
		// expire is taken as seconds, so expire 3600 gives validUntil = validFrom + 3,600,000 ms.
		this.validUntil=this.validFrom+expire*1000;
	}
	public void clearSessionId() {
		this.sessionId=null;
	}
	public void close(){
	}
	public String getSessionId(){
		lock.lock();
		try{
			long currentTime=System.currentTimeMillis();
			// Both bounds are strict, so an id is rejected at exactly validUntil.
			if(this.sessionId!=null&&currentTime>this.validFrom&&currentTime<this.validUntil){
				return this.sessionId;
			}else{
				//没有有效的session id，重新请求
				this.sessionId=null;
				// Clearing first means a failed or rejected fetch leaves the field null, and null
				// is returned.
				SessionIdFetcher fetcher=new SessionIdFetcher(this.context, this);
				fetcher.requestSessionId();
				return this.sessionId;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		return null;
	}
}
