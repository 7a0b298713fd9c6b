/*
 * Loads native library ndk5 on first use of the class and declares two float-returning native
 * methods.
 */
package cn.com.callador.pocket_health.mobi.metric.jni;

public class NativeFilter {
	static {
		System.loadLibrary("ndk5");
	}
	
    public native float b(float value, float factor);
    public native float c(float value, int start, int end);
}
