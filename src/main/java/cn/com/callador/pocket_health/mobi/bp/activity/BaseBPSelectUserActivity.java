/*
 * Opens the blood-pressure check screen for the selected user after loading that user's stored BP
 * setting from the local database. When no setting exists, cloud data support is not "0" and the
 * user id is above 0, the record is fetched through a network task first; message 11 then
 * continues into the screen and 12 shows an error. Users with an id above 0 who still have no
 * setting go to the setting screen with the wizard flag and the target class name. Any other user
 * goes straight to the refreshUserList class with the medical history value.
 */
package cn.com.callador.pocket_health.mobi.bp.activity;

import android.os.Bundle;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.bp.model.TimeSpan;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.user.activity.UserSelectActivity;
import cn.com.callador.pocket_health.mobi.util.NetworkPrompt;
import cn.com.callador.pocket_health.mobi.util.TaskCallback;
import cn.com.callador.pocket_health.mobi_v2_2.R;

public abstract class BaseBPSelectUserActivity extends UserSelectActivity implements TaskCallback {
	private NetworkPrompt taskManager;
	TimeSpan history;

	protected abstract Class refreshUserList();

	/**
	 * A missing setting sends users with an id above 0 to the wizard; users with an id of 0 or
	 * below go straight on with medicalHistory 0.
	 */
	private void enterSelectedUser() {
		final Bundle prop = new Bundle();
		// without a stored setting the user is sent through the setting wizard first
		if (history == null
			&& CheckDataHolder.getInstance().getReport().getUser().getId() > 0) {
			prop.putString("bpCheckClass", refreshUserList().getName());
			prop.putBoolean("showWizardDialog", true);
			navigate(BPSettingActivity.class, prop, false);
		} else {
			prop.putInt("medicalHistory", history == null ? 0 : history.getMedicalHistory());
			navigate(refreshUserList(), prop, false);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 11) {
			showContent();
			enterSelectedUser();
		} else if (msg.what == 12) {
			showContent();
			taskManager.showErrorPrompt(-1);
		}
		// Every message is still passed on to the superclass.
		return super.handleMessage(msg);
	}

	@Override
	protected final void fillSelectArguments(final Bundle params) {
	}

	@Override
	protected final Class getTargetActivity() {
		final DatabaseHelper dbh = new DatabaseHelper(BaseBPSelectUserActivity.this);
		history = dbh.loadBpSetting((long) CheckDataHolder.getInstance().getReport().getUser().getId());
		dbh.close();
		if (history == null && !getResources().getString(R.string.clouds_data_support).equals("0")
			&& CheckDataHolder.getInstance().getReport().getUser().getId() > 0) {
			// taskManager is created only on this path, so onResult and runTask depend on it
			// having run first.
			taskManager = new NetworkPrompt();
			taskManager.addPendingTask(new LoadUserBpRecordTask(this, (byte) 0));
			taskManager.checkNetwork(this, this, R.raw.net_conn_prompt_query);
		} else {
			enterSelectedUser();
		}
		return null;
	}

	@Override
	protected final String getTitleText() {
		return "";
	}

	@Override
	public final void onResult(final int taskId) {
		if (taskId == 8) {
			showLoading();
			new Thread(taskManager.takeNextTask()).start();
		} else {
			showContent();
		}
	}

	@Override
	public final void runTask(final Runnable run) {
		taskManager.runWhenNetworkReady(run);
	}
}
