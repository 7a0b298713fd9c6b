/*
 * Holds one topic of a help tree. The name serves as the lookup key and view tag, and the text is
 * what the label shows. It also keeps an expanded flag, the child nodes and a link back to the
 * parent that setChildren fills in.
 */
package cn.com.callador.pocket_health.mobi.help.widget;

public final class TopicNode {

	private String name;

	private String text;

	TopicNode[] children;

	private TopicNode parent;
	
	private boolean expanded;
	
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}
	
	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	

	/**
	 * Points each child's parent at this node, so the array and its entries must not be null.
	 */
	public final void setChildren(TopicNode[] children) {
		this.children = children;
		for (int i = 0; i < children.length; i++) {
			children[i].parent = this;
		}
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final TopicNode[] getChildren() {
		return children;
	}
	
	public final boolean isExpanded() {
		return expanded;
	}
}
