/*
 * Stand-in for libndk7 (class signal.jni.NativeOxygen): SpO2 from the red and infrared
 * photoplethysmograms by the ratio of ratios, R = (AC_red / DC_red) / (AC_ir / DC_ir),
 * SpO2 = 110 - 25 * R (the usual empirical line). AC is the peak-to-peak swing, DC the mean.
 * Returns 0 when no pulse is seen (no rate, flat or empty waves) or the result is not plausible.
 */
#include <jni.h>

static int ac_dc(const jint *w, jsize n, double *ac, double *dc)
{
	jint lo, hi;
	double sum = 0;
	jsize i;
	if (n <= 0) return 0;
	lo = hi = w[0];
	for (i = 0; i < n; i++) {
		if (w[i] < lo) lo = w[i];
		if (w[i] > hi) hi = w[i];
		sum += w[i];
	}
	*ac = hi - lo;
	*dc = sum / n;
	return *ac > 0 && *dc > 0;
}

JNIEXPORT jint JNICALL Java_cn_com_callador_pocket_1health_mobi_signal_jni_NativeOxygen_calcOxygen(
		JNIEnv *env, jobject self, jintArray red, jintArray ir, jint rate)
{
	double acr, dcr, aci, dci, r, spo2;
	jsize n1, n2;
	jint *a, *b;
	int ok;
	if (red == NULL || ir == NULL || rate <= 0) return 0;
	n1 = (*env)->GetArrayLength(env, red);
	n2 = (*env)->GetArrayLength(env, ir);
	a = (*env)->GetIntArrayElements(env, red, NULL);
	b = (*env)->GetIntArrayElements(env, ir, NULL);
	ok = ac_dc(a, n1, &acr, &dcr) && ac_dc(b, n2, &aci, &dci);
	(*env)->ReleaseIntArrayElements(env, red, a, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, ir, b, JNI_ABORT);
	if (!ok) return 0;
	r = (acr / dcr) / (aci / dci);
	spo2 = 110.0 - 25.0 * r;
	if (spo2 > 100) spo2 = 100;
	if (spo2 < 50) return 0;
	return (jint) (spo2 + 0.5);
}
