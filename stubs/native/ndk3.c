/*
 * Stand-in for the device's packet codec library libndk3 (class signal.jni.NativeCodec).
 * Frame header sent by the device (stubs/device): s1, s2=(s1*53)%256, s3=(s2*53)%256, length high,
 * length low, command, checksum=(sum of the six bytes)%256. Payload bytes are XOR-ed with a key
 * stream built from s1..s3 and the byte's position; the same transform encodes outbound bytes.
 */
#include <jni.h>

#define CODEC(m) Java_cn_com_callador_pocket_1health_mobi_signal_jni_NativeCodec_##m

/* parseHeader: {payload length, command}, or {0, 0} when the seven bytes are not a header. */
JNIEXPORT jintArray JNICALL CODEC(e)(JNIEnv *env, jobject self, jint b1, jint b2, jint b3,
		jint b4, jint b5, jint b6, jint b7)
{
	jint r[2] = {0, 0};
	jintArray out = (*env)->NewIntArray(env, 2);
	if (((b1 * 53) & 0xFF) == (b2 & 0xFF) && ((b2 * 53) & 0xFF) == (b3 & 0xFF)
			&& ((b1 + b2 + b3 + b4 + b5 + b6) & 0xFF) == (b7 & 0xFF)) {
		r[0] = ((b4 & 0xFF) << 8) | (b5 & 0xFF);
		r[1] = b6 & 0xFF;
	}
	(*env)->SetIntArrayRegion(env, out, 0, 2, r);
	return out;
}

static jbyte transform(jint s1, jint s2, jint s3, jint index, jbyte b)
{
	int key = (s1 * (index + 1) + s2 + s3 * (index >> 3)) & 0xFF;
	return (jbyte) (b ^ key);
}

/* decode: one inbound payload byte at position index. */
JNIEXPORT jbyte JNICALL CODEC(f)(JNIEnv *env, jobject self, jint s1, jint s2, jint s3, jint index, jbyte b)
{
	return transform(s1, s2, s3, index, b);
}

/* encode: one outbound byte at position index (the transform is its own inverse). */
JNIEXPORT jbyte JNICALL CODEC(j)(JNIEnv *env, jobject self, jint s1, jint s2, jint s3, jint index, jbyte b)
{
	return transform(s1, s2, s3, index, b);
}

/* toBatteryLevel: high byte = cell voltage in 20 mV steps above 0 V; 3.30 V (165) is empty and
 * 4.20 V (210) full. Returns the percent, 0..100. */
JNIEXPORT jint JNICALL CODEC(g)(JNIEnv *env, jobject self, jint hi)
{
	int p = ((hi & 0xFF) - 165) * 100 / 45;
	if (p < 0) p = 0;
	if (p > 100) p = 100;
	return p;
}
