/*
 * Stand-in for libndk6 (class signal.jni.NativeFloat): blood pressure from the pulse transit time
 * (PTT, seconds). Linear model with slope F: bp = sensitivity - 1000 * ptt / F, so a user's
 * sensitivity follows from one calibration pair: sensitivity = bp + 1000 * ptt / F.
 */
#include <jni.h>

#define BP(m) Java_cn_com_callador_pocket_1health_mobi_signal_jni_NativeFloat_##m

/* F: PTT milliseconds per mmHg; every caller divides by it, so it is never 0. */
#define FACTOR 1.0f

JNIEXPORT jfloat JNICALL BP(e)(JNIEnv *env, jobject self)
{
	return FACTOR;
}

/* sbpFromPtt(ptt, sbp sensitivity) */
JNIEXPORT jfloat JNICALL BP(a)(JNIEnv *env, jobject self, jfloat ptt, jfloat sens)
{
	return sens - 1000.0f * ptt / FACTOR;
}

/* dbpFromPtt(ptt, dbp sensitivity) */
JNIEXPORT jfloat JNICALL BP(b)(JNIEnv *env, jobject self, jfloat ptt, jfloat sens)
{
	return sens - 1000.0f * ptt / FACTOR;
}

/* calcSensitivityB(sbp, ptt) */
JNIEXPORT jfloat JNICALL BP(c)(JNIEnv *env, jobject self, jfloat sbp, jfloat ptt)
{
	return sbp + 1000.0f * ptt / FACTOR;
}

/* calcSensitivityA(dbp, ptt) */
JNIEXPORT jfloat JNICALL BP(d)(JNIEnv *env, jobject self, jfloat dbp, jfloat ptt)
{
	return dbp + 1000.0f * ptt / FACTOR;
}
