/*
 * Callback that receives each float sample, one call per value.
 */
package cn.com.callador.pocket_health.mobi.base_check.widget;

public abstract interface SampleListener {
	public abstract void onSample(float value);
}
