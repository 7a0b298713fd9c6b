/*
 * Builds the check rules and result texts that check screens look up. loadRules and loadResults
 * read a raw resource, decrypt it with DesCipher, deserialize a JSON string and turn each JSON
 * object into a CheckData or CheckResult. They then put the list into CheckDataHolder, and
 * parseCloudData does the same from a server response map. The find methods read those lists back,
 * so a loader must run first. findRulesFor selects and sorts the rules for an item, age and sex,
 * findRule picks one of them for a value, and findResultsFor maps rules to their results.
 */
package cn.com.callador.pocket_health.mobi.session;

import android.content.Context;
import android.graphics.Color;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;
import cn.com.callador.pocket_health.mobi.base_check.model.CheckResult;
import cn.com.callador.pocket_health.mobi.util.DesCipher;
import cn.com.callador.pocket_health.mobi.util.JsonMapper;
import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CheckRulesLoader {
	/**
	 * Holds deserialized objects keyed by boxed raw resource id. Entries are never removed, and a
	 * failed load stores nothing, so it is retried on the next call.
	 */
	private static Map cache = new HashMap();

	// 通过缓存加载原始对象
	private static Object loadRawObject(Context context, int resId) {
		Object cacheValue = cache.get(resId);

		if (cacheValue == null) {
			try {
				// 加载原始数据
				InputStream in = context.getResources().openRawResource(resId);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] data;
				int read;

				// 把数据读取到内存流中
				do {
					data = new byte[1024];
					read = in.read(data);

					if (read != -1) { // 此处为截取字节数据
						out.write(data, 0, read);
					}
				} while (read != -1);

				// 释放流
				in.close();

				// 获取二进制数据并解密
				byte[] buf = out.toByteArray();

				// The decrypted bytes must hold a Java-serialized object, and both loaders cast it
				// to a JSON String.
				buf = DesCipher.desDecrypt(buf, "KEY_PLACEHOLDER_");

				// 从字节数据中加载对象
				ByteArrayInputStream bias = new ByteArrayInputStream(buf);
				ObjectInputStream ois = new ObjectInputStream(bias);

				// 返回对象信息
				cacheValue = ois.readObject();

				// 释放流
				ois.close();
				bias.close();

				// 放入缓存中
				cache.put(resId, cacheValue);

			} catch (Exception e) {
				// Any failure in reading, decrypting or deserializing ends up here and yields
				// null.
				e.printStackTrace();

				cacheValue = null;
			}
		}

		return cacheValue;
	}

	/**
	 * 从资源文件加载结果数据
	 */
	public static void loadResults(Context context) {
		try {
			String data = (String) loadRawObject(context,
					R.raw.check_results);
			List mapData = (List) JsonMapper.fromJson(data, new ResultsStringFilter());

			CheckResult result;
			List results = new ArrayList();
			Iterator it;
			Map ds;

			it = mapData.iterator();
			while(it.hasNext()) {
				ds = (Map)it.next();

				// Every key must be present. A missing one throws on toString, the catch skips
				// setResults and the holder keeps its previous list.
				result = new CheckResult();
				result.setCount(Integer.parseInt(ds
						.get("color").toString()));
				result.setTitle(ds.get("colorStr").toString());
				result.setFlag(Integer.parseInt(ds
						.get("healthLevel").toString()));
				result.setValue(Float.parseFloat(ds
						.get("percent").toString()));
				result.setDescription(ds.get("remark")
						.toString());
				result.setType(Integer.parseInt(ds
						.get("resultId").toString()));
				result.setStatus(Integer.parseInt(ds
						.get("score").toString()));
				result.setUnit(ds.get("title").toString());

				results.add(result);
			}

			// 送入持有者中
			CheckDataHolder.getInstance().setResults(results);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从资源文件加载规则数据
	 */
	public static void loadRules(Context context) {
		try {
			String data = (String) loadRawObject(context,
					R.raw.check_rules);
			Iterator it;
			Map ds;
			List mapData = (List) JsonMapper.fromJson(data, new RulesStringFilter());

			CheckData ls;
			List rules = new ArrayList();

			it = mapData.iterator();
			while(it.hasNext()) {
				ds = (Map)it.next();

				// JSON keys land in fields with other names: item goes to name, sex to minValue
				// (-1 meaning either), minAge to maxValue, maxAge to unitCode and resultId to
				// color. minValue and maxValue become minRange and maxRange, and findRulesFor and
				// findResultsFor depend on this mapping.
				ls = new CheckData();

				ls.setSortOrder(Integer.parseInt(ds
						.get("color").toString()));
				ls.setHint(ds.get("colorStr").toString());
				ls.setPrecision(Integer.parseInt(ds
						.get("healthLevel").toString()));
				ls.setName(ds.get("item").toString());
				ls.setLabel(ds.get("levelName").toString());
				ls.setRemark(ds.get("levelRemark").toString());
				ls.setUnitCode(Integer.parseInt(ds
						.get("maxAge").toString()));
				ls.setMaxRange(Float.parseFloat(ds
						.get("maxValue").toString()));
				ls.setMaxValue(Integer.parseInt(ds
						.get("minAge").toString()));
				ls.setMinRange(Float.parseFloat(ds
						.get("minValue").toString()));
				ls.setColor(Integer.parseInt(ds
						.get("resultId").toString()));
				ls.setKind(Integer.parseInt(ds
						.get("ruleId").toString()));
				ls.setMinValue(Integer.parseInt(ds.get("sex")
						.toString()));

				rules.add(ls);
			}

			// 送入持有者中
			CheckDataHolder.getInstance().setRules(rules);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List findResultsFor(List rules) {
		List list = new ArrayList();

		Iterator it = CheckDataHolder.getInstance().getResults().iterator();

		while (it.hasNext()) {
			CheckResult result = (CheckResult) it.next();

			Iterator inner = rules.iterator();

			while (inner.hasNext()) {
				CheckData rule = (CheckData) inner.next();

				// Matching uses resultId, which is stored as the rule's color and the result's
				// type. Each result is added once even if several rules point to it, and the order
				// follows the holder's results.
				if (rule.getColor() == result.getType()) {
					list.add(result);

					break;
				}
			}
		}
		return list;
	}

	/**
	 * 根据检测项目及年龄等信息获取特定的规则
	 *
	 * @param kind     规则种类
	 * @param age      年龄
	 * @param sex      性别
	 * @return 规则集合
	 */
	public static List findRulesFor(String kind, int age, int sex) {
		// 查询规则
		List rules = new ArrayList();

		Iterator it = ((List) CheckDataHolder.getInstance().getRules()).iterator();

		while (it.hasNext()) {
			CheckData rule = (CheckData) it.next();

			// Age bounds are inclusive, so a rule with minAge 18 and maxAge 60 matches ages 18
			// through 60, and a sex value of -1 matches any sex.
			if (rule.getName().equals(kind)
					&& (rule.getMinValue() == -1 || rule.getMinValue() == sex)
					&& age >= rule.getMaxValue() && age <= rule.getUnitCode()) {

				rules.add(rule);
			}
		}

		// 根据最小值为结果排序
		Collections.sort(rules, new RuleLevelComparator());

		// The list comes back ascending by minRange, which is the order findRule expects for its
		// first-rule and last-rule clauses.
		return rules;
	}

	public static List findResultsByIds(int[] ids) {
		List list = new ArrayList();

		Iterator it = CheckDataHolder.getInstance().getResults().iterator();

		while (it.hasNext()) {
			CheckResult result = (CheckResult) it.next();

			for (int i = 0; i < ids.length; ++i) {
				// Each result is added at most once and in the holder's order, however ids is
				// ordered or duplicated.
				if (ids[i] == result.getType()) {
					list.add(result);

					break;
				}
			}
		}

		return list;
	}

	public static void parseCloudData(Map res) {
		Object checkRules = res.get("checkRules");

		// Each section is independent, so a response without checkRules leaves the current rules
		// in place, and the same holds for cloudsReports. Parse errors here are not caught and
		// reach the caller.
		if (checkRules != null && checkRules instanceof Iterable) {

			CheckData ls;
			List rules = new ArrayList();

			Map ds;

			Iterator it = ((List) checkRules).iterator();
			while(it.hasNext()) {
				ds = (Map)it.next();

				ls = new CheckData();

				ls.setKind(Integer.parseInt(ds.get("ruleId").toString()));
				ls.setName(ds.get("item").toString());

				ls.setMinValue(Integer.parseInt(ds.get("sex").toString()));
				ls.setMaxValue(Integer.parseInt(ds.get("minAge").toString()));
				ls.setUnitCode(Integer.parseInt(ds.get("maxAge").toString()));

				ls.setMinRange(Float.parseFloat(ds.get("minValue").toString()));
				ls.setMaxRange(Float.parseFloat(ds.get("maxValue").toString()));

				ls.setLabel(ds.get("levelName").toString());

				// Unlike in loadRules, sortOrder here is the colour parsed from colorStr with a
				// leading '#'. Color.parseColor throws IllegalArgumentException for text it cannot
				// read.
				ls.setSortOrder(Color.parseColor("#"
						+ ds.get("colorStr").toString()));
				ls.setHint(ds.get("colorStr").toString());

				ls.setPrecision(Integer.parseInt(ds
						.get("healthLevel").toString()));
				ls.setColor(Integer.parseInt(ds.get("resultId").toString()));

				ls.setRemark(ds.get("levelRemark").toString());

				rules.add(ls);
			}

			// 送入持有者中
			CheckDataHolder.getInstance().setRules(rules);
		}

		// 结果数据
		Object cloudsReports = res.get("cloudsReports");

		if (cloudsReports != null && cloudsReports instanceof Iterable) {
			List results = new ArrayList();

			Map ds;
			CheckResult result;

			Iterator it = ((List) cloudsReports).iterator();
			while(it.hasNext()) {
				ds = (Map)it.next();

				result = new CheckResult();

				result.setType(Integer.parseInt(ds.get("resultId").toString()));
				result.setValue(Float.parseFloat(ds.get("percent").toString()));
				result.setStatus(Integer.parseInt(ds.get("score").toString()));
				result.setFlag(Integer.parseInt(ds.get("healthLevel").toString()));
				// Here count gets the parsed colorStr, whereas loadResults reads it from the color
				// key.
				result.setCount(Color.parseColor("#"
						+ ds.get("colorStr").toString()));
				result.setTitle(ds.get("colorStr").toString());
				result.setUnit(ds.get("title").toString());
				result.setDescription(ds.get("remark").toString());

				results.add(result);
			}

			// 送入持有者中
			CheckDataHolder.getInstance().setResults(results);
		}
	}

	public static CheckData findRule(float value, List rules) {
		// Expects rules sorted ascending by minRange. Take ranges [0,5), [5,10) and [10,20): 3
		// picks the first, 5 the second, and 25 the last through the last-rule clause. A value of
		// 0 or less, an empty list or a value in a gap between ranges returns an empty CheckData.
		for (int i = 0; i < rules.size(); ++i) {
			CheckData rule = (CheckData) rules.get(i);

			// 这里没有等号哦！！！
			if (value > 0
					&& ((value >= rule.getMinRange() && value < rule
							.getMaxRange())
							|| (i == 0 && value < rule.getMinRange()) || (i == rules
							.size() - 1 && value >= rule.getMaxRange()))) {
				return rule;
			}
		}

		return new CheckData();
	}
}
