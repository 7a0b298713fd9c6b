/*
 * Shows help topics either as a lazily loaded tree or as a keyword search result list, which share
 * one FrameLayout: child 0 holds the tree and child 1 the list. Every load goes through
 * NodeLoadTask. The network prompt queues it, onResult starts it on a thread, and the task stores
 * the fetched list in topicsById under its node id before posting message 1 with that id.
 * handleMessage then builds TopicNodes for the tree, using id 0 for the roots and any other id for
 * children, or binds the list for id -1. Leaf nodes and list rows open HelpArticleActivity, while
 * folder nodes load their children.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.KeywordTextBox;
import cn.com.callador.pocket_health.mobi.help.widget.TopicNode;
import cn.com.callador.pocket_health.mobi.help.widget.TreeView;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 健康在线-帮助主题分类列表的显示，树结构的加载显示
 */
public class HelpTopicsActivity extends BaseActivity implements
		Handler.Callback, TaskCallback {

	private NetworkPrompt netTask;
	Handler handler;

	/**
	 * Maps a node id to the topic list last fetched for it; key -1 holds the latest search result,
	 * and each new search overwrites it. Both put and get box the int id to Integer, so lookups
	 * match.
	 */
	Map topicsById;

	@Override
	protected void fillReturnBundle(Bundle savedInstanceState) {
	}

	// 显示初始化，加入树显示代码
	@Override
	protected void setupViews() {
		handler = new Handler(this);
		this.netTask = new NetworkPrompt();

		topicsById = new HashMap();

		// Queues the root load with id 0.
		loadNode(0);
		((TreeView) findViewById(R.id.treeView))
				.setOnNodeClickListener(new TopicNodeListener(this));

		((ListView) findViewById(R.id.lstHelpTopics))
				.setOnItemClickListener(new TopicItemClickListener(this));
		findViewById(R.id.vw_hide_focus).requestFocus();
	}
	
	@Override
	protected void prepareExit() {
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.help_topics_activity;
	}
	
	@Override
	public void runTask(Runnable run) {
		netTask.runWhenNetworkReady(run);
	}

	@Override
	public void onResult(int clickedPos) {
		if (clickedPos == 8) {
			showLoading();

			new Thread(netTask.takeNextTask()).start();
		} else {
			ToastUtil.showToastRes(this, R.string.net_conn_prompt_cancel);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			showContent();

			TreeView tv = (TreeView) findViewById(R.id.treeView);
			// Taken from the task's Bundle; the list itself is read from topicsById rather than
			// carried in the message.
			int nodeId = msg.getData().getInt("nodeId");
			List nodes = (List) topicsById.get(nodeId);

			FrameLayout frame = (FrameLayout) findViewById(R.id.vw_help_topics_frame);
			if (nodeId != -1) {// 常规的树形帮助主题
				frame.getChildAt(0).setVisibility(View.VISIBLE);
				frame.getChildAt(1).setVisibility(View.GONE);
				findViewById(R.id.btnHelpTopics).setVisibility(View.GONE);

				TopicNode[] nodeArray = new TopicNode[nodes.size()];
				for (int i = 0; i < nodes.size(); i++) {
					TopicNode node = new TopicNode();
					// The topic id becomes the node name, which TopicNodeListener parses back to
					// an int.
					node.setName(((Map) nodes.get(i)).get("id").toString());
					node.setText(((Map) nodes.get(i)).get("title").toString());
					// isFolder is compared as the string "1"; folders are marked expanded, and
					// TopicNodeListener reads that flag as meaning there are children to load.
					node.setExpanded(("1".equals(((Map) nodes.get(i)).get("isFolder"))));
					nodeArray[i] = node;
				}

				if (nodeId == 0) {// 初次加载
					tv.setRootNodes(nodeArray);
				} else {
					// Children are attached under the node whose name is the id as text; for
					// example, id 12 goes under "12".
					tv.addChildNodes(nodeId + "", nodeArray);
				}

			} else {// 检索出来的主题
				frame.getChildAt(0).setVisibility(View.GONE);
				frame.getChildAt(1).setVisibility(View.VISIBLE);
				// The topics button is visible only in list mode.
				findViewById(R.id.btnHelpTopics).setVisibility(View.VISIBLE);

				((ListView) findViewById(R.id.lstHelpTopics))
						.setAdapter(new SimpleAdapter(this, (List<? extends Map<String, ?>>) nodes,
										R.layout.help_topics_search_item,
										new String[] { "title", "parentNodeName" },
										new int[] { R.id.btn_tree_node, R.id.btn_tree_node_parent }));

				// An empty search result still binds an empty adapter, and a tip is shown as well.
				if (nodes.size() == 0) {
					showTipRes(R.string.tip_help_search_no_topics);
				}
			}

		} else if (msg.what == 2) {
			showContent();
			netTask.showErrorPrompt(-1);
		}
		return false;
	}

	/*
	 * UI Event handlers
	 */
	public void btnSearch_onClick(View v) {
		KeywordTextBox txtKeyword = (KeywordTextBox) findViewById(R.id.txtKeyword);

		// An empty keyword stops here with a toast; otherwise a search task with id -1 is queued.
		if (txtKeyword.getText().length() == 0) {
			ToastUtil.showToastRes(this, R.string.tip_help_topics_keyword_required);
		} else {
			netTask.addPendingTask(new NodeLoadTask(this,
					-1, txtKeyword.getText().toString()));
			netTask.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		}
	}

	public void btnHelpIndexes_onClick(View v) {

		FrameLayout frame = (FrameLayout) findViewById(R.id.vw_help_topics_frame);

		// Switches back to tree mode without reloading, so nodes that were already loaded stay in
		// the tree.
		frame.getChildAt(0).setVisibility(View.VISIBLE);
		frame.getChildAt(1).setVisibility(View.GONE);
		findViewById(R.id.btnHelpTopics).setVisibility(View.GONE);
	}



	public void btnMessageBoard_onClick(View v) {

		Bundle data = new Bundle();

		navigate(MessageBoardActivity.class, data, 2);
	}

	/**
	 * Called for the root and for each folder whose children are not yet loaded; each call queues
	 * one task and calls checkNetwork again.
	 */
	void loadNode(int nodeId) {
		netTask.addPendingTask(new NodeLoadTask(this,
				nodeId, null));
		netTask.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}

	/**
	 * Passes the id and title under the extras that HelpArticleActivity reads as topicsId and
	 * topicsTitle.
	 */
	void openArticle(int topicsId, String title) {
		Bundle data = new Bundle();

		data.putInt("topicsId", topicsId);
		data.putString("topicsTitle", title);
		navigate(HelpArticleActivity.class, data, 1);
	}

}
