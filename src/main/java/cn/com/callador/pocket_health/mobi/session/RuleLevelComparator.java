/*
 * Orders CheckData ascending by minRange in tenths; the scaled difference is truncated, so 1.23
 * and 1.29 compare equal.
 */
package cn.com.callador.pocket_health.mobi.session;

import java.util.Comparator;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckData;

/**
 * 规则梯度排序比较器
 */
final class RuleLevelComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		// 获得检测规则对象
		CheckData cd1 = (CheckData) o1;
		CheckData cd2 = (CheckData) o2;

		return (int) (cd1.getMinRange() * 10 - cd2.getMinRange() * 10);
	}
}
