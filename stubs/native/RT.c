/*
 * Stand-in for libRT, the realtime database's table reader used by jni.ReadTableJNI. Table
 * tableName is the text file of that name (see table.h) in the folder that RT_TABLE_DIR names,
 * the working folder by default; its first column is the row key. rowKeys lists the keys of the
 * rows wanted, comma-separated; empty means all.
 */
#include "table.h"

static char *read_table(JNIEnv *env, jstring tableName) {
	const char *dir = getenv("RT_TABLE_DIR");
	char *name = text(env, tableName);
	char *path = malloc(strlen(dir ? dir : ".") + strlen(name) + 2);
	sprintf(path, "%s/%s", dir && *dir ? dir : ".", name);
	char *data = read_text(path);
	free(name);
	free(path);
	return data;
}

/* The header line and the wanted rows, one a line; null when there is no such table. */
JNIEXPORT jstring JNICALL Java_jni_ReadTableJNI_readTable(JNIEnv *env, jclass cls, jstring instanceid, jstring db, jstring tableName, jstring rowKeys) {
	char *data = read_table(env, tableName);
	if (data == NULL) {
		return NULL;
	}
	char *keys = text(env, rowKeys);
	char *out = malloc(strlen(data) + 2), *end = out, *save, *fields[MAX_FIELDS];
	int header = 1;
	for (char *line = strtok_r(data, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
		char *copy = strdup(line);
		int n = split(copy, fields);
		if (n > 0 && (header || !*keys || listed(keys, fields[0]))) {
			end += sprintf(end, "%s\n", line);
			header = 0;
		}
		free(copy);
	}
	*end = 0;
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	free(keys);
	free(data);
	return result;
}

/* An objName made with its (List<String> names, List<List<String>> rows) constructor, holding
 * only the columns listed in cols (empty: all) of the wanted rows. */
JNIEXPORT jobject JNICALL Java_jni_ReadTableJNI_readTableN(JNIEnv *env, jclass cls, jstring instanceid, jstring tableName, jstring rowKeys, jstring objName, jstring cols) {
	char *data = read_table(env, tableName);
	if (data == NULL) {
		return NULL;
	}
	char *keys = text(env, rowKeys), *wanted = text(env, cols), *className = text(env, objName);
	for (char *p = className; *p; p++) {
		if (*p == '.') {
			*p = '/';
		}
	}
	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jmethodID newList = (*env)->GetMethodID(env, listClass, "<init>", "()V");
	jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	jobject names = (*env)->NewObject(env, listClass, newList);
	jobject rows = (*env)->NewObject(env, listClass, newList);
	int index[MAX_FIELDS], m = -1;
	char *save, *fields[MAX_FIELDS];
	for (char *line = strtok_r(data, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
		int n = split(line, fields);
		if (n == 0) {
			continue;
		}
		if (m < 0) {
			m = 0;
			for (int i = 0; i < n; i++) {
				if (!*wanted || listed(wanted, fields[i])) {
					index[m++] = i;
					jstring s = (*env)->NewStringUTF(env, fields[i]);
					(*env)->CallBooleanMethod(env, names, add, s);
					(*env)->DeleteLocalRef(env, s);
				}
			}
		} else if (!*keys || listed(keys, fields[0])) {
			jobject row = (*env)->NewObject(env, listClass, newList);
			for (int j = 0; j < m; j++) {
				jstring s = (*env)->NewStringUTF(env, index[j] < n ? fields[index[j]] : "");
				(*env)->CallBooleanMethod(env, row, add, s);
				(*env)->DeleteLocalRef(env, s);
			}
			(*env)->CallBooleanMethod(env, rows, add, row);
			(*env)->DeleteLocalRef(env, row);
		}
	}
	jobject result = NULL;
	jclass target = (*env)->FindClass(env, className);
	if (target != NULL) {
		jmethodID make = (*env)->GetMethodID(env, target, "<init>", "(Ljava/util/List;Ljava/util/List;)V");
		if (make != NULL) {
			result = (*env)->NewObject(env, target, make, names, rows);
		}
	}
	free(keys);
	free(wanted);
	free(className);
	free(data);
	return result;
}
