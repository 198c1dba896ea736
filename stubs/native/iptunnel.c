/*
 * Stand-in for libiptunnel, the native IP-tunnel engine behind
 * prirarix.lanrira.iptunnel.IPTunnelJni. It opens a TLS connection to the
 * gateway, asks for the tunnel with the session cookie and seed, hands each
 * CONFIG frame to the Java side, sends a keepalive about every second, reports
 * state and the traffic that really passed, and ends when asked through the
 * event socket (reservedFunc1) or when the gateway sends CLOSE or hangs up.
 * Wire protocol: the IP-tunnel section of the project's shared protocol notes.
 * It carries no packets; ACL entries and mode are only kept.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <openssl/ssl.h>
#include <openssl/err.h>
#include <sys/types.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netdb.h>
#include <poll.h>
#include <fcntl.h>
#include <unistd.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ST_INIT		1
#define ST_ERROR	6
#define ST_EXIT		8

#define F_CONFIG	0x01
#define F_KEEPALIVE	0x02
#define F_CLOSE		0x03

/* what IPTunnelService hands down; kept, not used (no packets pass here) */
struct acl_entry {
	unsigned char ip[4];
	int maskLen;
	int startPort;
	int endPort;
	int protocol;
};
static struct acl_entry aclTable[64];
static int aclCount;
static int aclMode = -1;
static pthread_mutex_t aclLock = PTHREAD_MUTEX_INITIALIZER;

struct tunnel {
	JNIEnv *env;
	jobject self;
	jmethodID stateMid, trafficMid, ctrlMid;
	int infoDebug, errorDebug;
	int sock;
	SSL *ssl;
	long long sendBytes, sendPkts, recvBytes, recvPkts, illPkts;
	int rlen;
	unsigned char rbuf[3 + 65535 + 16384];
};

static void logmsg(int on, const char *fmt, ...)
{
	va_list ap;

	if (!on)
		return;
	va_start(ap, fmt);
	fprintf(stderr, "iptunnel: ");
	vfprintf(stderr, fmt, ap);
	fprintf(stderr, "\n");
	va_end(ap);
}

static long long nowMs(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void clearException(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void stateUpdate(struct tunnel *t, int state)
{
	(*t->env)->CallIntMethod(t->env, t->self, t->stateMid, (jint) state);
	clearException(t->env);
}

static void trafficUpdate(struct tunnel *t)
{
	(*t->env)->CallIntMethod(t->env, t->self, t->trafficMid, (jlong) t->sendBytes,
			(jlong) t->sendPkts, (jlong) t->recvBytes, (jlong) t->recvPkts, (jlong) t->illPkts);
	clearException(t->env);
}

static int ctrlMsgParse(struct tunnel *t, const unsigned char *msg, int len)
{
	JNIEnv *env = t->env;
	jbyteArray arr;
	jint ret;

	arr = (*env)->NewByteArray(env, len);
	if (arr == NULL) {
		clearException(env);
		return -1;
	}
	(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) msg);
	ret = (*env)->CallIntMethod(env, t->self, t->ctrlMid, arr, (jint) len);
	if ((*env)->ExceptionCheck(env)) {
		clearException(env);
		ret = -1;
	}
	(*env)->DeleteLocalRef(env, arr);
	return ret;
}

/* waits until the socket is ready for what SSL asked for; -1 on a real error */
static int sslWait(struct tunnel *t, int ret)
{
	struct pollfd pfd;
	int err = SSL_get_error(t->ssl, ret);

	pfd.fd = t->sock;
	pfd.revents = 0;
	if (err == SSL_ERROR_WANT_READ)
		pfd.events = POLLIN;
	else if (err == SSL_ERROR_WANT_WRITE)
		pfd.events = POLLOUT;
	else
		return -1;
	return poll(&pfd, 1, 10000) > 0 ? 0 : -1;
}

static int sslWriteAll(struct tunnel *t, const unsigned char *p, int n)
{
	int w;

	while (n > 0) {
		w = SSL_write(t->ssl, p, n);
		if (w > 0) {
			p += w;
			n -= w;
		} else if (sslWait(t, w) < 0) {
			return -1;
		}
	}
	return 0;
}

static int sendFrame(struct tunnel *t, int kind, const unsigned char *payload, int len)
{
	unsigned char buf[3 + 64];

	buf[0] = (unsigned char) kind;
	buf[1] = (unsigned char) (len >> 8);
	buf[2] = (unsigned char) len;
	if (len > 0)
		memcpy(buf + 3, payload, len);
	if (sslWriteAll(t, buf, 3 + len) < 0)
		return -1;
	t->sendBytes += 3 + len;
	t->sendPkts++;
	return 0;
}

static int tcpConnect(const char *host, int port)
{
	struct addrinfo hints, *res, *ai;
	char portStr[16];
	int fd = -1;

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(portStr, sizeof(portStr), "%d", port);
	if (getaddrinfo(host, portStr, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
		if (fd < 0)
			continue;
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

static char *getString(JNIEnv *env, jobject self, jclass cls, const char *name)
{
	jstring s = (jstring) (*env)->GetObjectField(env, self,
			(*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
	const char *utf;
	char *copy;

	if (s == NULL)
		return strdup("");
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	(*env)->DeleteLocalRef(env, s);
	return copy;
}

/* Handles one received frame: 0 go on, 1 gateway closed, -1 configuration failed */
static int handleFrame(struct tunnel *t, int kind, const unsigned char *payload, int len)
{
	t->recvBytes += 3 + len;
	t->recvPkts++;
	switch (kind) {
	case F_CONFIG:
		logmsg(t->infoDebug, "config of %d bytes", len);
		if (ctrlMsgParse(t, payload, len) < 0) {
			logmsg(t->errorDebug, "configuration refused by the service");
			return -1;
		}
		return 0;
	case F_KEEPALIVE:
		trafficUpdate(t);
		return 0;
	case F_CLOSE:
		logmsg(t->infoDebug, "gateway closed the tunnel");
		return 1;
	default:
		t->illPkts++;
		return 0;
	}
}

/*
 * Reads the reply head and then frames until the end; stopFd is the event
 * server socket, accepted once, then read for the stop byte.
 * Returns 0 for a normal end, -1 for a refused or broken tunnel.
 */
static int tunnelLoop(struct tunnel *t, int *stopFd)
{
	struct pollfd pfd[2];
	int haveHead = 0, accepted = 0, wantRead, n, r, len;
	unsigned int kaSeq = 0;
	unsigned char ka[4];
	long long nextKa = 0, now;
	unsigned char *end;
	char stopByte;

	for (;;) {
		/* whole units in the buffer first */
		if (!haveHead) {
			end = memmem(t->rbuf, t->rlen, "\r\n\r\n", 4);
			if (end != NULL) {
				*end = 0;
				if (strncmp((char *) t->rbuf, "HTTP/1.", 7) != 0
						|| strchr((char *) t->rbuf, ' ') == NULL
						|| atoi(strchr((char *) t->rbuf, ' ') + 1) != 200) {
					logmsg(t->errorDebug, "gateway refused: %.40s", t->rbuf);
					return -1;
				}
				len = (int) (end - t->rbuf) + 4;
				memmove(t->rbuf, t->rbuf + len, t->rlen - len);
				t->rlen -= len;
				haveHead = 1;
				nextKa = nowMs() + 1000;
				continue;
			}
			if (t->rlen == (int) sizeof(t->rbuf))
				return -1;
		} else if (t->rlen >= 3) {
			len = (t->rbuf[1] << 8) | t->rbuf[2];
			if (t->rlen >= 3 + len) {
				r = handleFrame(t, t->rbuf[0], t->rbuf + 3, len);
				memmove(t->rbuf, t->rbuf + 3 + len, t->rlen - 3 - len);
				t->rlen -= 3 + len;
				if (r == 1)
					return 0;
				if (r < 0) {
					sendFrame(t, F_CLOSE, NULL, 0);
					return -1;
				}
				continue;
			}
		}

		now = nowMs();
		if (haveHead && now >= nextKa) {
			ka[0] = kaSeq >> 24;
			ka[1] = kaSeq >> 16;
			ka[2] = kaSeq >> 8;
			ka[3] = kaSeq;
			kaSeq++;
			if (sendFrame(t, F_KEEPALIVE, ka, 4) < 0)
				return 0;
			nextKa = now + 1000;
			continue;
		}

		wantRead = SSL_pending(t->ssl) > 0;
		if (!wantRead) {
			pfd[0].fd = t->sock;
			pfd[0].events = POLLIN;
			pfd[0].revents = 0;
			pfd[1].fd = *stopFd;
			pfd[1].events = POLLIN;
			pfd[1].revents = 0;
			n = poll(pfd, 2, haveHead ? (int) (nextKa - now) : 1000);
			if (n < 0)
				continue;
			if (pfd[1].revents != 0) {
				if (!accepted) {
					n = accept4(*stopFd, NULL, NULL, SOCK_CLOEXEC);
					if (n < 0) {
						*stopFd = -1;
					} else {
						close(*stopFd);
						*stopFd = n;
						accepted = 1;
					}
				} else if (read(*stopFd, &stopByte, 1) > 0) {
					logmsg(t->infoDebug, "stop requested");
					if (haveHead)
						sendFrame(t, F_CLOSE, NULL, 0);
					return 0;
				} else {
					/* every stop handle is gone: nobody can ask any more */
					close(*stopFd);
					*stopFd = -1;
				}
			}
			wantRead = pfd[0].revents != 0;
		}
		if (wantRead) {
			n = SSL_read(t->ssl, t->rbuf + t->rlen, (int) sizeof(t->rbuf) - t->rlen);
			if (n > 0) {
				t->rlen += n;
			} else {
				r = SSL_get_error(t->ssl, n);
				if (r != SSL_ERROR_WANT_READ && r != SSL_ERROR_WANT_WRITE) {
					logmsg(t->infoDebug, "gateway hung up");
					return haveHead ? 0 : -1;
				}
			}
		}
	}
}

JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_nativeRunningUp(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	struct tunnel *t;
	struct timeval tv;
	SSL_CTX *ctx = NULL;
	jbyteArray seedArr;
	jbyte seed[64];
	int seedLen = 0, stopFd, port, i, ret = -1;
	char *session, *host;
	char req[1024], hex[2 * 64 + 1];

	t = calloc(1, sizeof(*t));
	if (t == NULL)
		return -1;
	t->env = env;
	t->self = self;
	t->sock = -1;
	t->stateMid = (*env)->GetMethodID(env, cls, "iptunStateUpdate", "(I)I");
	t->trafficMid = (*env)->GetMethodID(env, cls, "iptunTrafficUpdate", "(JJJJJ)I");
	t->ctrlMid = (*env)->GetMethodID(env, cls, "iptunCtrlMsgParse", "([BI)I");
	t->infoDebug = (*env)->GetBooleanField(env, self, (*env)->GetFieldID(env, cls, "infoDebug", "Z"));
	t->errorDebug = (*env)->GetBooleanField(env, self, (*env)->GetFieldID(env, cls, "errorDebug", "Z"));
	session = getString(env, self, cls, "sessionID");
	host = getString(env, self, cls, "serverIpAddr");
	port = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "serverPort", "I"));
	stopFd = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "eventServerFd", "I"));
	seedArr = (jbyteArray) (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "cookieSeed", "[B"));
	if (seedArr != NULL) {
		seedLen = (*env)->GetArrayLength(env, seedArr);
		if (seedLen > 64)
			seedLen = 64;
		(*env)->GetByteArrayRegion(env, seedArr, 0, seedLen, seed);
	}
	for (i = 0; i < seedLen; i++)
		sprintf(hex + 2 * i, "%02x", seed[i] & 0xff);
	hex[2 * seedLen] = 0;

	pthread_mutex_lock(&aclLock);
	aclCount = 0;
	aclMode = -1;
	pthread_mutex_unlock(&aclLock);

	stateUpdate(t, ST_INIT);
	logmsg(t->infoDebug, "connecting to %s:%d", host, port);
	t->sock = tcpConnect(host, port);
	if (t->sock < 0) {
		logmsg(t->errorDebug, "cannot connect to %s:%d", host, port);
		goto out;
	}
	/* the handshake runs blocking, bounded; the tunnel itself runs non-blocking */
	tv.tv_sec = 10;
	tv.tv_usec = 0;
	setsockopt(t->sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	setsockopt(t->sock, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	ctx = SSL_CTX_new(TLS_client_method());
	if (ctx == NULL)
		goto out;
	/* the gateway's certificate is self-signed: no check */
	SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);
	t->ssl = SSL_new(ctx);
	if (t->ssl == NULL || !SSL_set_fd(t->ssl, t->sock))
		goto out;
	SSL_set_tlsext_host_name(t->ssl, "localhost");
	if (SSL_connect(t->ssl) != 1) {
		logmsg(t->errorDebug, "TLS handshake failed: %s", ERR_error_string(ERR_get_error(), NULL));
		goto out;
	}
	snprintf(req, sizeof(req), "GET /iptunnel HTTP/1.0\r\nCookie: rjsslvpnSID=%s\r\nX-Cookie-Seed: %s\r\n\r\n",
			session, hex);
	if (sslWriteAll(t, (unsigned char *) req, (int) strlen(req)) < 0)
		goto out;
	fcntl(t->sock, F_SETFL, fcntl(t->sock, F_GETFL) | O_NONBLOCK);
	ret = tunnelLoop(t, &stopFd);
	trafficUpdate(t);

out:
	if (t->ssl != NULL) {
		SSL_shutdown(t->ssl);
		SSL_free(t->ssl);
	}
	if (ctx != NULL)
		SSL_CTX_free(ctx);
	if (t->sock >= 0)
		close(t->sock);
	/* the event server side is the engine's; the client side stays with reservedFunc1 */
	if (stopFd >= 0)
		close(stopFd);
	if (ret < 0)
		stateUpdate(t, ST_ERROR);
	stateUpdate(t, ST_EXIT);
	free(session);
	free(host);
	free(t);
	return ret;
}

JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_reservedFunc1(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	int fd = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "eventClientFd", "I"));
	char b = 1;

	if (fd >= 0)
		send(fd, &b, 1, MSG_NOSIGNAL | MSG_DONTWAIT);
	return 0;
}

JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_reservedFunc2(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_reservedFunc3(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT void JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_nativeAclEntryAdd(JNIEnv *env, jobject self,
		jbyteArray ip, jint maskLen, jshort startPort, jshort endPort, jint protocol)
{
	struct acl_entry *e;

	pthread_mutex_lock(&aclLock);
	if (ip != NULL && aclCount < (int) (sizeof(aclTable) / sizeof(aclTable[0]))) {
		e = &aclTable[aclCount++];
		memset(e->ip, 0, 4);
		(*env)->GetByteArrayRegion(env, ip, 0, (*env)->GetArrayLength(env, ip) < 4
				? (*env)->GetArrayLength(env, ip) : 4, (jbyte *) e->ip);
		e->maskLen = maskLen;
		e->startPort = startPort;
		e->endPort = endPort;
		e->protocol = protocol;
	}
	pthread_mutex_unlock(&aclLock);
}

JNIEXPORT void JNICALL Java_prirarix_lanrira_iptunnel_IPTunnelJni_nativeAclModeUpdate(JNIEnv *env, jobject self,
		jint allowedOrDenied)
{
	pthread_mutex_lock(&aclLock);
	aclMode = allowedOrDenied;
	pthread_mutex_unlock(&aclLock);
}
