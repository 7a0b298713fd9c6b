/*
 * Tests the online help screens against the server that ServerTest provides: the topic tree
 * leading to an article, keyword search, the message board and per-page help. setUp starts the app
 * and seeds two root entries, one child topic and one article, keeping their ids for the asserts.
 * Each test builds its activity with a returnClassName extra and waits with AppStart.await for
 * asynchronous loads. server.received then shows which requests and values were sent. tearDown
 * clears the guest user that the message board test logs in, because CheckDataHolder is shared
 * through getInstance.
 */
package cn.com.callador.pocket_health.mobi.help.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.clouds_report.widget.KeywordTextBox;
import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.help.widget.TreeView;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi.system.service.BootReceiver;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.widget.ExtSpinner;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/**
 * 在线帮助：帮助目录树 -> 帮助文章，关键字检索，留言板，检测页的页面帮助
 */
@RunWith(AppTestRunner.class)
public class HelpTopicsActivityTest extends ServerTest {

	private Application app;
	private long folderId;
	private long topicId;
	private long articleId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app is started before the server is seeded. The screens only query the data once
		// they open.
		AppStart.startApp();

		// The flag is true for both root entries and false for the child that opens an article.
		folderId = server.addHelpTopic(0, "血压测量", true);
		server.addHelpTopic(0, "常见问题", true);
		topicId = server.addHelpTopic(folderId, "测量前的准备", false);
		// This id must appear at the end of the URL the article page loads.
		articleId = server.addHelpArticle(topicId, "测量前的准备", "<p>测量前静坐五分钟。</p>");
	}

	@After
	public void tearDown() {
		// Clears the login made by the message board test so it does not carry into later tests.
		CheckDataHolder.getInstance().setGuestUser(null);
	}

	private HelpTopicsActivity openHelp() {
		Intent intent = new Intent(app, HelpTopicsActivity.class);
		intent.putExtra("returnClassName", MainActivity.class.getName());
		return Robolectric.buildActivity(HelpTopicsActivity.class, intent).setup().get();
	}

	private static TextView node(HelpTopicsActivity help, String key) {
		// Tree nodes are found by a tag that holds the topic id as a string.
		return (TextView) help.findViewById(R.id.treeView).findViewWithTag(key);
	}

	@Test
	public void topicTreeOpensAnArticle() throws Exception {
		final HelpTopicsActivity help = openHelp();
		// The tree loads asynchronously, so the node may not exist right after setup.
		AppStart.await(() -> node(help, String.valueOf(folderId)) != null);
		assertEquals("血压测量", node(help, String.valueOf(folderId)).getText().toString());

		// 点目录：载入其下的条目
		node(help, String.valueOf(folderId)).performClick();
		AppStart.await(() -> node(help, String.valueOf(topicId)) != null);
		assertEquals("测量前的准备", node(help, String.valueOf(topicId)).getText().toString());

		// 点条目：打开帮助文章
		node(help, String.valueOf(topicId)).performClick();
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpArticleActivity.class.getName(), next.getComponent().getClassName());
		// The intent carries the id as an int, which is widened to long to compare with topicId.
		assertEquals(topicId, next.getIntExtra("topicsId", 0));

		final HelpArticleActivity article = Robolectric.buildActivity(HelpArticleActivity.class, next).setup().get();
		assertEquals("测量前的准备", ((TextView) article.findViewById(R.id.txtHelpTitle2)).getText().toString());
		final LinearLayout pages = (LinearLayout) article.findViewById(R.id.vw_help_pages);
		// One topic gives exactly one page, holding a WebView.
		AppStart.await(() -> pages.getChildCount() == 1);
		WebView web = (WebView) pages.getChildAt(0);
		// The URL is the web_url resource plus the showArticle action and the article id.
		assertEquals(app.getString(R.string.web_url) + "/mobiHelp.action?method=showArticle&articleId=" + articleId,
				shadowOf(web).getLastLoadedUrl());
		// With a single page the paging panel stays hidden. Compare the two-page case in
		// pageHelpShowsTheTopicsOfAPage.
		assertEquals(View.GONE, article.findViewById(R.id.vw_help_bottom_panel).getVisibility());
	}

	@Test
	public void keywordSearchListsMatchingTopics() throws Exception {
		final HelpTopicsActivity help = openHelp();
		// Waits for the tree's first request so the search runs on a loaded screen.
		AppStart.await(() -> server.received("queryTopics").size() > 0);
		// Remembers the toast count so waitForToast only reports a new toast.
		int toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(help, "搜索");
		// An empty keyword is rejected with a toast before any search.
		assertEquals("请输入关键字", AppStart.waitForToast(toasts));

		KeywordTextBox keyword = (KeywordTextBox) help.findViewById(R.id.txtKeyword);
		keyword.setText("准备");
		AppStart.clickButton(help, "搜索");
		final ListView results = (ListView) help.findViewById(R.id.lstHelpTopics);
		AppStart.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, results.getVisibility());
		// The results list replaces the tree, and this button offers the way back.
		assertEquals(View.VISIBLE, help.findViewById(R.id.btnHelpTopics).getVisibility());
		// Lays out the adapter's rows so getChildAt(0) returns a real row view.
		shadowOf(results).populateItems();
		View row = results.getChildAt(0);
		assertEquals("测量前的准备", ((TextView) row.findViewById(R.id.btn_tree_node)).getText().toString());
		// Each result row also shows the title of its parent folder.
		assertEquals("血压测量", ((TextView) row.findViewById(R.id.btn_tree_node_parent)).getText().toString());

		results.performItemClick(row, 0, 0);
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(HelpArticleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(topicId, next.getIntExtra("topicsId", 0));

		// 回到目录
		help.findViewById(R.id.btnHelpTopics).performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.treeView).getVisibility());
		assertEquals(View.GONE, results.getVisibility());
	}

	@Test
	public void messageBoardPostsAMessage() throws Exception {
		// Two message types. The spinner is expected to list them in this order, so index 1 is the
		// advice type.
		server.addMessageBoardType("使用问题");
		final long advice = server.addMessageBoardType("意见建议");
		// 业主账户已登录（开机时本机存有业主账户即自动登录）
		UserInfo owner = new UserInfo();
		owner.setLoginName("13800138000");
		owner.setNickName("13800138000");
		owner.setRemoteUserId(1001L);
		owner.setUserType(5);
		DatabaseHelper db = new DatabaseHelper(app);
		db.saveUserInfo(owner);
		db.close();
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1001L, CheckDataHolder.getInstance().getGuestUser().getRemoteUserId());

		HelpTopicsActivity help = openHelp();
		AppStart.clickButton(help, "留言板");
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(MessageBoardActivity.class.getName(), next.getComponent().getClassName());
		final MessageBoardActivity board = Robolectric.buildActivity(MessageBoardActivity.class, next).setup().get();
		final ExtSpinner types = (ExtSpinner) board.findViewById(R.id.selMessageBoardType);
		// The type list loads from the server, so the test waits for both entries.
		AppStart.await(() -> types.getCount() == 2);

		int toasts = ShadowToast.shownToastCount();
		AppStart.clickButton(board, "提交留言");
		assertEquals("请输入留言内容", AppStart.waitForToast(toasts));
		// Empty content is blocked on the device, and nothing reaches the server.
		assertEquals(0, server.received("writeMessage").size());

		types.setSelection(1);
		((EditText) board.findViewById(R.id.txtContent)).setText("希望增加体重记录");
		AppStart.clickButton(board, "提交留言");
		AppStart.await(() -> server.received("writeMessage").size() == 1);
		Map<String, Object> sent = server.received("writeMessage").get(0);
		assertEquals("希望增加体重记录", sent.get("content").toString());
		// Selecting index 1 must send the advice type's id.
		assertEquals(String.valueOf(advice), sent.get("typeId").toString());
		assertEquals("1001", sent.get("remoteUserId").toString());
		// The confirmation dialog appears asynchronously after the server call.
		AppStart.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog done = ShadowDialog.getLatestDialog();
		ArrayList<View> ok = new ArrayList<View>();
		done.getWindow().getDecorView().findViewsWithText(ok, "留言已提交，谢谢！", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, ok.size());
	}

	@Test
	public void pageHelpShowsTheTopicsOfAPage() throws Exception {
		// A second article under the same topic. Both are linked to the same page code below.
		long second = server.addHelpArticle(topicId, "袖带的绑法", "<p>袖带下缘距肘窝两指。</p>");
		server.addPageHelp("BP_MEDICAL_HELP", articleId);
		server.addPageHelp("BP_MEDICAL_HELP", second);

		Intent intent = new Intent(app, PageHelpActivity.class);
		intent.putExtra("pageCode", "BP_MEDICAL_HELP");
		intent.putExtra("pageTitle", "血压测量-更多医学帮助");
		intent.putExtra("returnClassName", MainActivity.class.getName());
		final PageHelpActivity page = Robolectric.buildActivity(PageHelpActivity.class, intent).setup().get();
		final LinearLayout pages = (LinearLayout) page.findViewById(R.id.vw_help_pages);
		// Even with two articles only one page view exists at a time, and paging swaps its title.
		AppStart.await(() -> pages.getChildCount() == 1);
		TextView title = (TextView) page.findViewById(R.id.txtHelpTitle2);
		assertEquals("测量前的准备", title.getText().toString());
		// 两页：翻页条与翻页按钮出现，翻到下一页时标题跟着换
		assertEquals(View.VISIBLE, page.findViewById(R.id.vw_help_bottom_panel).getVisibility());
		// Paging forward and back must update the title each time.
		AppStart.clickButton(page, "下一页");
		assertEquals("袖带的绑法", title.getText().toString());
		AppStart.clickButton(page, "上一页");
		assertEquals("测量前的准备", title.getText().toString());
	}

	@Test
	public void pageHelpWithoutTopicsStopsLoading() throws Exception {
		// No page help is registered for this code, so the query returns nothing.
		Intent intent = new Intent(app, PageHelpActivity.class);
		intent.putExtra("pageCode", "BP_MEDICAL_HELP");
		intent.putExtra("pageTitle", "血压测量-更多医学帮助");
		intent.putExtra("returnClassName", MainActivity.class.getName());
		final PageHelpActivity page = Robolectric.buildActivity(PageHelpActivity.class, intent).setup().get();
		AppStart.await(() -> server.received("queryPageHelpTopics").size() > 0);
		// Loading must end, hiding the indicator, even though no page is added.
		AppStart.await(() -> page.findViewById(R.id.vw_loading).getVisibility() == View.GONE);
		assertEquals(0, ((LinearLayout) page.findViewById(R.id.vw_help_pages)).getChildCount());
	}
}
