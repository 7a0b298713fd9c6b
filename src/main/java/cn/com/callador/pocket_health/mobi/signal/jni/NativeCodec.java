/*
 * Loads native library ndk3 on first use and declares four native methods, all carried out in that
 * library. loadLibrary throws UnsatisfiedLinkError if it is absent.
 */
package cn.com.callador.pocket_health.mobi.signal.jni;

public class NativeCodec {
	static {
		System.loadLibrary("ndk3");
	}
	
    public native int[] e(int m_type, int m_counter, int param_1_3, int param_1_4, int param_2_3, int param_2_4, int param_3_3);
    public native byte f(int a, int b, int c, int d, byte e);
	public native byte j(int a, int b, int c, int d, byte e);
	public native int g(int index);
}
