/*
 * Stand-in for libRT_Row, the history table reader used by jni.ReadTableRowJNI. The table is the
 * text file folderPath/tablePrefix+day (see table.h); its first two columns are the table id and
 * the point id.
 */
#include "table.h"

/* Column col of the rows of that table id and point id, comma-separated; cond, when not empty,
 * is a column=value filter. Null when there is no such file or column. */
JNIEXPORT jobject JNICALL Java_jni_ReadTableRowJNI_readTableRow(JNIEnv *env, jclass cls, jstring folderPath, jstring tablePrefix, jstring day, jstring tableId, jstring pointId, jstring col, jstring cond) {
	char *folder = text(env, folderPath), *prefix = text(env, tablePrefix), *date = text(env, day);
	char *path = malloc(strlen(folder) + strlen(prefix) + strlen(date) + 2);
	sprintf(path, "%s/%s%s", folder, prefix, date);
	char *data = read_text(path);
	free(folder);
	free(prefix);
	free(date);
	free(path);
	if (data == NULL) {
		return NULL;
	}
	char *table = text(env, tableId), *point = text(env, pointId), *name = text(env, col), *filter = text(env, cond);
	char *value = strchr(filter, '=');
	if (value != NULL) {
		*value++ = 0;
	}
	char *out = malloc(strlen(data) + 1), *end = out, *save, *fields[MAX_FIELDS];
	int c = -2, f = -1;
	for (char *line = strtok_r(data, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
		int n = split(line, fields);
		if (n == 0) {
			continue;
		}
		if (c == -2) {
			c = column(fields, n, name);
			f = *filter ? column(fields, n, filter) : -1;
			if (c < 0 || (*filter && (f < 0 || value == NULL))) {
				break;
			}
		} else if (n >= 2 && c < n && strcmp(fields[0], table) == 0 && strcmp(fields[1], point) == 0
				&& (f < 0 || (f < n && strcmp(fields[f], value) == 0))) {
			end += sprintf(end, "%s%s", end == out ? "" : ",", fields[c]);
		}
	}
	*end = 0;
	jstring result = c < 0 ? NULL : (*env)->NewStringUTF(env, out);
	free(out);
	free(table);
	free(point);
	free(name);
	free(filter);
	free(data);
	return result;
}
