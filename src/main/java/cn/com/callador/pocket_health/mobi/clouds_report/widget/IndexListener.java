/*
 * Callback receiving a letter index from 0 to 25.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.widget;

/**
 * 选择字母索引时的监听
 *
 */
public interface IndexListener {

	void onIndexChanged(int index);
}
