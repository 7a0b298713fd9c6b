/*
 * Runs as an Android service that cannot be bound, since onBind returns null. On creation it
 * registers a receiver for four package-prefixed actions and starts a save thread. Save requests
 * become SaveRunnable threads, which queue BPSaveTask objects in pendingSaves while holding lock
 * and then notify on it. The query, retry and cache methods all read that same list. This service
 * owns pendingSaves and lock, and shares both with the SaveRunnable threads.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BPSaveService extends Service {

	boolean running;
	List pendingSaves;
	private SaveReceiver receiver;
	Object lock;
	
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Synchronized because each startSave call adds from its own new thread while the query
		// and cache methods read the list.
		this.pendingSaves = Collections.synchronizedList( new ArrayList() );
		this.lock = new Object();
		IntentFilter filter = new IntentFilter();
		filter.addAction( this.getPackageName() + ".SaveBP" );
		filter.addAction( this.getPackageName() + ".QuerySaveStatus" );
		filter.addAction( this.getPackageName() + ".Retry" );
		filter.addAction( this.getPackageName() + ".DoCache" );
		this.receiver = new SaveReceiver( this, ( byte ) 0 );
		this.registerReceiver( this.receiver, filter );
		// Set before the save thread is started, and cleared in onDestroy before the notify on
		// lock.
		this.running = true;
		new SaveThread( this, ( byte ) 0 ).start();
	}

	@Override
	public void onDestroy() {
		try {
			this.unregisterReceiver( this.receiver );
		} catch ( Exception e ) {
			// ignore
		}
		this.running = false;
		// 唤醒等待中的保存线程，让它看到 running 为 false 后结束
		synchronized ( this.lock ) {
			this.lock.notify();
		}
		super.onDestroy();
	}

	public final void broadcastCacheResult() {
		Intent resp = new Intent( this.getPackageName() + ".CacheResp" );
		// Success is reported only when the list is empty; any task still listed, done or not,
		// makes it false.
		resp.putExtra( "success", this.pendingSaves.size() == 0 );
		this.sendBroadcast( resp );
	}

	public final void startSave( final float sbp, final float dbp,
			final boolean keepExisting ) {
		// Each call starts a fresh thread, and the SaveRunnable does its work while holding lock.
		new Thread( new SaveRunnable( this, keepExisting, sbp, dbp ) ).start();
	}

	public final void broadcastQueryResult( int hashCode ) {
		// Status stays 1 when no task's record hash matches; the first match gives 0 if that task
		// is active and 2 otherwise.
		int status = 1;

		for ( Iterator it = pendingSaves.iterator(); it.hasNext(); ) {
			BPSaveTask bpSaveTask = ( BPSaveTask ) it.next();
			if ( bpSaveTask.getRecord().hashCode() == hashCode ) {
				if ( bpSaveTask.isActive() ) {
					status = 0;
				} else {
					status = 2;
				}
				break;
			}
		}
		Intent resp = new Intent( this.getPackageName() + ".QueryResp" );
		resp.putExtra( "saveStatus", status );
		this.sendBroadcast( resp );
	}

	public final void retryPending() {
		for ( Iterator it = pendingSaves.iterator(); it.hasNext(); ) {
			BPSaveTask bpSaveTask = ( BPSaveTask ) it.next();
			bpSaveTask.markDone();
		}
		// With keepExisting true SaveRunnable queues nothing, so after every listed task is marked
		// done this call only notifies on lock; the zero pressures go unused.
		this.startSave( 0.0f, 0.0f, true );
	}
}
