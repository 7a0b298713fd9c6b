/*
 * Stand-in for libndk1 (class signal.jni.NativeRate), the thermometer's ADC conversions.
 * The ambient thermistor sits in a divider with a 10 kOhm resistor read by a 16-bit ADC:
 * raw = 65535 * R / (R + 10000). The thermopile channel is the difference of two ADC samples,
 * 100 counts per signal unit (the "v" column of the rt_vt tables).
 */
#include <jni.h>

#define RATE(m) Java_cn_com_callador_pocket_1health_mobi_signal_jni_NativeRate_##m

/* toRate: raw divider reading -> thermistor resistance in ohm (the "r" column of rt/rt2). */
JNIEXPORT jdouble JNICALL RATE(d)(JNIEnv *env, jobject self, jint raw)
{
	if (raw <= 0) return 0;
	if (raw >= 65535) raw = 65534;
	return 10000.0 * raw / (65535.0 - raw);
}

/* correctRate: mean thermopile difference in ADC counts -> signal units of the given table (43..46). */
JNIEXPORT jfloat JNICALL RATE(c)(JNIEnv *env, jobject self, jfloat counts, jint protocol)
{
	float gain = protocol == 46 ? 0.02f : 0.01f;
	return counts * gain;
}
