/*
 * Handles taps on help tree nodes: a folder node loads its children, and any other node opens its
 * article using the node name as the topic id.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import cn.com.callador.pocket_health.mobi.help.widget.TopicNode;
import cn.com.callador.pocket_health.mobi.help.widget.TopicNodeClickListener;

final class TopicNodeListener implements TopicNodeClickListener {

	final HelpTopicsActivity activity;
	
	TopicNodeListener(HelpTopicsActivity activity) {
		this.activity = activity;
	}
	

	@Override
	public void onNodeSelected(TopicNode node) {
		// 目录节点在子节点尚未加载时加载子节点，其他节点打开文章
		if(node.isExpanded()){
			// A folder whose children are already present is not loaded again.
			if(node.getChildren() == null){
				activity.loadNode(Integer.parseInt(node.getName()));
			}
		}else{
			activity.openArticle(Integer.parseInt(node.getName()), node.getText());
		}
	}
}
