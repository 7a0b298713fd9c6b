/*
 * Shows the diseases for one symptom in two modes chosen by tabs. Tab 0 shows a letter-indexed
 * list of hot symptom keywords plus the search history. Every other tab shows the disease list,
 * filtered by the tab's index. Loads are numbered: loadData builds the query for a type, and
 * onDataLoaded consumes getResult of the same type. Type 1 loads the hot keywords, type 3 loads
 * diseases with no keyword, and type 2 loads diseases for the typed keyword. The raw disease list
 * is cached in diseases and refiltered by refreshDiseaseList on each tab change, so a tab switch
 * after the first load sends no new query.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.clouds_report.adapter.LetterHeaderAdapter;
import cn.com.callador.pocket_health.mobi.clouds_report.api.CloudsReportApi;
import cn.com.callador.pocket_health.mobi.clouds_report.widget.KeywordTextBox;
import cn.com.callador.pocket_health.mobi.clouds_report.widget.LetterIndexView;
import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.clouds_report.model.KeywordHolder;
import cn.com.callador.pocket_health.mobi.online.activity.ClientActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 疾病列表
 * 
 */
public class CloudsReportDiseaseListActivity extends ClientActivity {
	/** 云报告支持服务API */
	private CloudsReportApi service = CloudsReportApi.getInstance();

	/** 疾病列表 */
	ListView diseaseListView;

	/** 疾病 */
	private List diseases;

	/** 症状关键字 */
	private List hotKeywords;

	/** 当前选择的Tab */
	private int selectedTab = 0;
	
	/** 检索关键字 */
	String keyword;

	/**
	 * @see CloudsReportApi#queryDiseaseBySymptomId(Map)
	 */
	private Object queryDiseases(String keyword) {
		// symptomId and items come from the launching intent's extras, so the intent must carry
		// extras or the first read throws.
		Map params = new HashMap();
		// 设置部位
		params.put("symptomId", getIntent().getExtras().getInt("symptomId"));
		// 设置年纪
		CheckRecord report = CheckDataHolder.getInstance().getReport();

		if (report != null) {
			// 计算年纪
			int year = Calendar.getInstance().get(Calendar.YEAR);
			int birth = report.getUser().getYearOfBirth();
			// Age counts the birth year as year one. A user born 10 years before the current year
			// gets 11, which is at most 15, so 3 is sent; any age above 15 sends 15.
			int age = year - birth + 1;

			params.put("age", age <= 15 ? 3 : 15);
		} else {
			// With no check report in CheckDataHolder, the age is sent as -1.
			params.put("age", -1);
		}

		// A null or empty keyword leaves "keyword" out entirely, so an empty search and the type-3
		// load send identical parameters.
		if (keyword != null && keyword.length() > 0) {
			params.put("keyword", keyword);
		}

		params.put("items", getIntent().getExtras().getInt("items"));

		// onDataLoaded treats the result for types 2 and 3 as a List of maps.
		return service.queryDiseaseBySymptomId(params);
	}

	/**
	 * 筛选疾病列表
	 * @param datas 源数据
	 * @param filter 筛选器
	 * @return 目标列表
	 */
	private static List filterDiseases(List datas, int filter) {
		// Tab index 1 keeps every disease, 2 keeps common ones and 3 keeps life-threatening ones;
		// any other value returns an empty list. Each kept entry is the same map object from datas
		// with "diseaseIcon" written into it, so the cached source maps are changed in place and
		// carry the icon of the last filter run.
		List result = new ArrayList();

		for (Iterator iterator = datas.iterator(); iterator.hasNext();) {
			// Each entry must hold a "diseaseSymptom" map with non-null "common" and
			// "lifeThreatening" values, since both are read through toString(), and the log line
			// reads "common" for every entry.
			Map d = (Map) iterator.next();
			Map symptom = (Map) d.get("diseaseSymptom");
			Log.i("DATA","tabIndex="+filter+",common="+symptom.get("common"));
			if (filter == 1) {
				// On the all-diseases tab, life-threatening wins over common: an entry flagged "1"
				// for both gets the dangerous icon.
				if (symptom.get("lifeThreatening").toString().equals("1")) {
					d.put("diseaseIcon", R.drawable.icon_disease_dangerous);
				} else if (symptom.get("common").toString().equals("1")) {
					d.put("diseaseIcon", R.drawable.icon_disease_normal);
				} else {
					d.put("diseaseIcon", R.drawable.icon_disease_unknown);
				}

				result.add(d);
				continue;
			}

			if (filter == 2) {
				// Only entries whose "common" is exactly "1" are kept, and the icon and outcome
				// are the same with or without a report.
				if (symptom.get("common").toString().equals("1")) {
					CheckRecord report = CheckDataHolder.getInstance().getReport();
					if (report != null) {
						int year = Calendar.getInstance().get(Calendar.YEAR);
						int birth = report.getUser().getYearOfBirth();
						int sex = report.getUser().getSex();

						d.put("diseaseIcon", R.drawable.icon_disease_normal);
						result.add(d);
					} else {
						d.put("diseaseIcon", R.drawable.icon_disease_normal);
						result.add(d);
					}
				}

				continue;
			}

			if (filter == 3) {
				if (symptom.get("lifeThreatening").toString().equals("1")) {
					CheckRecord report = CheckDataHolder.getInstance().getReport();
					if (report != null) {
						int year = Calendar.getInstance().get(Calendar.YEAR);
						int birth = report.getUser().getYearOfBirth();
						int sex = report.getUser().getSex();
						int age = year - birth +1;

						// With a report, a life-threatening disease is kept when the age, with the
						// birth year counted as year one, is at most 15, or when "pediatric" is
						// "0". For example, age 40 with "pediatric" "1" drops the entry, while age
						// 12 keeps it without reading "pediatric" at all.
						if (age <= 15 ||symptom.get("pediatric").toString().equals("0")) {
							d.put("diseaseIcon", R.drawable.icon_disease_dangerous);
							result.add(d);
						}
					} else {
						// Without a report, every life-threatening entry is kept.
						d.put("diseaseIcon", R.drawable.icon_disease_dangerous);
						result.add(d);
					}
				}
			}
		}

		return result;
	}

	/**
	 * 将热点关键字列表滚动到首字母不小于指定字母的位置
	 * @param activity 疾病列表
	 * @param letterIndex 字母序号(0对应A)
	 */
	static void scrollToLetter(CloudsReportDiseaseListActivity activity, int letterIndex) {
		// Assumes the hot-keyword list uses a LetterHeaderAdapter and that its rows are in
		// ascending letter order. letterIndex 2 targets 'C', so rows starting A, B, D jump to the
		// first D row. If no row qualifies, the list stays where it is. Each "letters" value must
		// be non-empty, or charAt(0) throws.
		ListView keywordList = (ListView) activity.findViewById(R.id.lstHotKeywords);
		LetterHeaderAdapter adapter = (LetterHeaderAdapter) keywordList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Map) adapter.getItem(i)).get("letters").toString().toUpperCase().charAt(0) >= letterIndex + 'A') {
				keywordList.setSelection(i);
				break;
			}
		}
	}

	/**
	 * 加载检索历史记录
	 * @param activity 疾病列表
	 */
	static void loadSearchHistory(CloudsReportDiseaseListActivity activity) {
		// A DatabaseHelper is opened just to read the disease keyword history; each history map's
		// "keyword" is shown in txtKeywordName of lstHistorySearch.
		DatabaseHelper dbhelper = new DatabaseHelper(activity);
		List history = dbhelper.listDiseaseKeywordHistory();
		SimpleAdapter adapter = new SimpleAdapter(activity, history, R.layout.clouds_report_history_keyword_item,
				new String[] { "keyword" }, new int[] { R.id.txtKeywordName });
		((ListView) activity.findViewById(R.id.lstHistorySearch)).setAdapter(adapter);
		dbhelper.close();
	}

	/**
	 * 启用热点关键字监听器
	 */
	final void setupHotKeywords() {
		// Until the type-1 load has stored hotKeywords, this returns early and leaves the keyword
		// list unbound.
		if (hotKeywords == null) {
			return;
		}

		// Keyword rows get check boxes on txtKeywordName, and check events go to a
		// SymptomCheckListener built on this activity.
		LetterHeaderAdapter adapter = new LetterHeaderAdapter(this, hotKeywords, new String[] { "keyword" }, new int[] { R.id.txtKeywordName });
		adapter.setCheckVisible(true);
		adapter.setCheckBoxId(R.id.txtKeywordName);
		adapter.setListener(new SymptomCheckListener(this));

		ListView keywordList = (ListView) findViewById(R.id.lstHotKeywords);
		keywordList.setAdapter(adapter);
	}

	/**
	 * 刷新疾病列表
	 */
	private void refreshDiseaseList() {
		// Tab 0 needs only the hot keywords, requested while hotKeywords is null; once they are
		// loaded, setupHotKeywords has already bound them and this branch does nothing.
		if (selectedTab == 0) {
			if (hotKeywords == null) {
				showLoading();
				requestData(1);
			}
		} else {
			
			// Other tabs need the disease list. The first time, this starts a type-3 load, and
			// onDataLoaded calls back here to bind the result; later calls only refilter the
			// cached list.
			if (diseases == null) {
				if (diseases == null) {
					showLoading();
					requestData(3);
				}
			} else {
				// A new adapter is built on every call from the filtered list, mapping
				// diseaseIcon, diseaseName and description to the row's image and its two texts.
				SimpleAdapter adapter = new SimpleAdapter(this, filterDiseases(diseases, selectedTab),
						R.layout.clouds_report_disease_list_item,
						new String[] { "diseaseIcon", "diseaseName", "description" }, new int[] {
								R.id.imgDeseaseLevel, R.id.txtDiseaseName, R.id.txtDiseaseDescription });
				diseaseListView.setAdapter(adapter);

				showContent();
			}
		}
	}

	 @Override
	protected final int getLayoutId() {
		return R.layout.clouds_report_disease_list;
	}

	/**
	 * Copies bodyPartId and items from this screen's own extras into the bundle the base class
	 * passes in.
	 */
	@Override
	protected final void fillReturnBundle(Bundle data) {
		data.putInt("bodyPartId", getIntent().getExtras().getInt("bodyPartId"));
		data.putInt("items", getIntent().getExtras().getInt("items"));
	}

	/**
	 * Any type other than 1, 2 or 3 returns null.
	 */
	@Override
	protected final Object loadData(int type) {
		Object data = null;

		if (type == 1) {
			// 加载症状热点关键字
			Map params = new HashMap();
			// At most 150 hot keywords are requested, for the symptom and items taken from the
			// extras.
			params.put("maxResults", 150);
			params.put("items", getIntent().getExtras().getInt("items"));
			params.put("symptomId", getIntent().getExtras().getInt("symptomId"));

			data = service.queryHotKeywords(params);
		} 
		// Type 3 is the keyword-free disease load. Type 2 uses the keyword that btnSearch_onClick
		// stores before calling requestData(2).
		if (type == 3) {
			data = this.queryDiseases(null);
		}
		if (type == 2) {
			data = this.queryDiseases(this.keyword);
		}

		return data;
	}

	/**
	 * 搜索按钮2
	 * @param view 按钮
	 */
	public void btnSearch2_onClick(View view) {
		KeywordTextBox textbox = (KeywordTextBox) findViewById(R.id.txtKeyword2);
		
		// The second box only copies its text into the first box and reuses btnSearch_onClick,
		// which always reads txtKeyword, so both boxes end with the same text.
		KeywordTextBox textbox1 = (KeywordTextBox) findViewById(R.id.txtKeyword);
		textbox1.setText(textbox.getText());
		
		btnSearch_onClick(view);
	}
	
	/**
	 * 搜索按钮
	 * @param view 按钮
	 */
	public void btnSearch_onClick(View view) {
		KeywordTextBox textbox = (KeywordTextBox) findViewById(R.id.txtKeyword);
		
		// Kept on the activity so that loadData(2) and DiseaseItemClickListener can read it later.
		keyword = textbox.getText().toString();
		
		super.showLoading();
		
		//保存检索历史记录
		DatabaseHelper dbhelper =  new DatabaseHelper(this) ;
		
		// Only non-empty keywords are saved to history. An empty search still runs type 2, which
		// then queries without a keyword.
		if(keyword!=null && keyword.length()>0 ){
			KeywordHolder _h =new KeywordHolder();
			_h.setKeyword(textbox.getText().toString());
			dbhelper.saveDiseaseKeyword(_h);
			dbhelper.close();
		}
		super.requestData(2);
	}

	@Override
	protected final void onDataLoaded(int type) {
		if (type == 1) {
			// Storing hotKeywords also stops refreshDiseaseList from requesting them again.
			hotKeywords = (List) getResult(type);

			setupHotKeywords();
			showContent();
		} else if (type == 3) {
			// 显示相关疾病列表

			diseases = (List) getResult(type);
			
			// Binds the list filtered by the current tab. If the user has moved to tab 0
			// meanwhile, nothing is bound until the next tab switch.
			refreshDiseaseList();
			showContent();
		}else if (type == 2) {
			// 显示相关疾病列表

			diseases = (List) getResult(type);
			
			
			LinearLayout tabLayout = (LinearLayout) findViewById(R.id.vw_disease_list_tab);
			// A keyword search moves to tab 1, which keeps all diseases. When tab 1 was not
			// selected, this call already refreshes. The explicit refresh below covers the case
			// where it was selected, because diseaseListTab_onClick refreshes only on a change.
			diseaseListTab_onClick( ((LinearLayout) tabLayout).getChildAt(1));
			
			refreshDiseaseList();
			showContent();
		}
	}

	@Override
	protected final void initViews() {
		// Set first, since refreshDiseaseList and DiseaseItemClickListener both read it.
		diseaseListView = (ListView) findViewById(R.id.lstDisease);
		TextView textView = (TextView) findViewById(R.id.txtDiseaseListSubTitle);
		String sub = getResources().getString(R.string.tip_clouds_report_disease_list);
		// Fills the ${SYMPTOM_NAME} placeholder with the symptomName extra; a missing extra makes
		// replace throw.
		sub = sub.replace("${SYMPTOM_NAME}", getIntent().getExtras().getString("symptomName"));
		textView.setText(sub);

		// 加载Tab
		LinearLayout tabLayout = (LinearLayout) findViewById(R.id.vw_disease_list_tab);
		// selectedTab starts at 0, so selecting the first tab here only styles the tabs and sets
		// the frame visibility; it triggers no refresh or load.
		diseaseListTab_onClick(((LinearLayout) tabLayout).getChildAt(0));

		// 疾病列表点击事件
		diseaseListView.setOnItemClickListener(new DiseaseItemClickListener(this));

		// 模式选择事件
		RadioGroup modeGroup = (RadioGroup) findViewById(R.id.rdoSelectKeyword);

		// The mode group, history list, both search boxes and the letter index each get a listener
		// built on this activity.
		modeGroup.setOnCheckedChangeListener(new RadioModeListener(this));

		// 检索历史选择
		ListView playerList = (ListView) findViewById(R.id.lstHistorySearch);
		playerList.setOnItemClickListener(new KeywordItemClickListener(this, playerList));

		((KeywordTextBox) findViewById(R.id.txtKeyword)).setActionListener(new SearchClickListener(this));
		((KeywordTextBox) findViewById(R.id.txtKeyword2)).setActionListener(new Search2ClickListener(this));
		
		((LetterIndexView)findViewById(R.id.vw_letter_index)).setIndexListener(new KeywordIndexListener(this));
	}

	/**
	 * Tab切换事件
	 * @param view tabPage
	 */
	public void diseaseListTab_onClick(View view) {
		// view must be a direct child of the tab row, and each child of that row must be a
		// LinearLayout whose first child is the title TextView.
		LinearLayout tabLayout = (LinearLayout) view.getParent();

		int selectedTmp = -1;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			LinearLayout child = (LinearLayout) tabLayout.getChildAt(i);
			TextView title = (TextView) child.getChildAt(0);

			// The first, last and middle tabs use left, right and middle drawables; with three
			// tabs, index 0 is left, 1 is middle and 2 is right.
			if (child.hashCode() == view.hashCode()) {
				if (i == 0) {
					child.setBackgroundResource(R.drawable.tab_page_left_selected);
				} else if (i == tabLayout.getChildCount() - 1) {
					child.setBackgroundResource(R.drawable.tab_page_right_selected);
				} else {
					child.setBackgroundResource(R.drawable.tab_page_middle_selected);
				}

				title.setTextColor(Color.WHITE);
				selectedTmp = i;
			} else {
				if (i == 0) {
					child.setBackgroundResource(R.drawable.tab_page_left_normal);
				} else if (i == tabLayout.getChildCount() - 1) {
					child.setBackgroundResource(R.drawable.tab_page_right_normal);
				} else {
					child.setBackgroundResource(R.drawable.tab_page_middle_normal);
				}

				title.setTextColor(Color.BLACK);
			}
		}

		// Refreshing only on a change avoids rebuilding the list when the current tab is tapped
		// again. If view matched no child, selectedTab becomes -1 and the filtered list comes out
		// empty once diseases are loaded.
		if (selectedTab != selectedTmp) {
			selectedTab = selectedTmp;

			refreshDiseaseList();
		}
		
		FrameLayout frame = (FrameLayout) findViewById(R.id.vw_disease_list_frame);
		// Runs on every click, even without a change: frame child 0 is visible only on tab 0, and
		// child 1 only on the other tabs.
		frame.getChildAt(0).setVisibility(selectedTab==0? View.VISIBLE: View.GONE);
		frame.getChildAt(1).setVisibility(selectedTab==0? View.GONE: View.VISIBLE);
	}

	@Override
	protected final void onDataError() {
		// A failure of any request type is handled the same way, since no type is passed in.
		showError();
	}
}
