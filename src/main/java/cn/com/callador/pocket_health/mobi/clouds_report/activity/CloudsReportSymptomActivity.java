/*
 * Searches the symptoms of one body part. initViews wires the list and the search box.
 * btnSearch_onClick stores the typed keyword and requests type 1. loadData(1) queries symptoms for
 * the bodyPartId and items extras plus an age code and the keyword, and onDataLoaded(1) binds each
 * result's symptomName to the list. The keyword field persists, so every reload reuses the last
 * search.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.clouds_report.api.CloudsReportApi;
import cn.com.callador.pocket_health.mobi.clouds_report.widget.KeywordTextBox;
import cn.com.callador.pocket_health.mobi.online.activity.ClientActivity;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 症状导航
 * 
 */
public class CloudsReportSymptomActivity extends ClientActivity {
	/** 症状列表 */
	ListView symptomListView;

	/** 云报告支持服务API */
	private CloudsReportApi service = CloudsReportApi.getInstance();
	
	/** 搜索症状关键字 */
	private String keyword;

	@Override
	protected final int getLayoutId() {
		return R.layout.clouds_report_symptom;
	}

	@Override
	protected final void fillReturnBundle(Bundle data) {
	}

	@Override
	protected final Object loadData(int type) {
		Object data = null;

		if (type == 1) {
			// 加载症状列表
			Map params = new HashMap();
			params.put("items", getIntent().getExtras().getInt("items"));
			params.put("bodyPartId", getIntent().getExtras().getInt("bodyPartId"));

			CheckRecord report = CheckDataHolder.getInstance().getReport();
			if (report != null) {
				// 计算年纪
				int year = Calendar.getInstance().get(Calendar.YEAR);
				int birth = report.getUser().getYearOfBirth();
				// Age counts the birth year as year one. Someone born 20 years before the current
				// year gets 21, which is over 15, so 15 is sent; an age of 15 or under sends 3.
				int age = year - birth + 1;
				int sex = report.getUser().getSex();

				params.put("age", age <= 15 ? 3 : 15);
				params.put("", sex );
			} else {
				params.put("age", "-1");
				params.put("", "-1");
			}

			// A null keyword, before any search, is sent as an empty string, so the parameter is
			// always present and matches a search with an empty box.
			params.put("keyword", keyword == null ? "" : keyword);

			data = service.querySymptoms(params);
		}

		// Any type other than 1 returns null.
		return data;
	}

	/**
	 * 搜索按钮
	 * 
	 * @param view 按钮
	 */
	public void btnSearch_onClick(View view) {
		KeywordTextBox textbox = (KeywordTextBox) findViewById(R.id.txtKeyword);

		// Stored on the activity because loadData reads it later through the request, not as a
		// parameter.
		keyword = textbox.getText().toString();

		super.showLoading();
		super.requestData(1);
	}

	@Override
	protected final void onDataLoaded(int type) {
		if (type == 1) {
			// 显示症状列表
			List symptoms = (List) getResult(type);
			// Each symptom map's symptomName fills txtSymptomName, and a new adapter replaces the
			// old one on every load.
			SimpleAdapter adapter = new SimpleAdapter(this, symptoms, R.layout.clouds_report_symptom_item, new String[] { "symptomName" }, new int[] {
					R.id.txtSymptomName });
			symptomListView.setAdapter(adapter);

			showContent();
		}
	}

	@Override
	protected final void initViews() {
		// 症状列表
		symptomListView = (ListView) findViewById(R.id.lstSymptom);
		// Row taps go to SymptomItemClickListener, and the text box's action goes to
		// SymptomSearchClickListener; both are built on this activity.
		symptomListView.setOnItemClickListener(new SymptomItemClickListener(this));
		((KeywordTextBox) findViewById(R.id.txtKeyword)).setActionListener(new SymptomSearchClickListener(this));
	}

	@Override
	protected final void onDataError() {
		showError();
	}
}
