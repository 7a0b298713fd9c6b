/*
 * Fetches one level of help topics, or keyword search results when the id is -1. It stores the
 * list in topicsById under that id and posts message 1 carrying the id in a Bundle; any failure
 * posts 2.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.help.api.HelpService;

import java.util.List;

final class NodeLoadTask implements Runnable {

	final HelpTopicsActivity activity;
	
	private int nodeId;// 0 为根节点，-1 表示按关键字检索
	private String keyword;

	public NodeLoadTask(HelpTopicsActivity activity, int nodeId, String keyword) {
		this.activity = activity;

		this.nodeId = nodeId;
		this.keyword = keyword;
	}

	@Override
	public void run() {
		HelpService service = null;

		try {
			service = new HelpService();
			Object result = service.queryTopics(nodeId, keyword);//依靠选择不同的参数用列表来以此返回

			// A reply that is not a list is turned into an exception, so it ends in the failure
			// message instead of a failed cast.
			if (!(result instanceof List)){//非有效列表类型
				throw new Exception("return value error");
			}
			activity.topicsById.put(nodeId,(List) result);
			Message msg = Message.obtain();
			msg.what = 1;
			
			Bundle data = new Bundle();
			data.putInt("nodeId", nodeId);
			msg.setData(data);

			activity.handler.sendMessage(msg);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.handler.sendEmptyMessage(2);
		}
	}
	
}
