/*
 * Loads native library ndk9 on first use and declares one native method taking three strings.
 */
package cn.com.callador.pocket_health.mobi.metric.jni;

public class NativeTextCheck {
	static {
		System.loadLibrary("ndk9");
	}
	
    public native int a(String hex, String value, String sub);
}
