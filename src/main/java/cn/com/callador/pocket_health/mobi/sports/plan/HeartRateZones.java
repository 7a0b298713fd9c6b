/*
 * Fills the given list with three heart-rate bands computed from the current user's age: below
 * target, target and above target. Each band is a CheckData whose minRange and maxRange hold its
 * bounds. The outer two bands share one color and precision, and the middle band uses another.
 */
package cn.com.callador.pocket_health.mobi.sports.plan;

import android.graphics.Color;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckRecord;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;

import java.util.Calendar;
import java.util.List;

public final class HeartRateZones {

	/**
	 * 填充心率分区数据
	 */
	public static void fillHeartRateZones(List data, int index) {
		// Earlier contents are dropped, so afterwards the list holds exactly these three bands.
		data.clear();

		CheckRecord report = CheckDataHolder.getInstance().getReport();
		int age = Calendar.getInstance().get(Calendar.YEAR)
				- report.getUser().getYearOfBirth() + 1;
		int range_max = (int) ((220 - age) * 0.8f);
		int percent = 60;
		if (index == 2) {
			percent = 70;
		}
		// Age here is the calendar year minus the birth year plus one. With age 40, 220 - 40 =
		// 180, so range_max = 144 and range_min = 108, or 126 when index is 2. The bands then run
		// 1 to 108, 108 to 145 and 145 to 250.
		int range_min = (int) ((220 - age) * (((float) percent) / 100f));

		CheckData data0 = new CheckData();
		data0.setName("heartRate");
		data0.setSortOrder(Color.parseColor("#900000"));
		data0.setHint("#900000");
		data0.setPrecision(1);
		data0.setUnitCode(150);
		data0.setMinRange(1);
		data0.setMaxRange(range_min);
		data0.setMaxValue(0);
		data0.setMinValue(-1);
		data.add(data0);

		CheckData data1 = new CheckData();
		data1.setName("heartRate");
		data1.setSortOrder(Color.parseColor("#009000"));
		data1.setHint("#009000");
		data1.setPrecision(0);
		data1.setUnitCode(150);
		data1.setMinRange(range_min);
		data1.setMaxRange(range_max + 1);
		data1.setMaxValue(0);
		data1.setMinValue(-1);
		data.add(data1);

		CheckData data2 = new CheckData();
		data2.setName("heartRate");
		data2.setSortOrder(Color.parseColor("#900000"));
		data2.setHint("#900000");
		data2.setPrecision(1);
		data2.setUnitCode(150);
		data2.setMinRange(range_max + 1);
		data2.setMaxRange(250);
		data2.setMaxValue(0);
		data2.setMinValue(-1);
		data.add(data2);
	}

}
