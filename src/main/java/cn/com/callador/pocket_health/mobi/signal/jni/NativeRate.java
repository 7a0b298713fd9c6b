/*
 * Loads native library ndk1 on first use and declares two native methods taking a rate.
 */
package cn.com.callador.pocket_health.mobi.signal.jni;

public class NativeRate {
	static {
		System.loadLibrary("ndk1");
	}
	
    public native float c(float sbp, int rate);
    public native double d(int rate);
}
