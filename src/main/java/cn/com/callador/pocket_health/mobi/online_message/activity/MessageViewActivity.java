/*
 * Lists the guest user's received messages in a ListView with a "more" footer. Loads are queued as
 * MessageLoadTask runnables behind a NetworkPrompt check and started in onResult. Each task posts
 * back to handleMessage, which refills messages, the list the SimpleAdapter reads, and updates the
 * footer and the empty view. A broadcast of the package name plus ".NEW_MSG_ARRIVAL" triggers a
 * refresh through NewMessageReceiver, and the footer button loads the next page.
 */
package cn.com.callador.pocket_health.mobi.online_message.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看消息界面
 * 
 * 
 */
public class MessageViewActivity extends BaseActivity implements Handler.Callback,
        TaskCallback {
    @Override
    protected final int getLayoutId() {
        return R.layout.online_message_list;
    }

    private NewMessageReceiver receiver;

    @Override
    protected final void fillReturnBundle(Bundle savedInstanceState) {
    }

    @Override
    protected final void setupViews() {
    	// Setup runs only when a guest user exists. Otherwise the fields stay null and no receiver
    	// is registered, which prepareExit checks for.
    	if(CheckDataHolder.getInstance().getGuestUser()!= null){
    		this.taskRunner = new NetworkPrompt();
    		
    		this.handler = new Handler(this);
    		// The adapter reads this same list; MessageLoadTask's pages are put in it by
    		// handleMessage, followed by notifyDataSetChanged.
    		this.messages = new ArrayList();
    		
    		// 列表视图事件绑定
    		this.listView = (ListView) this.findViewById(R.id.lstMessages);
    		// The footer is added before setAdapter, so ListView wraps the SimpleAdapter in a
    		// HeaderViewListAdapter; that is why later code unwraps it with getWrappedAdapter.
    		this.footer = (LinearLayout) this.getLayoutInflater().inflate(
    		        R.layout.list_more, null);
    		this.footer.setVisibility(View.GONE);
    		this.listView.addFooterView(this.footer);
    		
    		// Rows bind the icon resource id and three strings from each message map, under the
    		// keys MessageLoadTask fills.
    		SimpleAdapter adapter = new SimpleAdapter(this, this.messages,
    		        R.layout.online_message_list_item, new String[] { "icon",
    		                "messageType", "content", "sendDateRemark" }, new int[] {
    		                R.id.imgMessageIcon, R.id.txtMessageType, R.id.txtContent,
    		                R.id.txtSendDate });
    		this.listView.setAdapter(adapter);
    		this.listView.setOnItemClickListener(new MessageItemClickListener(this));
    		
    		
    		// The first load is not a refresh, and with an empty list MessageLoadTask queries from
    		// Long.MAX_VALUE.
    		this.loadMessages(false);
    		
    		// 绑定事件接收器
    		this.receiver = new NewMessageReceiver(this);
    		IntentFilter flt = new IntentFilter();
    		flt.addAction(this.getPackageName() + ".NEW_MSG_ARRIVAL");
    		this.registerReceiver(this.receiver, flt);
    	}

    }

    protected NetworkPrompt taskRunner;

    @Override
    public final void onResult(int taskStatus) {
        // Status 8 shows the loading state and runs the next queued task on a new thread; any
        // other status only shows content.
        if (taskStatus == 8) {
        	this.showLoading();
            Thread t = new Thread(this.taskRunner.takeNextTask());
            t.start();
        } else {
        	this.showContent();
        }
    }

    @Override
    public final void runTask(Runnable task) {
    	this.taskRunner.runWhenNetworkReady(task);
    }

    /**
     * refreshAll becomes the task's fetchNew: true merges newer items above the current top, and
     * false appends the next page.
     */
    void loadMessages(boolean refreshAll) {
    	this.taskRunner.addPendingTask(new MessageLoadTask(this, refreshAll));
    	this.taskRunner.checkNetwork(this, this, R.raw.net_conn_prompt_query);
    }

    private ListView listView;
    private LinearLayout footer;
    Handler handler;

    /**
     * 消息列表数据
     * 
     */
    List messages;

    public void btnMoreData_onClick(View v) {
        this.loadMessages(false);
    }

    // 注销消息接收器
    @Override
    protected final void prepareExit() {
        if (this.receiver != null)
            this.unregisterReceiver(this.receiver);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The incoming list already holds the old rows plus the merged page, so clearing and
        // refilling keeps the list object the adapter reads.
        if (msg.what == 1) {
            this.messages.clear();
            this.messages.addAll((List) msg.obj);
            Bundle data = msg.getData();

            int recordCount = data.getInt("recordCount");
            
            SimpleAdapter adapter = (SimpleAdapter) ((HeaderViewListAdapter) this.listView
                    .getAdapter()).getWrappedAdapter();
            // A page shorter than 20 hides the footer; e.g. recordCount 13 hides it and, if more
            // than 20 rows are listed, shows a toast that all data is loaded. A full page of 20
            // shows it.
            if (recordCount < 20) {
                this.footer.setVisibility(View.GONE);

                if (adapter.getCount() > 20) {
                    ToastUtil.showToastRes(this, R.string.msg_had_load_all_data);
                }
            } else {
                this.footer.setVisibility(View.VISIBLE);
            }

            // The wrapped adapter counts only message rows, so the empty view shows exactly when
            // no message is listed.
            if (adapter.getCount() == 0)
                this.findViewById(R.id.vw_no_more_data).setVisibility(View.VISIBLE);
            else
                this.findViewById(R.id.vw_no_more_data).setVisibility(View.GONE);
            
            adapter.notifyDataSetChanged();
            this.showContent();
            
        } else if (msg.what == 2) {
        	this.showContent();
        	this.taskRunner.showErrorPrompt(-1);
        }

        return false;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws the rows after the detail screen returns, so the read icon set by
		// MessageItemClickListener appears.
		SimpleAdapter adapter = (SimpleAdapter) ((HeaderViewListAdapter) listView
                .getAdapter()).getWrappedAdapter();
    	adapter.notifyDataSetChanged();
    	
		super.onActivityResult(requestCode, resultCode, data);
	}
}
