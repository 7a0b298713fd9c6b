/*
 * Loads native library ndk6 on first use and declares five float-returning native methods, four
 * taking two floats and one taking none.
 */
package cn.com.callador.pocket_health.mobi.signal.jni;

public class NativeFloat {
	static {
		System.loadLibrary("ndk6");
	}
	
	public native float a(float a, float b);
	public native float b(float a, float b);
	public native float c(float a, float b);
	public native float d(float a, float b);
	public native float e();
	
}
