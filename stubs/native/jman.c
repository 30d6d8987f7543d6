/*
 * Stand-in for libjman, the process manager's JNI library used by ProcInvJNI: proc_init
 * registers a process named by three non-empty names (0, else -1); proc_exit returns its argument.
 */
#include <jni.h>

static int filled(JNIEnv *env, jstring s) {
	return s != NULL && (*env)->GetStringUTFLength(env, s) > 0;
}

JNIEXPORT jint JNICALL Java_ProcInvJNI_proc_1init(JNIEnv *env, jclass cls, jstring procFile, jstring plan, jstring table) {
	return filled(env, procFile) && filled(env, plan) && filled(env, table) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_ProcInvJNI_proc_1exit(JNIEnv *env, jclass cls, jint ret) {
	return ret;
}
