/*
 * Scroll view that draws a tree of topic nodes as nested vertical layouts, one inflated row per
 * node. setRootNodes puts a hidden root above the given nodes and fills the top container.
 * addChildNodes later finds a node by name, attaches its children and fills that node's group
 * layout, tagged "group_" plus the name. Labels are tagged with node names so findNode and the
 * click listener can map views back to nodes. Any message with what 1 posted to the handler
 * smooth-scrolls by its "scrollY" value.
 */
package cn.com.callador.pocket_health.mobi.help.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi_v2_2.R;

public class TreeView extends ScrollView implements Handler.Callback {

	private LinearLayout container;

	private float indentWidth;
	
	TopicNodeClickListener listener;
	
	Handler handler;
	
	private OnClickListener clickListener;
	
	private TopicNode rootNode;
	
	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		this.addView(container);
		handler = new Handler(this);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Extra left padding per nesting level, 15dp; at density 2 that is 30px.
		indentWidth = metrics.density * 15f;
		
		clickListener = new NodeClickListener(this);
	}
	
	/**
	 * Depth-first search by name, starting at the hidden root when parent is null. It returns the
	 * first match in pre-order, so with duplicate names the earlier node wins. It returns null
	 * before setRootNodes or when nothing matches.
	 */
	TopicNode findNode(TopicNode parent, String key) {
		if(parent == null) parent = rootNode;
		if(parent == null) return null;
		if(!parent.getName().equals(key)) {
			if (parent.getChildren() != null) {
				for (int i = 0; i < parent.getChildren().length; i++) {
					TopicNode e = findNode(parent.getChildren()[i], key);
					if (e != null) {
						return e;
					}
				}
			}
		} else {
			return parent;
		}
		return null;
	}
	
	/**
	 * Clears the group and inflates one row per node. Each row's label is tagged with the node
	 * name and its sub-layout is tagged "group_" plus the name, so later lookups can find both.
	 */
	private void addNodes(LinearLayout vw, TopicNode[] nodes) {
		vw.removeAllViews();
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float defaultIndent = metrics.density * 5f;

		// one indent step per layout level between this group and the root container
		View o = vw;
		// vw must be the container or sit inside it. Top rows get just 5dp, since the loop does
		// not run for the container, and each parent step up to the container adds indentWidth.
		while(o.hashCode() != container.hashCode()) {
			defaultIndent += indentWidth;
			o = (View)o.getParent();
		}
		for (int i = 0; i < nodes.length; i++) {
			
			LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tree_node_view, null);
			
			TextView textView = (TextView)layout.findViewById(R.id.btn_tree_node);
			
			textView.setTag(nodes[i].getName());
			textView.setOnClickListener(clickListener);
			
			// Expanded nodes start with the fld1 icon and others with the file icon.
			setNodeIcon(textView, nodes[i], nodes[i].isExpanded() ? R.drawable.fld1 : R.drawable.file);
			textView.setPadding((int)defaultIndent, 0, 0, 0);
			textView.setOnClickListener(clickListener);
			
			LinearLayout groupLayout = (LinearLayout)layout.findViewById(R.id.vw_tree_node_sub);
			groupLayout.setTag("group_" + nodes[i].getName());
			
			vw.addView(layout);
		}
		// For a child group, strips the tag after its last '_' to get the parent's name, so
		// "group_12" gives "12", and sets fld2 on the parent's label.
		if(vw.hashCode() != container.hashCode()) {
			String key = vw.getTag().toString();
			key = key.substring(key.lastIndexOf('_') + 1);
			setNodeIcon((TextView)findViewWithTag(key), findNode(null, key), R.drawable.fld2);
		}
		// Starts a ScrollThread with 60dp in pixels, 120 at density 2.
		new ScrollThread(this, (int)(getResources().getDisplayMetrics().density * 60)).start();
	}
	
	/**
	 * Sizes the icon 20dp wide with its height kept to the drawable's aspect ratio. At density
	 * 1.5, a 40x60 drawable becomes 30x45. Also resets the label text from the node.
	 */
	final void setNodeIcon(TextView view, TopicNode node, int icon) {
		Drawable txtIcon = getResources().getDrawable(icon);
		float iconWidth = (int)(20 * getResources().getDisplayMetrics().density);
		txtIcon.setBounds(0, 0, (int)iconWidth, 
				(int)(iconWidth * txtIcon.getMinimumHeight() / txtIcon.getMinimumWidth()));
		view.setCompoundDrawables(txtIcon, null, null, null);
		view.setText(node.getText());
	}
	
	public final void setOnNodeClickListener(TopicNodeClickListener l) {
		this.listener = l;
	}
	
	/**
	 * The named node and its group view must already exist, or the lookups yield null and the call
	 * fails.
	 */
	public final void addChildNodes(String nodeKey, TopicNode[] nodes) {
		TopicNode node = findNode(null, nodeKey);
		node.setChildren(nodes);
		
		LinearLayout subLayout = (LinearLayout)findViewWithTag("group_" + nodeKey);
		addNodes(subLayout, nodes);
	}
	
	/**
	 * The root "-1" with empty text is never drawn; it only anchors findNode's search.
	 */
	public final void setRootNodes(TopicNode[] nodes) {
		rootNode = new TopicNode();
		rootNode.setName("-1");
		rootNode.setText("");
		rootNode.setChildren(nodes);
		addNodes(container, nodes);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == 1) {
			Log.i("CHART", "scroll;=" + msg.getData().getInt("scrollY"));
			smoothScrollBy(0, msg.getData().getInt("scrollY"));
		}
		// Returns false for every message.
		return false;
	}
}
