/*
 * Stand-in for libndk9 (class metric.jni.NativeTextCheck): applies a binary patch in the BSDIFF40
 * format (header "BSDIFF40", three bzip2 blocks: control, diff, extra) to the old file and writes
 * the new file. bzip2 is loaded at run time (libbz2.so.1). Returns 0 on success, -1 otherwise.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int (*bz_decompress_fn)(char *, unsigned int *, char *, unsigned int, int, int);

static long long offtin(const unsigned char *buf)
{
	long long y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--) y = y * 256 + buf[i];
	if (buf[7] & 0x80) y = -y;
	return y;
}

static unsigned char *read_file(const char *path, long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *buf;
	if (f == NULL) return NULL;
	fseek(f, 0, SEEK_END);
	*size = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = (unsigned char *) malloc(*size + 1);
	if (buf != NULL && fread(buf, 1, *size, f) != (size_t) *size) { free(buf); buf = NULL; }
	fclose(f);
	return buf;
}

/* Decompresses one bzip2 block into a buffer of the given size; NULL on error. */
static unsigned char *unbz(bz_decompress_fn fn, const unsigned char *src, long len, long outLen)
{
	unsigned int n = (unsigned int) (outLen > 0 ? outLen : 1);
	unsigned char *out = (unsigned char *) malloc(n);
	if (out == NULL) return NULL;
	if (outLen == 0) return out;
	if (fn((char *) out, &n, (char *) src, (unsigned int) len, 0, 0) != 0 || n != (unsigned int) outLen) {
		free(out);
		return NULL;
	}
	return out;
}

static int bspatch(const char *oldPath, const char *newPath, const char *patchPath)
{
	long oldSize = 0, patchSize = 0, ctrlLen, diffLen, newSize, ctrlCount;
	unsigned char *old = NULL, *patch = NULL, *ctrl = NULL, *diff = NULL, *extra = NULL, *out = NULL;
	long long oldPos = 0, newPos = 0, pos = 0;
	long cp = 0, dp = 0, ep = 0, extraLen;
	int result = -1;
	void *lib;
	bz_decompress_fn fn;
	FILE *f;

	lib = dlopen("libbz2.so.1", RTLD_NOW);
	if (lib == NULL) lib = dlopen("libbz2.so.1.0", RTLD_NOW);
	if (lib == NULL) return -1;
	fn = (bz_decompress_fn) dlsym(lib, "BZ2_bzBuffToBuffDecompress");
	old = read_file(oldPath, &oldSize);
	patch = read_file(patchPath, &patchSize);
	if (fn == NULL || old == NULL || patch == NULL || patchSize < 32 || memcmp(patch, "BSDIFF40", 8) != 0)
		goto done;
	ctrlLen = (long) offtin(patch + 8);
	diffLen = (long) offtin(patch + 16);
	newSize = (long) offtin(patch + 24);
	if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patchSize)
		goto done;
	/* The block sizes after decompression are not stored; the control block is read first and
	 * gives the diff and extra totals. */
	ctrlCount = 0;
	{
		unsigned int n = (unsigned int) (newSize * 3 + 1024);
		ctrl = (unsigned char *) malloc(n);
		if (ctrl == NULL || fn((char *) ctrl, &n, (char *) patch + 32, (unsigned int) ctrlLen, 0, 0) != 0)
			goto done;
		ctrlCount = n / 24;
	}
	{
		long diffTotal = 0, extraTotal = 0, i;
		for (i = 0; i < ctrlCount; i++) {
			diffTotal += (long) offtin(ctrl + i * 24);
			extraTotal += (long) offtin(ctrl + i * 24 + 8);
		}
		extraLen = patchSize - 32 - ctrlLen - diffLen;
		diff = unbz(fn, patch + 32 + ctrlLen, diffLen, diffTotal);
		extra = unbz(fn, patch + 32 + ctrlLen + diffLen, extraLen, extraTotal);
		if (diff == NULL || extra == NULL) goto done;
	}
	out = (unsigned char *) malloc(newSize + 1);
	if (out == NULL) goto done;
	while (newPos < newSize && cp < ctrlCount) {
		long long x = offtin(ctrl + cp * 24), y = offtin(ctrl + cp * 24 + 8), z = offtin(ctrl + cp * 24 + 16);
		long long i;
		cp++;
		if (x < 0 || y < 0 || newPos + x > newSize) goto done;
		for (i = 0; i < x; i++) {
			unsigned char b = diff[dp++];
			pos = oldPos + i;
			out[newPos + i] = (unsigned char) (b + ((pos >= 0 && pos < oldSize) ? old[pos] : 0));
		}
		newPos += x;
		oldPos += x;
		if (newPos + y > newSize) goto done;
		memcpy(out + newPos, extra + ep, (size_t) y);
		ep += (long) y;
		newPos += y;
		oldPos += z;
	}
	if (newPos != newSize) goto done;
	f = fopen(newPath, "wb");
	if (f == NULL) goto done;
	if (fwrite(out, 1, newSize, f) == (size_t) newSize) result = 0;
	fclose(f);
done:
	free(old); free(patch); free(ctrl); free(diff); free(extra); free(out);
	dlclose(lib);
	return result;
}

/* applyPatch(old file, new file, patch file) */
JNIEXPORT jint JNICALL Java_cn_com_callador_pocket_1health_mobi_metric_jni_NativeTextCheck_a(
		JNIEnv *env, jobject self, jstring oldPath, jstring newPath, jstring patchPath)
{
	const char *o, *n, *p;
	jint r;
	if (oldPath == NULL || newPath == NULL || patchPath == NULL) return -1;
	o = (*env)->GetStringUTFChars(env, oldPath, NULL);
	n = (*env)->GetStringUTFChars(env, newPath, NULL);
	p = (*env)->GetStringUTFChars(env, patchPath, NULL);
	r = bspatch(o, n, p);
	(*env)->ReleaseStringUTFChars(env, oldPath, o);
	(*env)->ReleaseStringUTFChars(env, newPath, n);
	(*env)->ReleaseStringUTFChars(env, patchPath, p);
	return r;
}
