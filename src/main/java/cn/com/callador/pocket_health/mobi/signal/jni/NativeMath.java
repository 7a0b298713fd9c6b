/*
 * Loads native library ndk2 on first use and declares four float-returning native methods, whose
 * blood-pressure-named parameters are passed straight through.
 */
package cn.com.callador.pocket_health.mobi.signal.jni;

public class NativeMath {
	static {
		System.loadLibrary("ndk2");
	}
	
    public native float d(float a, float b );
    public native float c(boolean isWTK_C2, float sbp, float dbp, float b, float c, int d);
    public native float e(float a, float b, float c, float sbp_sd, float wt_k);
    public native float f(float a, float b, float c, float m);
}
