/*
 * Stand-in for libndk5 (class metric.jni.NativeFilter): body mass index and the normal weight
 * range for a height (BMI 18.5 to 23.9, the adult range used in China, for either sex).
 */
#include <jni.h>

#define FILTER(m) Java_cn_com_callador_pocket_1health_mobi_metric_jni_NativeFilter_##m

/* calculateBmi(height cm, weight kg) */
JNIEXPORT jfloat JNICALL FILTER(b)(JNIEnv *env, jobject self, jfloat heightCm, jfloat weightKg)
{
	float m = heightCm / 100.0f;
	if (m <= 0) return 0;
	return weightKg / (m * m);
}

/* calculateStandardWeight(height cm, sex, 0 = lower / 1 = upper limit) in kg */
JNIEXPORT jfloat JNICALL FILTER(c)(JNIEnv *env, jobject self, jfloat heightCm, jint sex, jint upper)
{
	float m = heightCm / 100.0f;
	return (upper ? 23.9f : 18.5f) * m * m;
}
