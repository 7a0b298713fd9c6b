/*
 * Robolectric tests of the disease library screens, run on data seeded through the inherited
 * server fixture. setUp adds two body parts and two symptoms under the head. It then links three
 * diseases to headache, two with the first link flag and one with the second, and gives one
 * disease a keyword. openDiseaseList walks from the main app through the body part screen and the
 * symptom screen to the disease list. Each test then works on that list: opening a disease detail,
 * switching the tabs, or running a keyword search and checking the stored history.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.callador.pocket_health.AppStart;
import cn.com.callador.pocket_health.AppTestRunner;
import cn.com.callador.pocket_health.ServerTest;
import cn.com.callador.pocket_health.mobi.clouds_report.widget.KeywordTextBox;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.system.activity.MainActivity;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 疾病库：身体部位 -> 症状 -> 疾病列表 -> 疾病介绍；在疾病列表里按关键字检索，检索词记入历史。
 */
@RunWith(AppTestRunner.class)
public class DiseaseLibraryTest extends ServerTest {

	@Before
	public void setUp() throws Exception {
		long head = server.addBodyPart("头部");
		server.addBodyPart("胸部");
		long headache = server.addSymptom(head, "头痛", 0);
		server.addSymptom(head, "头晕", 0);
		Map<String, String> details = new HashMap<String, String>();
		details.put("symptoms", "一侧搏动性头痛，可伴恶心");
		details.put("treatment", "发作时休息，遵医嘱用药");
		long migraine = server.addDisease("migraine", "偏头痛", "反复发作的一侧头痛", details);
		long cold = server.addDisease("cold", "感冒", "鼻塞、流涕、咽痛", new HashMap<String, String>());
		// The tab test shows what the flags do here: diseases linked with the first flag appear
		// under the common tab (child 2), and the one with the second flag appears under the
		// dangerous tab (child 3).
		server.linkDisease(migraine, headache, true, false, false);
		server.linkDisease(cold, headache, true, false, false);
		long meningitis = server.addDisease("meningitis", "脑膜炎", "发热、剧烈头痛、颈项强直", new HashMap<String, String>());
		server.linkDisease(meningitis, headache, false, true, false);
		server.addDiseaseKeyword(migraine, "恶心", "ex");
	}

	@Test
	public void diseaseFoundThroughBodyPartAndSymptom() throws Exception {
		CloudsReportDiseaseListActivity list = openDiseaseList();
		// "全部"页列出该症状的疾病
		AppStart.press(((LinearLayout) list.findViewById(R.id.vw_disease_list_tab)).getChildAt(1));
		assertTrue(AppStart.waitUntil(() -> list.diseaseListView.getAdapter() != null));
		// All three linked diseases are listed: two common and one dangerous.
		assertEquals(3, list.diseaseListView.getAdapter().getCount());

		// Position 0 is clicked without fixing which disease sits there, so the name check accepts
		// any of the three.
		list.diseaseListView.performItemClick(null, 0, 0);
		CloudsReportDiseaseDetailActivity detail = (CloudsReportDiseaseDetailActivity) AppStart.next(list);
		assertTrue(AppStart.waitUntil(() -> detail.diseaseDetail != null));
		String name = ((TextView) detail.findViewById(R.id.txtDiseaseName)).getText().toString();
		assertTrue(name, name.equals("偏头痛") || name.equals("感冒") || name.equals("脑膜炎"));
		// The group count is checked only for the disease seeded with a summary and two detail
		// entries; the other two have empty detail maps.
		if (name.equals("偏头痛")) {
			// 概述、症状、治疗
			assertEquals(3, ((ExpandableListView) detail.findViewById(R.id.lstDiseaseDetail)).getExpandableListAdapter().getGroupCount());
		}
	}

	@Test
	public void tabsFilterCommonAndDangerousDiseases() throws Exception {
		CloudsReportDiseaseListActivity list = openDiseaseList();
		LinearLayout tabs = (LinearLayout) list.findViewById(R.id.vw_disease_list_tab);
		AppStart.press(tabs.getChildAt(2));
		assertTrue(AppStart.waitUntil(() -> list.diseaseListView.getAdapter() != null));
		// 常见：偏头痛、感冒
		assertEquals(2, list.diseaseListView.getAdapter().getCount());
		// 危重：脑膜炎，标为危重图标
		AppStart.press(tabs.getChildAt(3));
		assertEquals(1, list.diseaseListView.getAdapter().getCount());
		Map row = (Map) list.diseaseListView.getAdapter().getItem(0);
		assertEquals("脑膜炎", row.get("diseaseName"));
		// List rows are maps keyed by diseaseName and diseaseIcon. The icon is stored as a
		// drawable resource id.
		assertEquals(R.drawable.icon_disease_dangerous, row.get("diseaseIcon"));
		// 回到关键字页，热门关键字(含首字母)已载入
		AppStart.press(tabs.getChildAt(0));
		ListView hot = (ListView) list.findViewById(R.id.lstHotKeywords);
		// Waits until exactly one hot keyword has loaded, which is the single keyword seeded in
		// setUp.
		assertTrue(AppStart.waitUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 1));
		assertEquals("恶心", ((Map) hot.getAdapter().getItem(0)).get("keyword"));
	}

	@Test
	public void keywordSearchFindsDiseaseAndKeepsHistory() throws Exception {
		CloudsReportDiseaseListActivity list = openDiseaseList();
		((KeywordTextBox) list.findViewById(R.id.txtKeyword2)).setText("恶心");
		// 输入框左边的搜索图标
		LinearLayout box = (LinearLayout) ((LinearLayout) list.findViewById(R.id.txtKeyword2)).getChildAt(0);
		AppStart.press(((LinearLayout) box.getChildAt(0)).getChildAt(0));
		assertTrue(AppStart.waitUntil(() -> list.diseaseListView.getAdapter() != null));
		assertEquals(1, list.diseaseListView.getAdapter().getCount());
		assertEquals("偏头痛", ((Map) list.diseaseListView.getAdapter().getItem(0)).get("diseaseName"));

		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// This is the only search run so far, so the keyword is expected as entry 0.
		List<Map> history = db.listDiseaseKeywordHistory();
		db.close();
		assertEquals("恶心", history.get(0).get("keyword"));
		// 搜索后显示"全部"页：回到关键字页，"检索历史"列出它
		AppStart.press(((LinearLayout) list.findViewById(R.id.vw_disease_list_tab)).getChildAt(0));
		AppStart.press(list, R.id.radio2);
		ListView historyList = (ListView) list.findViewById(R.id.lstHistorySearch);
		// The history list is read straight after the clicks, without waitUntil.
		assertEquals(1, historyList.getAdapter().getCount());
	}

	/** 主菜单 -> 疾病库 -> "头部" -> "头痛"。 */
	private CloudsReportDiseaseListActivity openDiseaseList() throws Exception {
		Activity main = AppStart.startApp();
		// returnClassName names MainActivity as the screen to return to, matching how the main
		// menu opens this flow.
		Intent open = new Intent(main, CloudsReportBodyPartActivity.class).putExtra("returnClassName", MainActivity.class.getName());
		final CloudsReportBodyPartActivity parts = Robolectric.buildActivity(CloudsReportBodyPartActivity.class, open).setup().get();
		assertTrue(AppStart.waitUntil(() -> parts.bodyPartList.getAdapter() != null));
		parts.bodyPartList.performItemClick(null, indexOf(parts.bodyPartList, "partName", "头部"), 0);

		final CloudsReportSymptomActivity symptoms = (CloudsReportSymptomActivity) AppStart.next(parts);
		assertTrue(AppStart.waitUntil(() -> symptoms.symptomListView.getAdapter() != null));
		// Both symptoms seeded under the head part are listed.
		assertEquals(2, symptoms.symptomListView.getAdapter().getCount());
		symptoms.symptomListView.performItemClick(null, indexOf(symptoms.symptomListView, "symptomName", "头痛"), 0);
		return (CloudsReportDiseaseListActivity) AppStart.next(symptoms);
	}

	/**
	 * A linear search over the adapter's map rows. If no row matches it throws AssertionError,
	 * which fails the test with the missing value in the message.
	 */
	private static int indexOf(ListView list, String key, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(((Map) list.getAdapter().getItem(i)).get(key))) {
				return i;
			}
		}
		throw new AssertionError("no " + value);
	}
}
