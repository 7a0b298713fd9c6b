/*
 * Stand-in for libndk8 (class metric.jni.NativeResample): resamples a wave by factor k with linear
 * interpolation; the result has round(n * k) points.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jintArray JNICALL Java_cn_com_callador_pocket_1health_mobi_metric_jni_NativeResample_a(
		JNIEnv *env, jobject self, jintArray wave, jfloat k)
{
	jsize n = wave ? (*env)->GetArrayLength(env, wave) : 0;
	jsize m = (k > 0 && n > 0) ? (jsize) (n * k + 0.5f) : 0;
	jintArray out = (*env)->NewIntArray(env, m);
	jint *src, *dst;
	jsize i;
	if (m == 0) return out;
	src = (*env)->GetIntArrayElements(env, wave, NULL);
	dst = (jint *) malloc(sizeof(jint) * m);
	for (i = 0; i < m; i++) {
		double x = m > 1 ? (double) i * (n - 1) / (m - 1) : 0;
		jsize j = (jsize) x;
		double f = x - j;
		dst[i] = j + 1 < n ? (jint) (src[j] + (src[j + 1] - src[j]) * f + 0.5) : src[n - 1];
	}
	(*env)->SetIntArrayRegion(env, out, 0, m, dst);
	free(dst);
	(*env)->ReleaseIntArrayElements(env, wave, src, JNI_ABORT);
	return out;
}
