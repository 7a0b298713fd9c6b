package cn.com.callador.pocket_health.mobi.clouds_report.model;

/**
 * 关键字包装类
 *
 */
public final class KeywordHolder {

	private String text;

	public String getText() {
		return text;
	}

	/**
	 * Stores the given string as is, null included.
	 */
	public void setText(String desc) {
		text = desc;
	}
}
