/*
 * Tests NetworkPrompt, which holds pending tasks and, when Wi-Fi is off, shows a dialog in
 * CustomDialogActivity asking whether to use mobile data. Setup loads the app settings into
 * CheckDataHolder, sets age non-zero so the prompt applies, reloads the prompt's stored
 * preferences and sets Wi-Fi off and mobile on. Each test queues one named task through ask; the
 * callback runs the next held task on result 8, and the tests compare the recorded results, the
 * tasks that ran and the stored setting.
 */
package cn.com.callador.pocket_health.mobi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.CustomDialogActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 联网提示：没有Wi-Fi时询问是否用移动数据，选择可记住并存入应用设置，下次直接使用
 */
@RunWith(AppTestRunner.class)
public class NetworkPromptTest {

	private CustomDialogActivity activity;
	/**
	 * Both lists are compared by their toString form, so order and repeats count.
	 */
	private final List<Integer> results = new ArrayList<Integer>();
	private final List<String> ran = new ArrayList<String>();
	private NetworkPrompt prompt;

	/** 与界面的做法相同：8 时取出排队的任务执行，其它值为取消 */
	private final TaskCallback callback = new TaskCallback() {
		@Override
		public void onResult(int mode) {
			results.add(mode);
			if (mode == 8) {
				prompt.takeNextTask().run();
			}
		}

		@Override
		public void runTask(Runnable task) {
			// Tasks a caller passes in go back through the prompt, so they wait on the same
			// network check.
			prompt.runWhenNetworkReady(task);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(CustomDialogActivity.class).setup().get();
		DatabaseHelper helper = new DatabaseHelper(activity);
		CheckDataHolder.getInstance().setSettings(helper.loadAppConf(activity));
		helper.close();
		// 提示只用于服务器数据方式(getAge() != 0)
		CheckDataHolder.getInstance().setAge(1);
		// Preferences are read after the settings are in CheckDataHolder, the same order the first
		// test uses before asking a second time.
		NetworkPrompt.loadPreferences();

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		// Age is shared state that outlives the test, so it goes back to 0.
		CheckDataHolder.getInstance().setAge(0);
	}

	private Runnable task(final String name) {
		return new Runnable() {
			@Override
			public void run() {
				ran.add(name);
			}
		};
	}

	private Dialog ask(String taskName) {
		// Clearing the latest dialog first means a null return proves this call showed none.
		ShadowDialog.reset();
		prompt = new NetworkPrompt();
		prompt.addPendingTask(task(taskName));
		// The raw resource picks the prompt's wording; the first test checks it mentions querying
		// data.
		prompt.checkNetwork(activity, callback, R.raw.net_conn_prompt_query);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void rememberedMobileDataChoiceIsSavedAndReused() {
		Dialog dialog = ask("query");
		TextView text = (TextView) dialog.findViewById(R.id.txtNetConnectPrompt);
		assertTrue(text.getText().toString().contains("查询数据要使用移动数据网络"));

		((CheckBox) dialog.findViewById(R.id.chkRemeberMySelection)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.chkHidePrompt)).setChecked(true);
		dialog.findViewById(R.id.btnYes).performClick();
		assertFalse(dialog.isShowing());
		// Yes reports 8, and the callback then runs the held "query" task.
		assertEquals("[8]", results.toString());
		assertEquals("[query]", ran.toString());

		// 选择存入应用设置：8(用移动数据) + 4(记住)
		DatabaseHelper helper = new DatabaseHelper(activity);
		CheckDataHolder.getInstance().setSettings(helper.loadAppConf(activity));
		helper.close();
		// 12 is 8 (use mobile data) plus 4 (remember); checking the hide-prompt box as well still
		// leaves 12 stored.
		assertEquals(12, CheckDataHolder.getInstance().getSettings().getNetConnectionPrompt());

		// 下次启动读取设置后不再询问，直接执行
		NetworkPrompt.loadPreferences();
		// With 12 loaded, ask shows no dialog, the callback gets 8 at once and "save" runs.
		assertNull(ask("save"));
		assertEquals("[8, 8]", results.toString());
		assertEquals("[query, save]", ran.toString());
	}

	@Test
	public void refusingMobileDataDropsTheHeldTasks() {
		Dialog dialog = ask("query");
		dialog.findViewById(R.id.btnNo).performClick();
		// No reports 16, and no held task runs.
		assertEquals("[16]", results.toString());
		assertTrue(ran.isEmpty());

		// 没记住选择：下次仍然询问，上次的任务不会再执行
		dialog = ask("save");
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnYes).performClick();
		assertEquals("[save]", ran.toString());
	}

	@Test
	public void withoutNetworkTheSettingsDialogWaitsForAConnection() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		// With mobile off too, neither network is up.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);

		Dialog dialog = ask("query");
		assertTrue(dialog.isShowing());
		// The dialog shows its network-settings view and no result has been reported, so the task
		// waits.
		assertTrue(dialog.findViewById(R.id.vw_net_setting1).isShown());
		assertTrue(results.isEmpty());

		// 网络连通：广播使提示关闭并重新检查，询问是否用移动数据
		NetworkInfo wifiOn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
		activity.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast reaches the prompt's receiver only once the main looper is idled; with
		// Wi-Fi up the recheck reports 8 without any button press and the held task runs.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals("[8]", results.toString());
		assertEquals("[query]", ran.toString());
	}
}
