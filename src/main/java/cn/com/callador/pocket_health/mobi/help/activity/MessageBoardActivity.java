/*
 * Lets the user pick a message type and send a message. setupViews queues MessageTypesLoadTask,
 * which fills typeList and posts whatLoadTypes so that the spinner gets the type ids and names.
 * btnSend_onClick queues MessageSaveTask with the chosen type id and the text. Both tasks run on a
 * thread started by onResult and post the what codes defined here. A successful save shows a
 * dialog whose confirm goes back through BackOnFinishListener.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.system.activity.BaseActivity;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi.util.ToastUtil;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.List;
import java.util.Map;

/*
 * 留言板：加载留言类型到下拉框，并提交用户留言。
 */
public class MessageBoardActivity extends BaseActivity implements Handler.Callback, TaskCallback {

	private NetworkPrompt netTask;
	Handler handler;
	/**
	 * Set by MessageTypesLoadTask before it posts whatLoadTypes; each element is a Map with
	 * typeName and id entries.
	 */
	List typeList;

	/**
	 * Message codes shared with the two tasks, which read these fields when posting, so changing a
	 * value changes both the sending and the handling side.
	 */
	int whatSaveOk = 1;
	int whatSaveFailed = 2;

	int whatLoadTypes = 3;
	int whatLoadFailed = 4;

	@Override
	protected void fillReturnBundle(Bundle savedInstanceState) {
	}
	

	@Override
	protected void setupViews() {
		handler = new Handler(this);
		this.netTask = new NetworkPrompt();

		netTask.addPendingTask(new MessageTypesLoadTask(this));
		netTask.checkNetwork(this, this, R.raw.net_conn_prompt_query);
	}
	
	@Override
	protected void prepareExit() {
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.message_board;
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
	public void runTask(Runnable run) {
		netTask.runWhenNetworkReady(run);
	}

	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what == whatLoadTypes) {
			showContent();

			String[] typeNames = new String[typeList.size()];
			String[] typeItems = new String[typeList.size()];

			// Index i of both arrays comes from the same type map, so each id stays paired with
			// its name.
			for (int i = 0; i < typeNames.length; i++) {
				typeNames[i] = ((Map) typeList.get(i)).get("typeName").toString();
				typeItems[i] = ((Map) typeList.get(i)).get("id").toString();
			}
			((ExtSpinner) findViewById(R.id.selMessageBoardType)).setEntries(
					typeItems, typeNames);
		} else if (msg.what == whatSaveOk) {
			showContent();
			showMessageRes(R.string.msg_message_board_success, 1, new BackOnFinishListener(this));
		} else if (msg.what == whatSaveFailed || msg.what == whatLoadFailed) {
			showContent();
			netTask.showErrorPrompt(-1);
		}
		return false;
	}

	/*
	 * UI Event handlers
	 */
	public void btnSend_onClick(View v) {
		TextView txtContent = (TextView) findViewById(R.id.txtContent);

		if (txtContent.getText().length() == 0) {
			ToastUtil.showToastRes(this, R.string.lbl_please_input_message);

		} else {
			ExtSpinner selMsgType = (ExtSpinner) findViewById(R.id.selMessageBoardType);

			// No task is queued and no toast is shown while no type is selected.
			if (selMsgType.getSelectedItemPosition() == -1) {
				return;
			}

			netTask.addPendingTask(new MessageSaveTask(this,
					selMsgType.getSelectedValue(), txtContent.getText().toString()));
			// The save uses the save prompt resource, while the type load used the query resource.
			netTask.checkNetwork(this, this, R.raw.net_conn_prompt_save);
		}
	}
}
