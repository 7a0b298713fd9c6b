/*
 * Runs on its own thread, waits briefly, then passes the scroll distance in a Bundle to the
 * TreeView handler, so the scroll happens on the handler's thread.
 */
package cn.com.callador.pocket_health.mobi.help.widget;

import android.os.Bundle;
import android.os.Message;

/**
 * 新节点加入后，稍等界面布局完成，再通知TreeView向下滚动scrollY像素（消息1）
 */
final class ScrollThread extends Thread {

	final TreeView treeView;

	private int scrollY;

	ScrollThread(TreeView treeView, int scrollY) {
		this.treeView = treeView;
		this.scrollY = scrollY;
	}

	@Override
	public void run() {
		try {
			// 等待新加入的行完成布局
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// An interrupt cancels the scroll, and no message is sent.
			return;
		}
		Message msg = Message.obtain();
		msg.what = 1;
		Bundle data = new Bundle();
		data.putInt("scrollY", scrollY);
		msg.setData(data);
		treeView.handler.sendMessage(msg);
	}
}
