/*
 * Callback that receives the topic node whose label was tapped.
 */
package cn.com.callador.pocket_health.mobi.help.widget;

public interface TopicNodeClickListener {
	public void onNodeSelected(TopicNode node);
}
