/*
 * dgRadio.c - a stand-in for the maker's native library libdgRadio, built only for the tests
 * under Robolectric on the build machine. It is not the maker's library and knows none of its
 * radio protocols: every answer is computed from the inputs, as described here.
 *
 * SETTINGS: <dir>radio.ini, dir as given to NDK.init (ends in '/'; none when NULL or empty).
 *   Plain "name=value" lines; blank lines and lines starting with '#' are ignored, '\r' is
 *   trimmed; the file is read afresh at each lookup. The bridge's getXxx settings functions
 *   return key Xxx (RadioMac, RadioName, InfraMac, ..., RadioGUIDItron), "" when missing.
 *   ItronMeters=<serial>:<type>,<serial>:<type>,... is the Itron reading list.
 *
 * BRIDGE (JNI.prepare/paramStr/paramInt/getStr/finalize): the settings above, getVersion,
 *   getProduct, checkLicense (always "1": refused), get{Wavenis,Aqua,Sontex}Result, g_bFilter(v);
 *   any other name: getStr returns null and finalize "unknown function: <name>".
 * METERS: processMeter(wM-Bus telegram + RSSI byte) -> "<ID> <MAN> <medium><meter>...</meter>";
 *   parse gives the <meter> fields as JSON, xml2html fills $name$ with <name>'s text.
 *   itronProcessData: "key: value" for each scalar of a JSON text (array items under the array's
 *   key), in order; text that is not JSON comes back as it is.
 *
 * LINE PROTOCOL with the device behind the radio head.
 *   Requests (stand-in -> device) are ASCII lines ending in "\r\n": "<TYPE> <STEP> <n> key=value"
 *   with the arguments of the Init call (an empty meter number is written "scan"; data= runs to
 *   the end of the line); the exact forms are below. The device answers with one line ending
 *   in '\n' (a '\r' before it is stripped). Bytes given to a Proceed call are collected per radio
 *   type (Wavenis, Aqua, Sontex, OMS); while no '\n' has come, Proceed returns an empty array.
 *   Only the first line is used, the bytes after it are dropped; lines over 4095 bytes are cut.
 *   Reading answers:  "data <text>"  the meter was read; <text> is the reading (getXxxResult)
 *                     "next <text>"  a further step;     "stop <text>"  (Sontex) meter went silent
 *                     anything else  a status (NoMeterInRange, delayed, NoMoreMeter, a message):
 *                                    it ends the exchange, and the next Init call returns it once.
 *   Install answers:  "ok..." done, "err..." failed, "next..." (Wavenis, Aqua) acknowledged,
 *                     any other line: the request of the next step.
 *   Init calls keep their arguments, set the step to 1 and empty the line buffer. A status kept
 *   from the last answer is returned (and cleared) with no request pending; else they return ""
 *   and the next Proceed returns the step-1 request whatever bytes it is given. Void Inits drop
 *   a kept status and always leave the request pending.
 *
 *   Wavenis read   wavenisInitRadio(lat, lon, meter, route, hops)
 *     first  <meter or "scan" padded/cut to 17 bytes>
 *            "WAV READ 1 meter=<m> route=<r> hops=<h> lat=<lat %.5f> lon=<lon %.5f>\r\n"
 *     data   "WAV OK\n" '2'   next  "WAV READ <s> meter=<m> level=<s>\r\n" '1'   other  <line> '0'
 *   Wavenis install   wavenisInitPara(factor, module, value, channel)
 *     first  "WAV INSTALL 1 factor=<f> module=<m> value=<%g> channel=<c>\r\n"
 *     next/ok/err -> "next"/"ok"/"err";  other -> "WAV INSTALL <s> module=<m>\r\n"
 *     acknowledgement (wavenisSendReceivedOK)  "WAV ACK\r\n"
 *   Aqua read   aquaInitRadio(lat, lon, meter, channel)
 *     first  "AQUA READ: meter=<m> channel=<c>\r\n" '1'
 *     data   "AQUA OK\r\n" '2'  next  "AQUA STEP <s> meter=<m>\r\n" '1'    other  <line> '0'
 *   Aqua install   aquaInitPara(factor, formJson, lat, module, channel)
 *     first  "AQUA INSTALL 1 factor=<f> module=<m> channel=<c> lat=<%.5f> data=<formJson>\r\n"
 *     next/ok/err -> "next"/"ok"/"err";  other -> "AQUA INSTALL <s> module=<m>\r\n"
 *   Sontex read   sontexInitRadio(lat, lon, meter, index, channel, reset); reset clears the result.
 *     Answers are [status byte, text length L <= 100, L text bytes, frame to send].
 *     first  '0' "Sontex <m>" (or "Sontex index <i>")
 *            "SONTEX READ 1 meter=<m> index=<i> channel=<c>\r\n"
 *     data   '2' 0     next  '0' <text> "SONTEX STEP <s> meter=<m>\r\n"    stop  '1' <text>
 *     other  '1' <line>
 *   OMS parameters   omsInitPara(factor, module, value, framed, channel, scale, date) installs,
 *                    omsInitParaRead(framed, channel) reads.
 *     first  "OMS INSTALL 1 factor=<f> module=<m> value=<v> channel=<c> scale=<s> date=<d>\r\n"
 *            or "OMS READ 1 channel=<c>\r\n";  framed: "0||" before it.
 *     "ok..." -> the line as sent;  "err..." -> "err";  other line L -> next step's request
 *     "OMS INSTALL <s> module=<m>\r\n" / "OMS READ <s> channel=<c>\r\n"; framed "<s>|<L>|<request>"
 *   Itron   itronInitRadio gives the next ItronMeters entry not given yet (NDK.init starts over):
 *     "todo\n<serial>\n<type>\nMeter <serial> (<i> of <n>)", then "NoMeterInRange". An entry
 *     without a type takes the one itronInitSingleRadio kept.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "com_meltanix_dgradio_NDK.h"
#include "com_meltanix_dgradio_UtilsJNI.h"
#include "com_meltanix_shared_JNI.h"

#define DGR_NAME    "libdgRadio stand-in"
#define DGR_VERSION "1.0"
#define DGR_BUILD   "b1"
#ifdef __GNUC__
#define DGR_TAG "gcc"
#else
#define DGR_TAG "cc"
#endif

#define LINESZ 4096 /* longest device line or kept text, with its NUL */
#define ARGSZ  256  /* longest kept Init argument, with its NUL */
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_meltanix_dgradio_UtilsJNI_##name


/* ------------------------------------------------------------------------------------ strings */

struct sb { char *p; size_t n, cap; }; /* a growing string; p stays NULL until text is added */

static int sb_room(struct sb *s, size_t n)
{
	size_t cap = s->cap ? s->cap : 256;
	char *p;
	if (s->n + n < s->cap) return 1;
	while (cap <= s->n + n) cap *= 2;
	if (!(p = realloc(s->p, cap))) return 0;
	s->p = p;
	s->cap = cap;
	return 1;
}

static void sb_add(struct sb *s, const char *t, size_t n)
{
	if (!sb_room(s, n)) return;
	memcpy(s->p + s->n, t, n);
	s->p[s->n += n] = 0;
}

static void sb_str(struct sb *s, const char *t) { sb_add(s, t, strlen(t)); }
static const char *sb_c(const struct sb *s) { return s->p ? s->p : ""; }

static void sb_printf(struct sb *s, const char *fmt, ...)
{
	va_list ap, aq;
	int n;
	va_start(ap, fmt);
	va_copy(aq, ap);
	n = vsnprintf(NULL, 0, fmt, ap);
	if (n >= 0 && sb_room(s, (size_t)n))
		s->n += (size_t)vsnprintf(s->p + s->n, (size_t)n + 1, fmt, aq);
	va_end(aq);
	va_end(ap);
}

static char *dupn(const char *s, size_t n)
{
	char *d = malloc(n + 1);
	if (d) memcpy(d, s, n), d[n] = 0;
	return d;
}

/* One double with '.' as the decimal point, whatever the C locale is. */
static const char *num(char *buf, size_t size, const char *fmt, double v)
{
	char *p;
	snprintf(buf, size, fmt, v);
	for (p = buf; *p; p++) if (*p == ',') *p = '.';
	return buf;
}

static int starts(const char *s, const char *prefix) { return !strncmp(s, prefix, strlen(prefix)); }
static void keep(char *dst, const char *s) { snprintf(dst, LINESZ, "%s", s); }

/* The text after keyword kw when line is "kw" or starts with "kw ", else NULL. */
static const char *word(const char *line, const char *kw)
{
	size_t n = strlen(kw);
	if (strncmp(line, kw, n)) return NULL;
	return line[n] == 0 ? line + n : line[n] == ' ' ? line + n + 1 : NULL;
}

/* -------------------------------------------------------------------------------- JNI helpers */

/* A malloc'd copy of a Java string in modified UTF-8, "" for NULL. */
static char *jdup(JNIEnv *env, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *d = dupn(c ? c : "", c ? strlen(c) : 0);
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
	return d;
}

/* Copies a Java string into a kept argument, as one line. */
static void jcopy(JNIEnv *env, jstring s, char *dst, size_t size)
{
	char *c = jdup(env, s);
	snprintf(dst, size, "%s", c ? c : "");
	free(c);
	for (; *dst; dst++) if (*dst == '\r' || *dst == '\n') *dst = ' ';
}

/* A Java string from bytes; a byte that does not start a (modified) UTF-8 sequence becomes '?'. */
static jstring jstr(JNIEnv *env, const char *s)
{
	const unsigned char *u = (const unsigned char *)s;
	size_t i = 0, j, k, n = strlen(s);
	char *d = malloc(n + 1), *o = d;
	jstring r;
	if (!d) return (*env)->NewStringUTF(env, "");
	while (i < n) {
		k = u[i] < 0x80 ? 1 : (u[i] & 0xE0) == 0xC0 ? 2 : (u[i] & 0xF0) == 0xE0 ? 3 : 0;
		for (j = 1; j < k; j++) if ((u[i + j] & 0xC0) != 0x80) k = 0;
		if (k) memcpy(o, s + i, k), o += k, i += k;
		else *o++ = '?', i++;
	}
	*o = 0;
	r = (*env)->NewStringUTF(env, d);
	free(d);
	return r;
}

static jstring sb_jstr(JNIEnv *env, struct sb *s) /* returns and frees s */
{
	jstring r = jstr(env, sb_c(s));
	free(s->p);
	return r;
}

static jbyteArray sb_jbytes(JNIEnv *env, struct sb *s) /* returns and frees s */
{
	jbyteArray a = (*env)->NewByteArray(env, (jsize)s->n);
	if (a && s->n) (*env)->SetByteArrayRegion(env, a, 0, (jsize)s->n, (const jbyte *)s->p);
	free(s->p);
	return a;
}

/* ----------------------------------------------------------------------------------- settings */

static char g_dir[1024]; /* NDK.init's folder, "" when none */

/* The value of key in <dir>radio.ini (malloc'd), or NULL when the file or the key is missing. */
static char *ini_get(const char *key)
{
	char line[8192];
	size_t kl = strlen(key);
	char *val = NULL;
	FILE *f;
	if (!g_dir[0]) return NULL;
	snprintf(line, sizeof line, "%sradio.ini", g_dir);
	if (!(f = fopen(line, "r"))) return NULL;
	while (!val && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] != '#' && !strncmp(line, key, kl) && line[kl] == '=')
			val = dupn(line + kl + 1, strlen(line + kl + 1));
	}
	fclose(f);
	return val;
}

/* -------------------------------------------------------------------------------- radio state */

struct radio {
	char status[LINESZ]; /* status for the next Init call, "" if none */
	int req, step;       /* the step-1 request is pending; the step counter */
	char buf[LINESZ];    /* the device line received so far */
	size_t len;
	char result[LINESZ]; /* the reading of the last completed exchange */
	struct args {        /* what the Init call gave */
		int install, framed, factor, channel, hops, index;
		double lat, lon;
		char id[ARGSZ], value[ARGSZ], scale[ARGSZ], date[ARGSZ], extra[LINESZ];
	} a;
};

static struct radio wav, aqua, sontex, oms;
static int g_omsReverse, g_filter, g_itronType, g_itronPos;

/* The start of an Init call: keeps the common arguments (the caller adds the rest), step 1. */
static struct args *start(JNIEnv *env, struct radio *r, int install, double lat, double lon,
	jstring id, jstring extra)
{
	memset(&r->a, 0, sizeof r->a);
	r->step = 1;
	r->len = 0;
	r->a.install = install;
	r->a.lat = lat;
	r->a.lon = lon;
	jcopy(env, id, r->a.id, ARGSZ);
	jcopy(env, extra, r->a.extra, LINESZ);
	return &r->a;
}

/* The end of a String Init: the kept status once, else "" with the first request pending. */
static jstring init_str(JNIEnv *env, struct radio *r)
{
	jstring s = jstr(env, r->status);
	r->req = !r->status[0];
	r->status[0] = 0;
	return s;
}

static void init_void(struct radio *r) { r->status[0] = 0; r->req = 1; }

/* Feeds received bytes to r. Returns 0 when the step-1 request is due (the bytes are dropped),
 * 1 with the first complete line in ln, -1 while no line end has come. */
static int feed(JNIEnv *env, struct radio *r, jbyteArray in, char *ln)
{
	jsize i, n = in ? (*env)->GetArrayLength(env, in) : 0;
	jbyte *b;
	int got = 0;
	if (r->req) return r->req = 0;
	b = n ? (*env)->GetByteArrayElements(env, in, NULL) : NULL;
	for (i = 0; b && i < n && !got; i++)
		if (b[i] == '\n') got = 1;
		else if (b[i] && r->len < LINESZ - 1) r->buf[r->len++] = (char)b[i];
	if (b) (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
	if (!got) return -1;
	while (r->len && r->buf[r->len - 1] == '\r') r->len--;
	memcpy(ln, r->buf, r->len);
	ln[r->len] = 0;
	r->len = 0;
	return 1;
}

static const char *meter(const struct radio *r) { return r->a.id[0] ? r->a.id : "scan"; }

/* Feeds bytes to a reading and sorts the answer: 0 the step-1 request is due, -1 no line yet,
 * 'd' data (the reading kept), 'n' next (a step counted), 'x' stop (Sontex only), 's' a status
 * (kept for the next Init call); *t is the text. */
static int reading(JNIEnv *env, struct radio *r, jbyteArray in, char *ln, const char **t)
{
	int k = feed(env, r, in, ln);
	if (k <= 0) return k;
	if ((*t = word(ln, "data"))) {
		keep(r->result, *t);
		return 'd';
	}
	if ((*t = word(ln, "next"))) {
		r->step++;
		return 'n';
	}
	if (r == &sontex && (*t = word(ln, "stop"))) return 'x';
	keep(r->status, *t = ln);
	return 's';
}

/* Feeds bytes to an installation (Wavenis, Aqua) and puts the answer in o. Returns 0 when the
 * caller is to put the step-1 request, else nonzero. */
static int install(JNIEnv *env, struct radio *r, const char *type, jbyteArray in, struct sb *o)
{
	char ln[LINESZ];
	int k = feed(env, r, in, ln);
	if (k <= 0) return k;
	if (starts(ln, "next")) sb_str(o, "next");
	else if (starts(ln, "ok")) sb_str(o, "ok");
	else if (starts(ln, "err")) sb_str(o, "err");
	else sb_printf(o, "%s INSTALL %d module=%s\r\n", type, ++r->step, r->a.id);
	return 1;
}

JNIEXPORT void JNICALL Java_com_meltanix_dgradio_NDK_init(JNIEnv *env, jclass c, jstring locale,
	jstring serial, jstring ndkid, jstring dir)
{
	jcopy(env, dir, g_dir, sizeof g_dir);
	memset(&wav, 0, sizeof wav);
	memset(&aqua, 0, sizeof aqua);
	memset(&sontex, 0, sizeof sontex);
	memset(&oms, 0, sizeof oms);
	g_itronPos = 0;
}

/* ------------------------------------------------------------------------------------ Wavenis */

FN(jstring, wavenisInitRadio)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jstring password,
	jstring route, jint hops)
{
	start(env, &wav, 0, lat, lon, password, route)->hops = hops;
	return init_str(env, &wav);
}

FN(jbyteArray, wavenisProceedRadio)(JNIEnv *env, jclass c, jbyteArray in)
{
	char ln[LINESZ], la[64], lo[64];
	const char *t;
	struct sb o = {0};
	switch (reading(env, &wav, in, ln, &t)) {
	case 0:
		sb_printf(&o, "%-17.17sWAV READ 1 meter=%s route=%s hops=%d lat=%s lon=%s\r\n", meter(&wav),
			meter(&wav), wav.a.extra, wav.a.hops, num(la, sizeof la, "%.5f", wav.a.lat),
			num(lo, sizeof lo, "%.5f", wav.a.lon));
		break;
	case 'd': sb_str(&o, "WAV OK\n2"); break;
	case 'n': sb_printf(&o, "WAV READ %d meter=%s level=%d\r\n1", wav.step, meter(&wav), wav.step);
		break;
	case 's': sb_printf(&o, "%s0", t); break;
	}
	return sb_jbytes(env, &o);
}

FN(void, wavenisInitPara)(JNIEnv *env, jclass c, jint factor, jstring password, jdouble stand,
	jint channel)
{
	struct args *a = start(env, &wav, 1, 0, 0, password, NULL);
	a->factor = factor;
	a->channel = channel;
	num(a->value, ARGSZ, "%g", stand);
	init_void(&wav);
}

FN(jbyteArray, wavenisProceedPara)(JNIEnv *env, jclass c, jbyteArray in)
{
	struct sb o = {0};
	if (!install(env, &wav, "WAV", in, &o))
		sb_printf(&o, "WAV INSTALL 1 factor=%d module=%s value=%s channel=%d\r\n", wav.a.factor,
			wav.a.id, wav.a.value, wav.a.channel);
	return sb_jbytes(env, &o);
}

FN(jbyteArray, wavenisSendReceivedOK)(JNIEnv *env, jclass c)
{
	struct sb o = {0};
	sb_str(&o, "WAV ACK\r\n");
	return sb_jbytes(env, &o);
}

/* --------------------------------------------------------------------------------------- Aqua */

FN(jstring, aquaInitRadio)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jstring meterNo,
	jint channel)
{
	start(env, &aqua, 0, lat, lon, meterNo, NULL)->channel = channel;
	return init_str(env, &aqua);
}

FN(jbyteArray, aquaProceedRadio)(JNIEnv *env, jclass c, jbyteArray in)
{
	char ln[LINESZ];
	const char *t;
	struct sb o = {0};
	switch (reading(env, &aqua, in, ln, &t)) {
	case 0: sb_printf(&o, "AQUA READ: meter=%s channel=%d\r\n1", meter(&aqua), aqua.a.channel); break;
	case 'd': sb_str(&o, "AQUA OK\r\n2"); break;
	case 'n': sb_printf(&o, "AQUA STEP %d meter=%s\r\n1", aqua.step, meter(&aqua)); break;
	case 's': sb_printf(&o, "%s0", t); break;
	}
	return sb_jbytes(env, &o);
}

FN(jstring, aquaInitPara)(JNIEnv *env, jclass c, jint factor, jstring form, jdouble lat,
	jint module, jint channel)
{
	struct args *a = start(env, &aqua, 1, lat, 0, NULL, form);
	a->factor = factor;
	a->channel = channel;
	snprintf(a->id, ARGSZ, "%d", (int)module);
	return init_str(env, &aqua);
}

FN(jbyteArray, aquaProceedPara)(JNIEnv *env, jclass c, jbyteArray in)
{
	char la[64];
	struct sb o = {0};
	if (!install(env, &aqua, "AQUA", in, &o))
		sb_printf(&o, "AQUA INSTALL 1 factor=%d module=%s channel=%d lat=%s data=%s\r\n",
			aqua.a.factor, aqua.a.id, aqua.a.channel, num(la, sizeof la, "%.5f", aqua.a.lat),
			aqua.a.extra);
	return sb_jbytes(env, &o);
}

/* ------------------------------------------------------------------------------------- Sontex */

FN(jstring, sontexInitRadio)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jstring meterNo,
	jint index, jint channel, jboolean resetResult)
{
	struct args *a = start(env, &sontex, 0, lat, lon, meterNo, NULL);
	a->index = index;
	a->channel = channel;
	if (resetResult) sontex.result[0] = 0;
	return init_str(env, &sontex);
}

/* The head of a Sontex answer: status byte, text length (at most 100), text. */
static void sontex_head(struct sb *o, char status, const char *text)
{
	size_t n = strlen(text) > 100 ? 100 : strlen(text);
	char h[2] = {status, (char)n};
	sb_add(o, h, 2);
	sb_add(o, text, n);
}

FN(jbyteArray, sontexProceedRadio)(JNIEnv *env, jclass c, jbyteArray in)
{
	char ln[LINESZ], head[ARGSZ + 32];
	const char *t;
	struct sb o = {0};
	switch (reading(env, &sontex, in, ln, &t)) {
	case 0:
		if (sontex.a.id[0]) snprintf(head, sizeof head, "Sontex %s", sontex.a.id);
		else snprintf(head, sizeof head, "Sontex index %d", sontex.a.index);
		sontex_head(&o, '0', head);
		sb_printf(&o, "SONTEX READ 1 meter=%s index=%d channel=%d\r\n", meter(&sontex),
			sontex.a.index, sontex.a.channel);
		break;
	case 'd': sontex_head(&o, '2', ""); break;
	case 'n':
		sontex_head(&o, '0', t);
		sb_printf(&o, "SONTEX STEP %d meter=%s\r\n", sontex.step, meter(&sontex));
		break;
	case 'x': case 's': sontex_head(&o, '1', t); break;
	}
	return sb_jbytes(env, &o);
}

/* ---------------------------------------------------------------------------------------- OMS */

FN(void, omsInitRadio)(JNIEnv *env, jclass c, jboolean reverseKey) { g_omsReverse = reverseKey; }

FN(void, omsInitPara)(JNIEnv *env, jclass c, jint factor, jstring password, jstring aesKey,
	jboolean reverseKey, jint time, jstring relay, jstring stand)
{
	struct args *a = start(env, &oms, 1, 0, 0, password, NULL);
	a->factor = factor;
	a->framed = reverseKey;
	a->channel = time;
	jcopy(env, aesKey, a->value, ARGSZ);
	jcopy(env, relay, a->scale, ARGSZ);
	jcopy(env, stand, a->date, ARGSZ);
	init_void(&oms);
}

FN(void, omsInitParaRead)(JNIEnv *env, jclass c, jboolean reverseKey, jint readTime)
{
	struct args *a = start(env, &oms, 0, 0, 0, NULL, NULL);
	a->framed = reverseKey;
	a->channel = readTime;
	init_void(&oms);
}

/* The OMS request of the current step. */
static void oms_request(struct sb *o)
{
	if (!oms.a.install)
		sb_printf(o, "OMS READ %d channel=%d\r\n", oms.step, oms.a.channel);
	else if (oms.step == 1)
		sb_printf(o, "OMS INSTALL 1 factor=%d module=%s value=%s channel=%d scale=%s date=%s\r\n",
			oms.a.factor, oms.a.id, oms.a.value, oms.a.channel, oms.a.scale, oms.a.date);
	else
		sb_printf(o, "OMS INSTALL %d module=%s\r\n", oms.step, oms.a.id);
}

FN(jbyteArray, omsProceedPara)(JNIEnv *env, jclass c, jbyteArray in)
{
	char ln[LINESZ];
	struct sb o = {0};
	int k = feed(env, &oms, in, ln);
	if (k == 0) {
		if (oms.a.framed) sb_str(&o, "0||");
		oms_request(&o);
	} else if (k > 0 && starts(ln, "ok"))
		sb_str(&o, ln);
	else if (k > 0 && starts(ln, "err"))
		sb_str(&o, "err");
	else if (k > 0) {
		oms.step++;
		if (oms.a.framed) sb_printf(&o, "%d|%s|", oms.step, ln);
		oms_request(&o);
	}
	return sb_jbytes(env, &o);
}

/* -------------------------------------------------------------------------------------- Itron */

FN(void, itronInitSingleRadio)(JNIEnv *env, jclass c, jint type) { g_itronType = type; }

static char *trim(char *s)
{
	char *e;
	while (*s == ' ' || *s == '\t') s++;
	for (e = s + strlen(s); e > s && (e[-1] == ' ' || e[-1] == '\t'); ) *--e = 0;
	return s;
}

FN(jstring, itronInitRadio)(JNIEnv *env, jclass c, jdouble lat, jdouble lon)
{
	char *list = ini_get("ItronMeters"), *e, *sel = NULL, *type, deftype[16];
	struct sb o = {0};
	int n = 0;
	for (e = list ? strtok(list, ",") : NULL; e; e = strtok(NULL, ","))
		if (*(e = trim(e)) && n++ == g_itronPos) sel = e;
	if (sel) {
		if ((type = strchr(sel, ':'))) *type++ = 0;
		snprintf(deftype, sizeof deftype, "%d", g_itronType);
		type = type && *trim(type) ? trim(type) : deftype;
		sel = trim(sel);
		sb_printf(&o, "todo\n%s\n%s\nMeter %s (%d of %d)", sel, type, sel, ++g_itronPos, n);
	} else
		sb_str(&o, "NoMeterInRange");
	free(list);
	return sb_jstr(env, &o);
}

/* A small JSON reader for itronProcessData: "key: value" lines for the scalars, in order. */
#define ISDIG(ch) ((ch) >= '0' && (ch) <= '9')
struct js { const char *p; struct sb *out; };

static void js_ws(struct js *j) { while (*j->p && strchr(" \t\r\n", *j->p)) j->p++; }

static void js_emit(struct js *j, const char *key, const char *v, size_t n)
{
	if (!key) return;
	if (j->out->n) sb_str(j->out, "\n");
	sb_printf(j->out, "%s: ", key);
	sb_add(j->out, v, n);
}

/* Decodes the string at j->p into s (modified UTF-8); 0 when it is not a JSON string. */
static int js_string(struct js *j, struct sb *s)
{
	static const char esc_in[] = "\"\\/bfnrt", esc_out[] = "\"\\/\b\f\n\r\t";
	const char *p = j->p, *e;
	unsigned u, ch;
	char b[3];
	int n;
	if (*p++ != '"') return 0;
	while ((ch = (unsigned char)*p++) != '"') {
		if (ch < 0x20) return 0;
		if (ch != '\\') {
			sb_add(s, p - 1, 1);
		} else if ((ch = (unsigned char)*p++) == 'u') { /* one UTF-16 unit; modified UTF-8 */
			if (strspn(p, "0123456789abcdefABCDEF") < 4 || sscanf(p, "%4x", &u) != 1) return 0;
			p += 4;
			n = u >= 0x800 ? 3 : u >= 0x80 || !u ? 2 : 1; /* U+0000 is C0 80 */
			b[0] = (char)(n == 3 ? 0xE0 | u >> 12 : n == 2 ? 0xC0 | u >> 6 : u);
			b[1] = (char)(0x80 | (n == 3 ? u >> 6 & 63 : u & 63));
			b[2] = (char)(0x80 | (u & 63));
			sb_add(s, b, (size_t)n);
		} else if (ch && (e = strchr(esc_in, (int)ch)))
			sb_add(s, esc_out + (e - esc_in), 1);
		else
			return 0;
	}
	j->p = p;
	return 1;
}

/* The end of the JSON number at p, or NULL. */
static const char *js_number(const char *p)
{
	if (*p == '-') p++;
	if (!ISDIG(*p)) return NULL;
	while (ISDIG(*p)) p++;
	if (*p == '.' && !ISDIG(*++p)) return NULL;
	while (ISDIG(*p)) p++;
	if (*p == 'e' || *p == 'E') {
		if (*++p == '+' || *p == '-') p++;
		if (!ISDIG(*p)) return NULL;
		while (ISDIG(*p)) p++;
	}
	return p;
}

/* Reads one value; scalars are emitted under key (array elements take the array's key). */
static int js_value(struct js *j, const char *key, int depth)
{
	static const char *const lits[] = {"true", "false", "null"};
	const char *e;
	struct sb s = {0};
	char close;
	int ok, i;
	js_ws(j);
	if (depth > 200) return 0;
	if (*j->p == '{' || *j->p == '[') {
		close = *j->p++ == '{' ? '}' : ']';
		js_ws(j);
		if (*j->p == close) { j->p++; return 1; }
		for (;;) {
			if (close == '}') { /* "name": value */
				struct sb name = {0};
				js_ws(j);
				if ((ok = js_string(j, &name))) js_ws(j);
				if ((ok = ok && *j->p == ':')) {
					j->p++;
					ok = js_value(j, sb_c(&name), depth + 1);
				}
				free(name.p);
			} else
				ok = js_value(j, key, depth + 1);
			js_ws(j);
			if (!ok || (*j->p != ',' && *j->p != close)) return 0;
			if (*j->p++ == close) return 1;
		}
	}
	if (*j->p == '"') {
		if ((ok = js_string(j, &s))) js_emit(j, key, sb_c(&s), s.n);
		free(s.p);
		return ok;
	}
	if ((e = js_number(j->p))) {
		js_emit(j, key, j->p, (size_t)(e - j->p));
		j->p = e;
		return 1;
	}
	for (i = 0; i < 3; i++)
		if (starts(j->p, lits[i])) {
			js_emit(j, key, j->p, strlen(lits[i]));
			j->p += strlen(lits[i]);
			return 1;
		}
	return 0;
}

FN(jstring, itronProcessData)(JNIEnv *env, jclass c, jstring json)
{
	char *in = jdup(env, json);
	struct sb out = {0};
	struct js j = {in ? in : "", &out};
	int ok = js_value(&j, NULL, 0);
	jstring r;
	if (ok) js_ws(&j);
	r = jstr(env, ok && !*j.p ? sb_c(&out) : in ? in : ""); /* not JSON: the input unchanged */
	free(in);
	free(out.p);
	return r;
}

/* ------------------------------------------------------------------------------------- meters */

static const char *medium(int type, char *buf, size_t size)
{
	switch (type) {
	case 0x02: return "Electricity";
	case 0x03: return "Gas";
	case 0x04: return "Heat";
	case 0x06: return "Warm water";
	case 0x07: return "Water";
	case 0x08: return "HCA";
	case 0x16: return "Cold water";
	}
	snprintf(buf, size, "Type %02X", (unsigned)type);
	return buf;
}

FN(jstring, processMeter)(JNIEnv *env, jclass c, jbyteArray frame)
{
	jsize n = frame ? (*env)->GetArrayLength(env, frame) : 0;
	unsigned char *f;
	char id[16], man[4], med[16], st[8] = "", mode[8] = "", tm[16] = "";
	const char *me;
	size_t i, tl, si;
	unsigned m;
	struct tm *lt;
	time_t now = time(NULL);
	struct sb o = {0};
	if (n < 12 || !(f = malloc((size_t)n))) return jstr(env, "");
	(*env)->GetByteArrayRegion(env, frame, 0, n, (jbyte *)f);
	tl = (size_t)n - 1; /* the telegram without the RSSI byte; the payload starts at 11 */
	m = f[2] | (unsigned)f[3] << 8;
	snprintf(id, sizeof id, "%02X%02X%02X%02X", f[7], f[6], f[5], f[4]);
	for (i = 0; i < 3; i++) man[i] = (char)((m >> (10 - 5 * i) & 31) + 64);
	man[3] = 0;
	me = medium(f[9], med, sizeof med);
	if (f[10] == 0x7A || f[10] == 0x72) { /* short or long header: status, configuration word */
		si = 11 + (f[10] == 0x7A ? 1 : 9);
		if (tl > si) snprintf(st, sizeof st, "%02X", f[si]);
		if (tl > si + 2) snprintf(mode, sizeof mode, "%d", f[si + 2] & 0x1F);
	}
	if ((lt = localtime(&now))) strftime(tm, sizeof tm, "%H:%M:%S", lt);
	sb_printf(&o, "%s %s %s<meter><id>%s</id><manufacturer>%s</manufacturer><generation>%d"
		"</generation><ci>%02X</ci><status>%s</status><mode>%s</mode><energy>%s</energy><rtime>%s"
		"</rtime><rssi>%d</rssi><raw>", id, man, me, id, man, f[8], f[10], st, mode, me, tm, f[tl]);
	for (i = 0; i < tl; i++) sb_printf(&o, "%02X", f[i]);
	sb_str(&o, "</raw></meter>");
	free(f);
	return sb_jstr(env, &o);
}

/* The text of the first <name> element of xml (malloc'd), "" when missing. */
static char *element(const char *xml, const char *name)
{
	struct sb open = {0}, close = {0};
	const char *a, *b = NULL;
	char *v;
	sb_printf(&open, "<%s>", name);
	sb_printf(&close, "</%s>", name);
	if ((a = strstr(xml, sb_c(&open)))) b = strstr(a += open.n, sb_c(&close));
	v = b ? dupn(a, (size_t)(b - a)) : dupn("", 0);
	free(open.p);
	free(close.p);
	return v;
}

FN(jstring, parse)(JNIEnv *env, jclass c, jstring xmlStr)
{
	static const char *const fields[] = {"id", "manufacturer", "generation", "ci", "status", "mode",
		"energy", "rtime", "rssi"};
	char *xml = jdup(env, xmlStr), *v, *p;
	struct sb o = {0};
	size_t i;
	for (i = 0; i < sizeof fields / sizeof *fields; i++) {
		sb_printf(&o, "%s\"%s\":\"", i ? "," : "{", fields[i]);
		for (p = v = element(xml ? xml : "", fields[i]); p && *p; p++)
			if (*p == '"' || *p == '\\') sb_printf(&o, "\\%c", *p);
			else if ((unsigned char)*p < 0x20) sb_printf(&o, "\\u%04x", (unsigned)*p);
			else sb_add(&o, p, 1);
		sb_str(&o, "\"");
		free(v);
	}
	sb_str(&o, "}");
	free(xml);
	return sb_jstr(env, &o);
}

static int name_char(char ch)
{
	return ISDIG(ch) || ((ch | 32) >= 'a' && (ch | 32) <= 'z') || ch == '_' || ch == '-' || ch == '.';
}

FN(jstring, xml2html)(JNIEnv *env, jclass c, jstring xmlStr, jstring tplStr)
{
	char *xml = jdup(env, xmlStr), *tpl = jdup(env, tplStr), *p = tpl ? tpl : "", *q, *name, *v;
	struct sb o = {0};
	while (*p) {
		for (q = p + 1; *p == '$' && name_char(*q); q++)
			;
		if (*p == '$' && *q == '$' && q > p + 1) { /* $name$ */
			name = dupn(p + 1, (size_t)(q - p - 1));
			v = element(xml ? xml : "", name ? name : "");
			sb_str(&o, v ? v : "");
			free(name);
			free(v);
			p = q + 1;
		} else
			sb_add(&o, p++, 1);
	}
	free(xml);
	free(tpl);
	return sb_jstr(env, &o);
}

/* --------------------------------------------------------------------------------- the bridge */

#define N_SETTINGS 15 /* the first N_SETTINGS functions read radio.ini */
static const char *const g_functions[] = {"getRadioMac", "getRadioName", "getInfraMac",
	"getInfraName", "getRadioMacWavenis", "getRadioNameWavenis", "getRadioMacAqua",
	"getRadioNameAqua", "getRadioMacSensus", "getRadioNameSensus", "getRadioMacSontex",
	"getRadioNameSontex", "getRadioMacItron", "getRadioNameItron", "getRadioGUIDItron",
	"getVersion", "getProduct", "checkLicense", "getWavenisResult", "getAquaResult",
	"getSontexResult", "g_bFilter", NULL};

struct call {
	char *name;
	int fn;              /* index in g_functions, -1 when unknown */
	struct sb err;       /* the error text for finalize */
	int np;
	char *pn[8], *pv[8]; /* the parameters' names and values */
};

static struct call *call_of(jlong h) { return (struct call *)(intptr_t)h; }

JNIEXPORT jlong JNICALL Java_com_meltanix_shared_JNI_prepare(JNIEnv *env, jclass c, jstring name)
{
	struct call *k = calloc(1, sizeof *k);
	if (!k) return 0;
	if (!(k->name = jdup(env, name))) {
		free(k);
		return 0;
	}
	for (k->fn = 0; g_functions[k->fn] && strcmp(g_functions[k->fn], k->name); k->fn++)
		;
	if (!g_functions[k->fn]) {
		k->fn = -1;
		sb_printf(&k->err, "unknown function: %s", k->name);
	}
	return (jlong)(intptr_t)k;
}

static void set_param(struct call *k, char *name, char *value) /* takes both */
{
	if (name && value && k->np < 8) {
		k->pn[k->np] = name;
		k->pv[k->np++] = value;
	} else {
		free(name);
		free(value);
	}
}

JNIEXPORT void JNICALL Java_com_meltanix_shared_JNI_paramStr(JNIEnv *env, jclass c, jlong h,
	jstring name, jstring value)
{
	if (call_of(h)) set_param(call_of(h), jdup(env, name), jdup(env, value));
}

JNIEXPORT void JNICALL Java_com_meltanix_shared_JNI_paramInt(JNIEnv *env, jclass c, jlong h,
	jstring name, jint value)
{
	char v[16];
	snprintf(v, sizeof v, "%d", (int)value);
	if (call_of(h)) set_param(call_of(h), jdup(env, name), dupn(v, strlen(v)));
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_JNI_getStr(JNIEnv *env, jclass c, jlong h)
{
	struct call *k = call_of(h);
	const char *fn;
	char *s;
	jstring r;
	int i;
	if (!k || k->fn < 0) return NULL;
	fn = g_functions[k->fn];
	if (k->fn < N_SETTINGS) { /* getXxx: the value of Xxx in radio.ini */
		r = jstr(env, (s = ini_get(fn + 3)) ? s : "");
		free(s);
		return r;
	}
	if (!strcmp(fn, "getVersion"))
		return jstr(env, DGR_NAME " " DGR_VERSION " (" DGR_BUILD " +" DGR_TAG ")");
	if (!strcmp(fn, "getProduct"))
		return jstr(env, DGR_NAME " " DGR_VERSION ": a stand-in for libdgRadio, built for tests only;"
			" not the maker's library");
	if (!strcmp(fn, "checkLicense")) return jstr(env, "1"); /* refused, always */
	if (!strcmp(fn, "getWavenisResult")) return jstr(env, wav.result);
	if (!strcmp(fn, "getAquaResult")) return jstr(env, aqua.result);
	if (!strcmp(fn, "getSontexResult")) return jstr(env, sontex.result);
	for (i = k->np - 1; i >= 0 && strcmp(k->pn[i], "v"); i--) /* g_bFilter(v); the last one set */
		;
	g_filter = i >= 0 ? atoi(k->pv[i]) : 0;
	return jstr(env, "");
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_JNI_finalize(JNIEnv *env, jclass c, jlong h)
{
	struct call *k = call_of(h);
	struct sb err;
	int i;
	if (!k) return jstr(env, "invalid handle");
	err = k->err;
	for (i = 0; i < k->np; i++) free(k->pn[i]), free(k->pv[i]);
	free(k->name);
	free(k);
	return sb_jstr(env, &err);
}
