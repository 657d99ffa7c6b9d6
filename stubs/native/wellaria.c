/*
 * Stand-in for the native bonding library (libwellaria.so) behind com.wellaria.sdk.WellaRiaCore.
 * It implements the functions WellaRiaCore declares on the documented 45-byte header:
 *
 *   offset  size  field
 *        0     2  magic 0x4F42 "OB" (big-endian, as every field)
 *        2     1  version 1
 *        3     1  message type
 *        4     2  flags
 *        6    16  session id
 *       22     8  sequence number
 *       30     8  timestamp, microseconds (wall clock)
 *       38     1  path id (1 WiFi, 2 cellular, 3 Ethernet, 4 USB)
 *       39     2  payload length
 *       41     4  CRC32 over the whole packet with this field zero (0 = not checked)
 *
 * Payloads this stand-in chooses (the server stand-in, stubs/standin/BondServer.java, speaks the same):
 *   HANDSHAKE 0x01:     apiKey[64] NUL-padded, clientId[8], arqWindowMs u16, maxBitrateKbps u32,
 *                       bondingMode u8, sessionType u8, mergeBufferMs u16, boosterToken[32] (zero if none)
 *   HANDSHAKE_ACK 0x02: session id in the header; serverTime u64 (us), keepaliveIntervalMs u32,
 *                       mbpVersion u8, vpnClientIp u32, serverAssignedPathId u8, boosterToken[32]
 *   KEEPALIVE_ACK 0x21: echoes the keepalive timestamp in the header; receivedBytes u64, receivedPackets u64
 *   CLOSE 0x30:         no payload
 * MBP VPN packets (magic 0x4B42) have a 24-byte header: magic u16, type<<4|flags u8, pathId u8,
 * sessionToken u32, sequence u32, payloadLen u16, crc16 u16 (CCITT over the packet with it zero),
 * timestampDeltaMs u32, senderOwdMs u16, flowHash u16.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <time.h>

#define HEADER_SIZE 45
#define MAGIC 0x4F42
#define MBP_MAGIC 0x4B42
#define MBP_HEADER_SIZE 24
#define HANDSHAKE_PAYLOAD 114
#define BOOSTER_TOKEN_LEN 32

static uint32_t crc_table[256];
static int crc_ready = 0;

static uint32_t crc32_of(const uint8_t *p, size_t n) {
    if (!crc_ready) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t c = i;
            for (int k = 0; k < 8; k++) c = (c & 1) ? 0xEDB88320u ^ (c >> 1) : c >> 1;
            crc_table[i] = c;
        }
        crc_ready = 1;
    }
    uint32_t c = 0xFFFFFFFFu;
    for (size_t i = 0; i < n; i++) c = crc_table[(c ^ p[i]) & 0xFF] ^ (c >> 8);
    return c ^ 0xFFFFFFFFu;
}

static uint16_t crc16_ccitt(const uint8_t *p, size_t n) {
    uint16_t c = 0xFFFF;
    for (size_t i = 0; i < n; i++) {
        c ^= (uint16_t)p[i] << 8;
        for (int k = 0; k < 8; k++) c = (c & 0x8000) ? (uint16_t)((c << 1) ^ 0x1021) : (uint16_t)(c << 1);
    }
    return c;
}

static void put16(uint8_t *p, uint32_t v) { p[0] = v >> 8; p[1] = v; }
static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static void put64(uint8_t *p, uint64_t v) { put32(p, (uint32_t)(v >> 32)); put32(p + 4, (uint32_t)v); }
static uint32_t get16(const uint8_t *p) { return ((uint32_t)p[0] << 8) | p[1]; }
static uint32_t get32(const uint8_t *p) { return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3]; }
static uint64_t get64(const uint8_t *p) { return ((uint64_t)get32(p) << 32) | get32(p + 4); }

static int64_t now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* Copies up to 16 bytes of a Java session id (zero-padded). */
static void read_sid(JNIEnv *env, jbyteArray sid, uint8_t out[16]) {
    memset(out, 0, 16);
    if (!sid) return;
    jsize n = (*env)->GetArrayLength(env, sid);
    (*env)->GetByteArrayRegion(env, sid, 0, n < 16 ? n : 16, (jbyte *)out);
}

/* Builds header + payload, fills in the CRC and returns it as a Java byte[]. */
static jbyteArray build_packet(JNIEnv *env, int type, const uint8_t sid[16], int64_t seq, int64_t ts,
                               int path_id, const uint8_t *payload, size_t len) {
    if (len > 0xFFFF) len = 0xFFFF;
    size_t total = HEADER_SIZE + len;
    uint8_t *buf = calloc(1, total);
    if (!buf) return NULL;
    put16(buf, MAGIC);
    buf[2] = 1;
    buf[3] = (uint8_t)type;
    put16(buf + 4, 0);
    memcpy(buf + 6, sid, 16);
    put64(buf + 22, (uint64_t)seq);
    put64(buf + 30, (uint64_t)ts);
    buf[38] = (uint8_t)path_id;
    put16(buf + 39, (uint32_t)len);
    if (len) memcpy(buf + HEADER_SIZE, payload, len);
    put32(buf + 41, crc32_of(buf, total));
    jbyteArray out = (*env)->NewByteArray(env, (jsize)total);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize)total, (jbyte *)buf);
    free(buf);
    return out;
}

/* Checks magic, length and CRC; returns the payload length or -1. */
static int check_packet(const uint8_t *p, size_t n) {
    if (n < HEADER_SIZE || get16(p) != MAGIC) return -1;
    uint32_t len = get16(p + 39);
    if (HEADER_SIZE + len > n) return -1;
    uint32_t crc = get32(p + 41);
    if (crc != 0) {
        uint8_t *copy = malloc(HEADER_SIZE + len);
        if (!copy) return -1;
        memcpy(copy, p, HEADER_SIZE + len);
        memset(copy + 41, 0, 4);
        uint32_t want = crc32_of(copy, HEADER_SIZE + len);
        free(copy);
        if (want != crc) return -1;
    }
    return (int)len;
}

static uint8_t *copy_in(JNIEnv *env, jbyteArray a, jsize *n) {
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    uint8_t *p = malloc(*n > 0 ? *n : 1);
    if (p && *n > 0) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)p);
    return p;
}

static jbyteArray new_bytes(JNIEnv *env, const uint8_t *p, jsize n) {
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out && n > 0) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)p);
    return out;
}

#define CORE(name) Java_com_wellaria_sdk_WellaRiaCore_##name

JNIEXPORT jstring JNICALL CORE(nativeGetVersion)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "2.0.0-standin");
}

JNIEXPORT jbyteArray JNICALL CORE(nativeBuildHandshake)(JNIEnv *env, jobject thiz, jstring apiKey, jint pathId,
        jbyteArray clientId, jint arqWindowMs, jint maxBitrateKbps, jbyteArray existingSessionId,
        jint bondingMode, jint sessionType, jint mergeBufferMs, jbyteArray boosterToken) {
    uint8_t payload[HANDSHAKE_PAYLOAD];
    memset(payload, 0, sizeof payload);
    if (apiKey) {
        const char *key = (*env)->GetStringUTFChars(env, apiKey, NULL);
        size_t n = strlen(key);
        memcpy(payload, key, n < 63 ? n : 63);
        (*env)->ReleaseStringUTFChars(env, apiKey, key);
    }
    if (clientId) {
        jsize n = (*env)->GetArrayLength(env, clientId);
        (*env)->GetByteArrayRegion(env, clientId, 0, n < 8 ? n : 8, (jbyte *)(payload + 64));
    }
    put16(payload + 72, (uint32_t)arqWindowMs);
    put32(payload + 74, (uint32_t)maxBitrateKbps);
    payload[78] = (uint8_t)bondingMode;
    payload[79] = (uint8_t)sessionType;
    put16(payload + 80, (uint32_t)mergeBufferMs);
    if (boosterToken) {
        jsize n = (*env)->GetArrayLength(env, boosterToken);
        (*env)->GetByteArrayRegion(env, boosterToken, 0, n < BOOSTER_TOKEN_LEN ? n : BOOSTER_TOKEN_LEN, (jbyte *)(payload + 82));
    }
    uint8_t sid[16];
    read_sid(env, existingSessionId, sid);
    return build_packet(env, 0x01, sid, 0, now_us(), pathId, payload, sizeof payload);
}

JNIEXPORT jobject JNICALL CORE(nativeParseHandshakeAck)(JNIEnv *env, jobject thiz, jbyteArray data) {
    jsize n;
    uint8_t *p = copy_in(env, data, &n);
    jobject result = NULL;
    int len = p ? check_packet(p, (size_t)n) : -1;
    if (len >= 18 && p[3] == 0x02) {
        const uint8_t *pl = p + HEADER_SIZE;
        int64_t serverTime = (int64_t)get64(pl);
        jint keepalive = (jint)get32(pl + 8);
        jint mbpVersion = pl[12];
        jint vpnIp = (jint)get32(pl + 13);
        jint assignedPath = pl[17];
        jsize tokenLen = 0;
        if (len >= 18 + BOOSTER_TOKEN_LEN) {
            for (int i = 0; i < BOOSTER_TOKEN_LEN; i++) if (pl[18 + i]) { tokenLen = BOOSTER_TOKEN_LEN; break; }
        }
        jclass cls = (*env)->FindClass(env, "com/wellaria/sdk/HandshakeAck");
        jmethodID mid = cls ? (*env)->GetStaticMethodID(env, cls, "createFromJni",
                "([BJIIII[B)Lcom/wellaria/sdk/HandshakeAck;") : NULL;
        if (mid) {
            jbyteArray sid = new_bytes(env, p + 6, 16);
            jbyteArray token = new_bytes(env, pl + 18, tokenLen);
            result = (*env)->CallStaticObjectMethod(env, cls, mid, sid, (jlong)serverTime, keepalive,
                    mbpVersion, vpnIp, assignedPath, token);
        }
    }
    free(p);
    return result;
}

JNIEXPORT jbyteArray JNICALL CORE(nativeBuildKeepalive)(JNIEnv *env, jobject thiz, jbyteArray sessionId,
        jint pathId, jlong timestamp) {
    uint8_t sid[16];
    read_sid(env, sessionId, sid);
    return build_packet(env, 0x20, sid, 0, timestamp, pathId, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL CORE(nativeBuildKeepaliveAck)(JNIEnv *env, jobject thiz, jbyteArray sessionId,
        jint pathId, jlong timestamp, jlong receivedBytes, jlong receivedPackets) {
    uint8_t sid[16], payload[16];
    read_sid(env, sessionId, sid);
    put64(payload, (uint64_t)receivedBytes);
    put64(payload + 8, (uint64_t)receivedPackets);
    return build_packet(env, 0x21, sid, 0, timestamp, pathId, payload, sizeof payload);
}

JNIEXPORT jbyteArray JNICALL CORE(nativeBuildData)(JNIEnv *env, jobject thiz, jbyteArray sessionId,
        jlong seqNum, jint pathId, jbyteArray payload) {
    uint8_t sid[16];
    read_sid(env, sessionId, sid);
    jsize n;
    uint8_t *p = copy_in(env, payload, &n);
    jbyteArray out = build_packet(env, 0x10, sid, seqNum, now_us(), pathId, p, (size_t)n);
    free(p);
    return out;
}

JNIEXPORT jbyteArray JNICALL CORE(nativeBuildClose)(JNIEnv *env, jobject thiz, jbyteArray sessionId) {
    uint8_t sid[16];
    read_sid(env, sessionId, sid);
    return build_packet(env, 0x30, sid, 0, now_us(), 0, NULL, 0);
}

JNIEXPORT jobject JNICALL CORE(nativeParsePacket)(JNIEnv *env, jobject thiz, jbyteArray data) {
    jsize n;
    uint8_t *p = copy_in(env, data, &n);
    jobject result = NULL;
    int len = p ? check_packet(p, (size_t)n) : -1;
    if (len >= 0) {
        jclass cls = (*env)->FindClass(env, "com/wellaria/sdk/ParsedPacket");
        jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(I[BJJI[B)V") : NULL;
        if (ctor) {
            jbyteArray sid = new_bytes(env, p + 6, 16);
            jbyteArray payload = new_bytes(env, p + HEADER_SIZE, len);
            result = (*env)->NewObject(env, cls, ctor, (jint)p[3], sid, (jlong)get64(p + 22),
                    (jlong)get64(p + 30), (jint)p[38], payload);
        }
    }
    free(p);
    return result;
}

JNIEXPORT jlong JNICALL CORE(nativeTimestampUs)(JNIEnv *env, jobject thiz) {
    return (jlong)now_us();
}

JNIEXPORT jint JNICALL CORE(nativeCalculateCrc32)(JNIEnv *env, jobject thiz, jbyteArray data) {
    jsize n;
    uint8_t *p = copy_in(env, data, &n);
    uint32_t c = p ? crc32_of(p, (size_t)n) : 0;
    free(p);
    return (jint)c;
}

JNIEXPORT jbyteArray JNICALL CORE(nativeBuildGenericPacket)(JNIEnv *env, jobject thiz, jbyteArray sessionId,
        jlong seqNum, jint pathId, jint msgType, jbyteArray payload) {
    uint8_t sid[16];
    read_sid(env, sessionId, sid);
    jsize n;
    uint8_t *p = copy_in(env, payload, &n);
    jbyteArray out = build_packet(env, msgType, sid, seqNum, now_us(), pathId, p, (size_t)n);
    free(p);
    return out;
}

JNIEXPORT jstring JNICALL CORE(nativeFormatSessionId)(JNIEnv *env, jobject thiz, jbyteArray sessionId) {
    uint8_t sid[16];
    read_sid(env, sessionId, sid);
    char s[37];
    snprintf(s, sizeof s, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             sid[0], sid[1], sid[2], sid[3], sid[4], sid[5], sid[6], sid[7],
             sid[8], sid[9], sid[10], sid[11], sid[12], sid[13], sid[14], sid[15]);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL CORE(nativeSessionTokenFromUuid)(JNIEnv *env, jobject thiz, jbyteArray uuid) {
    uint8_t sid[16];
    read_sid(env, uuid, sid);
    return (jint)crc32_of(sid, 16);
}

JNIEXPORT jbyteArray JNICALL CORE(nativeBuildMbpVpnPacket)(JNIEnv *env, jobject thiz, jint sessionToken,
        jint seq, jbyte pathId, jshort payloadLen, jint timestampDeltaMs, jshort senderOwdMs,
        jshort flowHash, jbyte flags, jbyteArray payload) {
    jsize n;
    uint8_t *p = copy_in(env, payload, &n);
    size_t total = MBP_HEADER_SIZE + (size_t)n;
    uint8_t *buf = calloc(1, total);
    put16(buf, MBP_MAGIC);
    buf[2] = (uint8_t)((0x01 << 4) | (flags & 0x0F)); /* MbpMsgType.DATA */
    buf[3] = (uint8_t)pathId;
    put32(buf + 4, (uint32_t)sessionToken);
    put32(buf + 8, (uint32_t)seq);
    put16(buf + 12, (uint16_t)payloadLen);
    put32(buf + 16, (uint32_t)timestampDeltaMs);
    put16(buf + 20, (uint16_t)senderOwdMs);
    put16(buf + 22, (uint16_t)flowHash);
    if (n) memcpy(buf + MBP_HEADER_SIZE, p, n);
    put16(buf + 14, crc16_ccitt(buf, total));
    jbyteArray out = new_bytes(env, buf, (jsize)total);
    free(buf);
    free(p);
    return out;
}

JNIEXPORT jobject JNICALL CORE(nativeParseMbpVpnPacket)(JNIEnv *env, jobject thiz, jbyteArray data) {
    jsize n;
    uint8_t *p = copy_in(env, data, &n);
    jobject result = NULL;
    if (p && n >= MBP_HEADER_SIZE && get16(p) == MBP_MAGIC) {
        uint32_t len = get16(p + 12);
        if (len > (uint32_t)(n - MBP_HEADER_SIZE)) len = (uint32_t)(n - MBP_HEADER_SIZE);
        jclass cls = (*env)->FindClass(env, "com/wellaria/sdk/MbpVpnPacket");
        jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(IIIIIIIIII[B)V") : NULL;
        if (ctor) {
            jbyteArray payload = new_bytes(env, p + MBP_HEADER_SIZE, (jsize)len);
            result = (*env)->NewObject(env, cls, ctor, (jint)(p[2] >> 4), (jint)(p[2] & 0x0F), (jint)p[3],
                    (jint)get32(p + 4), (jint)get32(p + 8), (jint)get16(p + 12), (jint)get16(p + 14),
                    (jint)get32(p + 16), (jint)get16(p + 20), (jint)get16(p + 22), payload);
        }
    }
    free(p);
    return result;
}

JNIEXPORT jstring JNICALL CORE(nativeMsgTypeName)(JNIEnv *env, jobject thiz, jint type) {
    const char *name;
    switch (type) {
        case 0x01: name = "HANDSHAKE"; break;
        case 0x02: name = "HANDSHAKE_ACK"; break;
        case 0x03: name = "HANDSHAKE_DENY"; break;
        case 0x10: name = "DATA"; break;
        case 0x11: name = "ACK"; break;
        case 0x12: name = "NACK"; break;
        case 0x13: name = "FEC"; break;
        case 0x20: name = "KEEPALIVE"; break;
        case 0x21: name = "KEEPALIVE_ACK"; break;
        case 0x22: name = "PATH_REPORT"; break;
        case 0x23: name = "PATH_CONFIG"; break;
        case 0x24: name = "PATH_STATUS"; break;
        case 0x30: name = "CLOSE"; break;
        case 0x31: name = "CLOSE_ACK"; break;
        case 0x3F: name = "ERROR"; break;
        case 0x40: name = "SPEEDTEST_START"; break;
        case 0x41: name = "SPEEDTEST_DATA"; break;
        case 0x42: name = "SPEEDTEST_END"; break;
        case 0x43: name = "SPEEDTEST_RESULT"; break;
        case 0x50: name = "SOCKS5_OPEN"; break;
        case 0x51: name = "SOCKS5_DATA"; break;
        case 0x52: name = "SOCKS5_CLOSE"; break;
        case 0x60: name = "STATS_REPORT"; break;
        case 0x70: name = "MEDIA_DATA"; break;
        case 0x71: name = "MEDIA_FEEDBACK"; break;
        case 0x72: name = "MEDIA_CONFIG"; break;
        case 0x73: name = "REQUEST_KEYFRAME"; break;
        case 0x81: name = "PROBE"; break;
        case 0x82: name = "PROBE_ACK"; break;
        default: {
            char s[16];
            snprintf(s, sizeof s, "UNKNOWN(0x%02x)", type & 0xFF);
            return (*env)->NewStringUTF(env, s);
        }
    }
    return (*env)->NewStringUTF(env, name);
}

/* @JvmStatic: the native side gets the class. */
JNIEXPORT void JNICALL CORE(nativePatchPathId)(JNIEnv *env, jclass cls, jbyteArray packet, jint pathId) {
    jsize n;
    uint8_t *p = copy_in(env, packet, &n);
    if (p && n >= HEADER_SIZE && get16(p) == MAGIC) {
        p[38] = (uint8_t)pathId;
        if (get32(p + 41) != 0) {
            size_t total = HEADER_SIZE + get16(p + 39);
            if (total > (size_t)n) total = (size_t)n;
            memset(p + 41, 0, 4);
            put32(p + 41, crc32_of(p, total));
        }
        (*env)->SetByteArrayRegion(env, packet, 0, n, (jbyte *)p);
    }
    free(p);
}

JNIEXPORT void JNICALL CORE(nativeFecXor)(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src, jint len) {
    jsize nd = (*env)->GetArrayLength(env, dst), ns = (*env)->GetArrayLength(env, src);
    if (len > nd) len = nd;
    if (len > ns) len = ns;
    if (len <= 0) return;
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    if (d && s) for (jint i = 0; i < len; i++) d[i] ^= s[i];
    if (s) (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    if (d) (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
}
