/*
 * Callback receiving the index of the dot the user tapped.
 */
package cn.com.callador.pocket_health.mobi.system.widget;

public interface DotSelectionListener {
	public void onDotSelected(int index);
}
