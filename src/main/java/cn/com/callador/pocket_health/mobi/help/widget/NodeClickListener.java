/*
 * Handles taps on tree node labels. It reads the node name from the label's tag, looks the node up
 * in the tree and hands it to the tree's listener. For a node flagged expanded that has children,
 * it also toggles the visibility of the group tagged "group_" plus the name and swaps the folder
 * icon. With no listener set, a tap does nothing.
 */
package cn.com.callador.pocket_health.mobi.help.widget;

import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

final class NodeClickListener implements View.OnClickListener {
	
	final TreeView treeView;

	NodeClickListener(TreeView view) {
		treeView = view;
	}
	
	@Override
	public final void onClick(View v) {
		if(treeView.listener != null) {
			TextView topicText = (TextView)v;
			String key = v.getTag().toString();
			TopicNode t = treeView.findNode(null, key);
			treeView.listener.onNodeSelected(t);
			// Only an expanded node with children has a group to show or hide; for any other node
			// the tap just reports the selection.
			if(t.isExpanded() && t.getChildren() != null) {
				View layout = treeView.findViewWithTag("group_" + key);
				if(layout.getVisibility() == View.VISIBLE) {
					layout.setVisibility(View.GONE);
					treeView.setNodeIcon(topicText, t, R.drawable.fld1);
				} else {
					layout.setVisibility(View.VISIBLE);
					treeView.setNodeIcon(topicText, t, R.drawable.fld2);
				}
			}
		}
	}
}
