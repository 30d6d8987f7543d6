/*
 * Stand-in for libjrte, the message bus's JNI library used by app.model.update.jni.MessageJNI:
 * a bus on UDP loopback. Channel n is port JRTE_BASE_PORT (default 47000) + n on 127.0.0.1.
 * A message is one datagram: a 16-byte header (len, serv, seq, event as 16-bit big-endian;
 * domain, ctxt one byte each; stid, dtid 16-bit; ver_coding, remain one byte each), then Msg_buf.
 * Negative returns mean failure.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CHANNELS 64
#define HEADER 16
#define MAX_DATAGRAM 65507

static int channels[MAX_CHANNELS];
static int sockets[MAX_CHANNELS];
static int count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct sockaddr_in channel_address(int channel) {
	const char *base = getenv("JRTE_BASE_PORT");
	struct sockaddr_in a;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons((base && *base ? atoi(base) : 47000) + channel);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	return a;
}

static int filled(JNIEnv *env, jstring s) {
	return s != NULL && (*env)->GetStringUTFLength(env, s) > 0;
}

static jfieldID field(JNIEnv *env, jobject msg, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, msg), name, sig);
}

static int get16(JNIEnv *env, jobject msg, const char *name) {
	return (unsigned short) (*env)->GetShortField(env, msg, field(env, msg, name, "S"));
}

static void put16(unsigned char *p, int v) {
	p[0] = (v >> 8) & 0xff;
	p[1] = v & 0xff;
}

static void set16(JNIEnv *env, jobject msg, const char *name, const unsigned char *p) {
	(*env)->SetShortField(env, msg, field(env, msg, name, "S"), (jshort) ((p[0] << 8) | p[1]));
}

JNIEXPORT jint JNICALL Java_app_model_update_jni_MessageJNI_messageInit(JNIEnv *env, jclass cls, jstring ctxt, jstring app, jstring proc) {
	return filled(env, ctxt) && filled(env, app) && filled(env, proc) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_app_model_update_jni_MessageJNI_messageSubscribe(JNIEnv *env, jclass cls, jshort channel, jstring ctxt) {
	struct sockaddr_in a = channel_address(channel);
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (fd < 0) {
		return -1;
	}
	if (bind(fd, (struct sockaddr *) &a, sizeof a) < 0) {
		close(fd);
		return -2;
	}
	pthread_mutex_lock(&lock);
	if (count == MAX_CHANNELS) {
		pthread_mutex_unlock(&lock);
		close(fd);
		return -3;
	}
	channels[count] = channel;
	sockets[count++] = fd;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_app_model_update_jni_MessageJNI_messageUnSubscribe(JNIEnv *env, jclass cls, jshort channel, jstring ctxt) {
	int ret = -1;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < count; i++) {
		if (channels[i] == channel) {
			close(sockets[i]);
			channels[i] = channels[--count];
			sockets[i] = sockets[count];
			ret = 0;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_app_model_update_jni_MessageJNI_messageExit(JNIEnv *env, jclass cls, jint ctxt) {
	pthread_mutex_lock(&lock);
	while (count > 0) {
		close(sockets[--count]);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_app_model_update_jni_MessageJNI_messageSend(JNIEnv *env, jclass cls, jobject msg, jint channel) {
	static unsigned char out[MAX_DATAGRAM];
	static pthread_mutex_t send_lock = PTHREAD_MUTEX_INITIALIZER;
	jbyteArray buf = (jbyteArray) (*env)->GetObjectField(env, msg, field(env, msg, "Msg_buf", "[B"));
	jsize n = buf == NULL ? 0 : (*env)->GetArrayLength(env, buf);
	struct sockaddr_in a = channel_address(channel);
	if (n > MAX_DATAGRAM - HEADER) {
		return -1;
	}
	pthread_mutex_lock(&send_lock);
	put16(out, get16(env, msg, "len"));
	put16(out + 2, get16(env, msg, "serv"));
	put16(out + 4, get16(env, msg, "seq"));
	put16(out + 6, get16(env, msg, "event"));
	out[8] = (*env)->GetCharField(env, msg, field(env, msg, "domain", "C"));
	out[9] = (*env)->GetCharField(env, msg, field(env, msg, "ctxt", "C"));
	put16(out + 10, get16(env, msg, "stid"));
	put16(out + 12, get16(env, msg, "dtid"));
	out[14] = (*env)->GetCharField(env, msg, field(env, msg, "ver_coding", "C"));
	out[15] = (*env)->GetCharField(env, msg, field(env, msg, "remain", "C"));
	if (n > 0) {
		(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) out + HEADER);
	}
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	int sent = fd < 0 ? -1 : sendto(fd, out, HEADER + n, 0, (struct sockaddr *) &a, sizeof a);
	pthread_mutex_unlock(&send_lock);
	if (fd >= 0) {
		close(fd);
	}
	return sent < 0 ? -2 : 0;
}

/* Waits on every subscribed channel and fills msg from the next datagram; returns its length. */
JNIEXPORT jint JNICALL Java_app_model_update_jni_MessageJNI_messageReceive(JNIEnv *env, jclass cls, jobject msg) {
	unsigned char *in = malloc(MAX_DATAGRAM);
	struct pollfd fds[MAX_CHANNELS];
	int ret = -1;
	while (in != NULL) {
		pthread_mutex_lock(&lock);
		int n = count;
		for (int i = 0; i < n; i++) {
			fds[i].fd = sockets[i];
			fds[i].events = POLLIN;
		}
		pthread_mutex_unlock(&lock);
		if (n == 0) {
			break;
		}
		int r = poll(fds, n, 200);
		if (r < 0 && errno != EINTR) {
			ret = -2;
			break;
		}
		int k = -1;
		for (int i = 0; r > 0 && i < n && k < 0; i++) {
			if (fds[i].revents & POLLIN) {
				k = recv(fds[i].fd, in, MAX_DATAGRAM, MSG_DONTWAIT);
			}
		}
		if (k >= HEADER) {
			jsize len = k - HEADER;
			jbyteArray buf = (*env)->NewByteArray(env, len);
			(*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *) in + HEADER);
			(*env)->SetObjectField(env, msg, field(env, msg, "Msg_buf", "[B"), buf);
			(*env)->SetShortField(env, msg, field(env, msg, "len", "S"), (jshort) len);
			set16(env, msg, "serv", in + 2);
			set16(env, msg, "seq", in + 4);
			set16(env, msg, "event", in + 6);
			(*env)->SetCharField(env, msg, field(env, msg, "domain", "C"), in[8]);
			(*env)->SetCharField(env, msg, field(env, msg, "ctxt", "C"), in[9]);
			set16(env, msg, "stid", in + 10);
			set16(env, msg, "dtid", in + 12);
			(*env)->SetCharField(env, msg, field(env, msg, "ver_coding", "C"), in[14]);
			(*env)->SetCharField(env, msg, field(env, msg, "remain", "C"), in[15]);
			ret = len;
			break;
		}
	}
	free(in);
	return ret;
}
