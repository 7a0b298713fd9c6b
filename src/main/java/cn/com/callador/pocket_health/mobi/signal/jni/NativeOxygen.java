/*
 * Loads native library ndk7 on first use and declares calcOxygen, which takes red and green wave
 * arrays and a sample rate.
 */
package cn.com.callador.pocket_health.mobi.signal.jni;

public class NativeOxygen {

	static {
		System.loadLibrary("ndk7");
	}
	
	public native int calcOxygen(int[] redWave, int[] greenWave, int sampleRate);
	
}
