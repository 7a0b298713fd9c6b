/*
 * Tests the check rules bundled with the app through static CheckRulesLoader calls. The lookups
 * read what loadRules and loadResults stored, so loading comes first. findRulesFor selects the
 * grading bands for an item, age and gender code. findRule then places a measured value in one
 * band, and findResultsFor maps the bands to their result descriptions.
 */
package cn.com.callador.pocket_health.mobi.session;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import cn.com.callador.pocket_health.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * 随应用提供的检测规则和结果：读入后按项目、年龄、性别查到分级，数值落到对应的等级
 */
@RunWith(AppTestRunner.class)
public class CheckRulesLoaderTest {

	@Test
	public void shippedRulesGradeHeartRateAndTemperature() {
		Context context = RuntimeEnvironment.getApplication();
		CheckRulesLoader.loadRules(context);
		CheckRulesLoader.loadResults(context);

		// Age 30 and gender code 1 select the heart rate bands, and this combination has exactly
		// three bands.
		List rules = CheckRulesLoader.findRulesFor("heartRate", 30, 1);
		assertEquals(3, rules.size());
		// 按下限从低到高排列；区间含下限不含上限，两端以外归入首尾等级
		assertEquals("心动过缓", CheckRulesLoader.findRule(35, rules).getLabel());
		assertEquals("正常", CheckRulesLoader.findRule(60, rules).getLabel());
		// A value of 230 lies above the top band's lower limit with nothing beyond it, so it lands
		// in the last band.
		CheckData fast = CheckRulesLoader.findRule(230, rules);
		assertEquals("心动过速", fast.getLabel());
		// Precision is stored per band, and here it is 1 for heart rate against 2 for the
		// temperature band below.
		assertEquals(1, fast.getPrecision());

		// Age 5 and gender code 0 select the temperature bands, and a value of 38.5 falls in the
		// fever band.
		List tempRules = CheckRulesLoader.findRulesFor("bodyTemperature", 5, 0);
		CheckData fever = CheckRulesLoader.findRule(38.5f, tempRules);
		assertEquals("发热", fever.getLabel());
		assertEquals(2, fever.getPrecision());

		// 结果说明：心率的三个等级对应 正常、心动过缓、心动过速
		List results = CheckRulesLoader.findResultsFor(rules);
		assertEquals(3, results.size());
		// The first result is checked by its type code 10 and by getUnit, which here carries the
		// level name.
		assertEquals(10, ((CheckResult) results.get(0)).getType());
		assertEquals("正常", ((CheckResult) results.get(0)).getUnit());
	}
}
