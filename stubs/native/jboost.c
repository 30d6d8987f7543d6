/*
 * Stand-in for libjboost, the compression JNI library used by library.Boost: boost and
 * boostTable deflate with zlib, after the original length (4 bytes, big-endian); backBoost
 * inflates back, or returns null for bytes it cannot inflate.
 */
#include <jni.h>
#include <stdlib.h>
#include <zlib.h>

static jbyteArray deflate_array(JNIEnv *env, jbyteArray data) {
	jsize n = (*env)->GetArrayLength(env, data);
	uLongf size = compressBound(n);
	unsigned char *out = malloc(size + 4);
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	out[0] = (n >> 24) & 0xff;
	out[1] = (n >> 16) & 0xff;
	out[2] = (n >> 8) & 0xff;
	out[3] = n & 0xff;
	int rc = compress(out + 4, &size, (const Bytef *) in, n);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	jbyteArray result = NULL;
	if (rc == Z_OK) {
		result = (*env)->NewByteArray(env, size + 4);
		(*env)->SetByteArrayRegion(env, result, 0, size + 4, (jbyte *) out);
	}
	free(out);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_library_Boost_boost(JNIEnv *env, jclass cls, jbyteArray data) {
	return deflate_array(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_library_Boost_boostTable(JNIEnv *env, jclass cls, jbyteArray data) {
	return deflate_array(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_library_Boost_backBoost(JNIEnv *env, jclass cls, jbyteArray data) {
	jsize n = (*env)->GetArrayLength(env, data);
	if (n < 4) {
		return NULL;
	}
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	const unsigned char *p = (const unsigned char *) in;
	uLongf size = ((uLongf) p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
	unsigned char *out = malloc(size + 1);
	uLongf got = size;
	int rc = uncompress(out, &got, p + 4, n - 4);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	jbyteArray result = NULL;
	if (rc == Z_OK && got == size) {
		result = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) out);
	}
	free(out);
	return result;
}
