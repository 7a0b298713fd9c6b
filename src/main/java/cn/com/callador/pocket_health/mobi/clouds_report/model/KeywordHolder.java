/*
 * Holds one keyword string behind a getter and setter.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.model;

/**
 * 关键字包装类
 *
 */
public final class KeywordHolder {

	private String keyword;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String desc) {
		keyword = desc;
	}
}
