/*
 * Stand-in for libndk2 (class signal.jni.NativeMath), the thermometer's temperature maths.
 * Thermopile signal v = K * (Tobj^4 - Tamb^4) (kelvin, K = 1e-8 per signal unit), skin emissivity
 * 0.98, and core temperature from skin and ambient temperature: Tcore = Tskin + h * (Tskin - Tamb).
 */
#include <jni.h>
#include <math.h>

#define MATH(m) Java_cn_com_callador_pocket_1health_mobi_signal_jni_NativeMath_##m

#define K_SIGNAL 1e-8
#define EMISSIVITY 0.98
#define KELVIN 273.15

static double fourth(double c) { double k = c + KELVIN; return k * k * k * k; }
static double from_fourth(double p) { return p > 0 ? pow(p, 0.25) - KELVIN : -KELVIN; }

/* correctMedian: apparent object temperature (from the vt table) and ambient -> surface temperature,
 * corrected for the skin's emissivity. */
JNIEXPORT jfloat JNICALL MATH(d)(JNIEnv *env, jobject self, jfloat apparent, jfloat ambient)
{
	if (apparent <= 0) return 0;
	double ta = fourth(ambient);
	return (jfloat) from_fourth(ta + (fourth(apparent) - ta) / EMISSIVITY);
}

/* computeAverage: surface temperature, ambient (or the reference ambient), the device's body
 * correction offset, the user's own correction and the table -> core body temperature. */
JNIEXPORT jfloat JNICALL MATH(c)(JNIEnv *env, jobject self, jboolean guest, jfloat surface,
		jfloat ambient, jfloat offset, jfloat userCorrect, jint protocol)
{
	double h = protocol == 44 ? 0.09 : 0.19; /* 44: ear canal, others: forehead */
	double t;
	if (surface <= 0) return 0;
	t = surface + h * (surface - ambient) + offset;
	if (!guest) t += userCorrect;
	return (jfloat) t;
}

/* computeBound: signal limit of table 46 for an object sign*40 C away from the reference ambient,
 * scaled by the device's gain and shifted by its offset. */
JNIEXPORT jfloat JNICALL MATH(f)(JNIEnv *env, jobject self, jfloat sign, jfloat gain, jfloat ambient, jfloat offset)
{
	return (jfloat) (gain * K_SIGNAL * (fourth(ambient + sign * 40.0) - fourth(ambient)) + offset);
}

/* computeMedian: table-46 signal, ambient, the two limits and an offset -> surface temperature. */
JNIEXPORT jfloat JNICALL MATH(e)(JNIEnv *env, jobject self, jfloat signal, jfloat ambient,
		jfloat upper, jfloat lower, jfloat offset)
{
	double v = signal - offset;
	double ta = fourth(ambient);
	if (upper < lower) { jfloat x = upper; upper = lower; lower = x; }
	if (v > upper) v = upper;
	if (v < lower) v = lower;
	return (jfloat) from_fourth(ta + v / K_SIGNAL / EMISSIVITY);
}
