/*
 * Callback fired when a search action is triggered.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.widget;

/**
 * 搜索单击时的接口
 *
 */
public interface ActionListener {

	void onAction();
}
