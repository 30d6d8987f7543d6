/*
 * Text tables for the libRT and libRT_Row stand-ins: a header line of column names, then one row
 * a line, fields separated by blanks.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FIELDS 256

/* The whole file, or NULL. */
static char *read_text(const char *path) {
	FILE *f = fopen(path, "rb");
	if (f == NULL) {
		return NULL;
	}
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *s = malloc(n + 1);
	s[fread(s, 1, n, f)] = 0;
	fclose(f);
	return s;
}

/* Splits a line in place; returns the number of fields. */
static int split(char *line, char **fields) {
	int n = 0;
	char *save;
	for (char *t = strtok_r(line, " \t\r", &save); t != NULL && n < MAX_FIELDS; t = strtok_r(NULL, " \t\r", &save)) {
		fields[n++] = t;
	}
	return n;
}

/* Whether name is one of the comma-separated list. */
static inline int listed(const char *list, const char *name) {
	size_t len = strlen(name);
	for (const char *p = list;;) {
		const char *end = strchr(p, ',');
		size_t l = end ? (size_t) (end - p) : strlen(p);
		if (l == len && strncmp(p, name, len) == 0) {
			return 1;
		}
		if (end == NULL) {
			return 0;
		}
		p = end + 1;
	}
}

static inline int column(char **fields, int n, const char *name) {
	for (int i = 0; i < n; i++) {
		if (strcmp(fields[i], name) == 0) {
			return i;
		}
	}
	return -1;
}

/* A malloc'd copy of the string ("" for null). */
static char *text(JNIEnv *env, jstring s) {
	if (s == NULL) {
		return strdup("");
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}
