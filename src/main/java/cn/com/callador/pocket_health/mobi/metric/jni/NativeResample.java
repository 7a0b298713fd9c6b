/*
 * Loads native library ndk8 on first use and declares one native method returning an int array.
 */
package cn.com.callador.pocket_health.mobi.metric.jni;

public class NativeResample {
	static {
		System.loadLibrary("ndk8");
	}
	
    public native int[] a(int[] wave, float K);
}
