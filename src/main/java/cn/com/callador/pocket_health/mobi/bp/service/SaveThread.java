/*
 * Works through the service's save queue: under service.lock it calls saveAll on each pending
 * BPSaveTask, removes those that succeed, calls broadcastCacheResult once the list is empty, then
 * waits for a notify. A task that throws stays queued for the next pass. Once running is false it
 * stops the service and exits.
 */
package cn.com.callador.pocket_health.mobi.bp.service;

final class SaveThread extends Thread {
	
	// 指向主对象
	final BPSaveService service;
	
	// 构造方法
	private SaveThread(BPSaveService parent) {
		service = parent;
	}
	
	// 供外部类调用的构造方法
	SaveThread(BPSaveService parent, byte unused) {
		this(parent);
	}
	
	@Override
	public final void run() {
		while(true) {
			// 同步锁
			synchronized(service.lock) {
				
				// 遍历等待保存的对象
				for(int i=0;i<service.pendingSaves.size();i++){
					BPSaveTask saveTask=(BPSaveTask)service.pendingSaves.get(i);
					saveTask.setActive(true);
					try{
						// 保存
						saveTask.saveAll(saveTask.isDone());
						// 从等待列表中移除
						service.pendingSaves.remove(i);
						// Stepping i back keeps the task that shifted into slot i from being
						// skipped.
						i--;
					}catch(Exception ex){
						ex.printStackTrace();
						saveTask.setActive(false);
					}
				}
				
				// 通知Activity缓存数据已上传
				if(service.pendingSaves.size()==0) service.broadcastCacheResult();
				
				// 服务停止时中断循环
				if(!service.running){
					// 中止服务
					service.stopSelf();
					
					// 中止线程
					break;
				}
				
				try {
					// 等待新的保存任务
					service.lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
