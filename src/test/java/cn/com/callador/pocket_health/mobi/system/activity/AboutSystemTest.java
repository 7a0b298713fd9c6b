/*
 * Opens About System from the main menu and checks that clicking the software-version row shows a
 * dialog offering a newer published APK. The static helpers that open the screen, click a row by
 * id and gather dialog text are also used by AboutDeviceTest in the same package. The server comes
 * from ServerTest.
 */
package cn.com.callador.pocket_health.mobi.system.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * 关于系统：软件版本一行点“检查软件升级”，服务器上有更新的安装包时弹出新版本对话框。
 */
@RunWith(AppTestRunner.class)
public class AboutSystemTest extends ServerTest {

	/** 主菜单点“关于系统”。 */
	static AboutSystemActivity openAbout() throws Exception {
		MainActivity main = (MainActivity) AppStart.startApp();
		// The module opened from the help grid item is the About System screen, which next takes
		// off the queue.
		main.openModule(R.string.main_grid_item_help, "");
		return (AboutSystemActivity) AppStart.next(main);
	}

	/** 点信息列表中编号为 id 的一行。 */
	static void clickRow(AboutSystemActivity about, long id) {
		ListView list = (ListView) about.findViewById(R.id.lstSystemInfo);
		// Matches by adapter item id, not by position: 12 is the software row and 10 the firmware
		// row. If no row has the id, the method throws AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				// Passes a freshly built row view, since the list may hold no laid-out children.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
				return;
			}
		}
		throw new AssertionError("no row " + id);
	}

	/**
	 * Joins every TextView's text, button labels included, each followed by a newline.
	 */
	static String dialogText(Dialog dialog) {
		StringBuilder text = new StringBuilder();
		for (TextView v : textViews(dialog)) {
			text.append(v.getText()).append('\n');
		}
		return text.toString();
	}

	/** 对话框里所有的文字控件(按界面上的先后)。 */
	static List<TextView> textViews(Dialog dialog) {
		List<TextView> found = new ArrayList<TextView>();
		collect(dialog.getWindow().getDecorView(), found);
		return found;
	}

	/**
	 * Collects every TextView depth-first, in layout order, and keeps descending into groups after
	 * a match.
	 */
	private static void collect(View v, List<TextView> found) {
		if (v instanceof TextView) {
			found.add((TextView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	@Test
	public void newerApkIsOffered() throws Exception {
		// The published APK has version code 23 and name 2.3.
		server.publishApk(23, "2.3", "修正若干问题", new byte[3000], 0);
		final AboutSystemActivity about = openAbout();
		clickRow(about, 12);
		// The update check runs asynchronously, so the test polls the activity's currentDialog
		// field until it shows.
		assertTrue(AppStart.waitUntil(() -> about.currentDialog != null && about.currentDialog.isShowing()));
		String text = dialogText(about.currentDialog);
		assertTrue(text, text.contains("2.3"));
		assertTrue(text, text.contains("修正若干问题"));
	}
}
