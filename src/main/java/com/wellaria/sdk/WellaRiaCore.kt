/*
 * Loads the wellaria native library and exposes the packet protocol's constants: header size,
 * payload limit, path ids and message type codes. It declares the JNI functions that build and
 * parse packets, with thin Kotlin wrappers over them. The PathId overloads pass `pathId.value`,
 * and the keepalive builders stamp the current native microsecond clock. Only
 * `buildHandshakeKotlin` builds its packet without the native library: it writes a big-endian
 * header and payload, then patches in the payload length and the CRC.
 */
package com.wellaria.sdk

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * JNI bridge to the wellaria native library.
 */
object WellaRiaCore {
  /**
   * Runs once, when the object is first initialized. Const vals are inlined at their call sites,
   * so reading them does not load the library, but calling any function or reading `version` does.
   */
  init {
    System.loadLibrary("wellaria")
  }

  /**
   * Matches the header that `buildHandshakeKotlin` writes: 2+1+1+2+16+8+8+1+2+4 = 45 bytes.
   */
  const val HEADER_SIZE = 45
  const val MAX_PAYLOAD = 1400
  const val PATH_WIFI = 0x01
  const val PATH_CELLULAR = 0x02

  // Control messages
  const val MSG_HANDSHAKE = 0x01
  const val MSG_HANDSHAKE_ACK = 0x02
  const val MSG_HANDSHAKE_DENY = 0x03
  const val MSG_CLOSE = 0x30
  const val MSG_CLOSE_ACK = 0x31
  const val MSG_KEEPALIVE = 0x20
  const val MSG_KEEPALIVE_ACK = 0x21
  const val MSG_PATH_REPORT = 0x22
  const val MSG_PATH_CONFIG = 0x23
  const val MSG_ACK = 0x11
  const val MSG_NACK = 0x12
  const val MSG_FEC = 0x13
  const val MSG_DATA = 0x10
  const val MSG_ERROR = 0x3F
  // Speedtest
  const val MSG_SPEEDTEST_START = 0x40
  const val MSG_SPEEDTEST_DATA = 0x41
  const val MSG_SPEEDTEST_END = 0x42
  const val MSG_SPEEDTEST_RESULT = 0x43

  // SOCKS5
  const val MSG_SOCKS5_OPEN = 0x50
  const val MSG_SOCKS5_DATA = 0x51
  const val MSG_SOCKS5_CLOSE = 0x52

  // Media (video streaming)
  const val MSG_MEDIA_DATA = 0x70
  const val MSG_MEDIA_FEEDBACK = 0x71
  const val MSG_MEDIA_CONFIG = 0x72

  const val BOOSTER_TOKEN_LEN = 32
  const val SESSION_ID_LEN = 16

  external fun nativeGetVersion(): String
  external fun nativeBuildHandshake(
    apiKey: String,
    pathId: Int,
    clientId: ByteArray,
    arqWindowMs: Int,
    maxBitrateKbps: Int,
    existingSessionId: ByteArray?,
    bondingMode: Int,
    sessionType: Int,
    mergeBufferMs: Int,
    boosterToken: ByteArray?
  ): ByteArray

  external fun nativeParseHandshakeAck(data: ByteArray): HandshakeAck?
  external fun nativeBuildKeepalive(sessionId: ByteArray, pathId: Int, timestamp: Long): ByteArray
  external fun nativeBuildKeepaliveAck(
    sessionId: ByteArray,
    pathId: Int,
    timestamp: Long,
    receivedBytes: Long = 0L,
    receivedPackets: Long = 0L
  ): ByteArray
  external fun nativeBuildData(sessionId: ByteArray, seqNum: Long, pathId: Int, payload: ByteArray): ByteArray
  external fun nativeBuildClose(sessionId: ByteArray): ByteArray
  external fun nativeParsePacket(data: ByteArray): ParsedPacket?
  external fun nativeTimestampUs(): Long
  external fun nativeCalculateCrc32(data: ByteArray): Int
  external fun nativeBuildGenericPacket(
    sessionId: ByteArray,
    seqNum: Long,
    pathId: Int,
    msgType: Int,
    payload: ByteArray?
  ): ByteArray
  external fun nativeFormatSessionId(sessionId: ByteArray): String
  external fun nativeSessionTokenFromUuid(uuid: ByteArray): Int
  external fun nativeBuildMbpVpnPacket(
    sessionToken: Int,
    seq: Int,
    pathId: Byte,
    payloadLen: Short,
    timestampDeltaMs: Int,
    senderOwdMs: Short,
    flowHash: Short,
    flags: Byte,
    payload: ByteArray
  ): ByteArray
  external fun nativeParseMbpVpnPacket(data: ByteArray): MbpVpnPacket?
  external fun nativeMsgTypeName(type: Int): String
  @JvmStatic external fun nativePatchPathId(packet: ByteArray, pathId: Int)
  @JvmStatic external fun nativeFecXor(dst: ByteArray, src: ByteArray, len: Int)

  /**
   * Calls into native code on every read, with no caching.
   */
  val version: String get() = nativeGetVersion()

  /**
   * By default the client id is 16 zero bytes and the session type is MEDIA's wire value. A null
   * session id or booster token is passed to native code unchanged.
   */
  fun buildHandshake(
    apiKey: String,
    pathId: PathId,
    clientId: ByteArray = ByteArray(16),
    arqWindowMs: Int = 3000,
    maxBitrateKbps: Int = 0,
    existingSessionId: ByteArray? = null,
    bondingMode: Int = 0,
    sessionType: Int = WellaRiaSessionType.MEDIA.wireValue,
    mergeBufferMs: Int = 0,
    boosterToken: ByteArray? = null
  ): ByteArray = nativeBuildHandshake(apiKey, pathId.value, clientId, arqWindowMs, maxBitrateKbps, existingSessionId, bondingMode, sessionType, mergeBufferMs, boosterToken)

  fun parseHandshakeAck(data: ByteArray): HandshakeAck? = nativeParseHandshakeAck(data)

  fun buildKeepalive(sessionId: ByteArray, pathId: PathId): ByteArray =
    nativeBuildKeepalive(sessionId, pathId.value, nativeTimestampUs())

  /**
   * Same as the PathId overload, but takes the raw path header value and skips the PathId
   * conversion.
   */
  fun buildKeepalive(sessionId: ByteArray, wirePathHeaderId: Int): ByteArray =
    nativeBuildKeepalive(sessionId, wirePathHeaderId, nativeTimestampUs())

  fun buildData(sessionId: ByteArray, seqNum: Long, pathId: PathId, payload: ByteArray): ByteArray =
    nativeBuildData(sessionId, seqNum, pathId.value, payload)

  fun buildData(sessionId: ByteArray, seqNum: Long, wirePathHeaderId: Int, payload: ByteArray): ByteArray =
    nativeBuildData(sessionId, seqNum, wirePathHeaderId, payload)
  fun buildClose(sessionId: ByteArray): ByteArray = nativeBuildClose(sessionId)
  fun parsePacket(data: ByteArray): ParsedPacket? = nativeParsePacket(data)
  fun timestampUs(): Long = nativeTimestampUs()

  fun formatSessionId(sessionId: ByteArray): String = nativeFormatSessionId(sessionId)
  fun sessionTokenFromUuid(uuid: ByteArray): Int = nativeSessionTokenFromUuid(uuid)

  fun buildMbpVpnPacket(
    sessionToken: Int, seq: Int, pathId: Byte, payloadLen: Short,
    timestampDeltaMs: Int, senderOwdMs: Short, flowHash: Short,
    flags: Byte, payload: ByteArray
  ): ByteArray = nativeBuildMbpVpnPacket(sessionToken, seq, pathId, payloadLen, timestampDeltaMs, senderOwdMs, flowHash, flags, payload)

  fun parseMbpVpnPacket(data: ByteArray): MbpVpnPacket? = nativeParseMbpVpnPacket(data)
  fun msgTypeName(type: Int): String = nativeMsgTypeName(type)

  /** Pure Kotlin CRC32. */
  private fun calculateCrc32Kotlin(data: ByteArray): Int {
    // CRC32 returns an unsigned 32-bit value in a Long, and toInt keeps the low 32 bits.
    // 0xFFFFFFFF therefore becomes -1.
    val crc = java.util.zip.CRC32()
    crc.update(data)
    return crc.value.toInt()
  }

  /** Pure Kotlin handshake build. */
  fun buildHandshakeKotlin(
    apiKey: String,
    pathId: PathId,
    clientId: ByteArray,
    arqWindowMs: Int,
    maxBitrateKbps: Int,
    existingSessionId: ByteArray?
  ): ByteArray {
    val keyBytes = apiKey.toByteArray(Charsets.UTF_8)
    // The capacity is 45+128 = 173 bytes. The fixed 78-byte payload makes 123, so the buffer never
    // overflows.
    val buf = java.nio.ByteBuffer.allocate(HEADER_SIZE + 128).order(java.nio.ByteOrder.BIG_ENDIAN)
    buf.putShort(0x4F42.toShort()) // Magic
    buf.put(0x01) // Version
    buf.put(MSG_HANDSHAKE.toByte())
    buf.putShort(0x0000) // flags
    // copyOf(16) truncates or zero-pads, so the field is always 16 bytes. Null writes 16 zeros.
    buf.put((existingSessionId ?: ByteArray(16)).copyOf(16)) // sessionId
    buf.putLong(0L) // seqNum
    // nanoTime/1000 gives microseconds from an arbitrary origin, not wall-clock time.
    buf.putLong(System.nanoTime() / 1000) // timestamp
    buf.put(pathId.value.toByte())
    // Records the offsets of the length field (39) and the CRC field (41) so both can be patched
    // once the payload is known.
    val payloadLenPos = buf.position()
    buf.putShort(0) // placeholder
    val crcPos = buf.position()
    buf.putInt(0) // placeholder CRC
    val payloadStart = buf.position()
    // The key is capped at 63 bytes so the terminator fits in the 64-byte field. A 10-byte key
    // gives 10 bytes, a terminator and 53 zero pads. A 100-byte key gives 63 bytes, a terminator
    // and no padding.
    val keyToWrite = keyBytes.copyOf(minOf(keyBytes.size, 63))
    buf.put(keyToWrite)
    buf.put(0x00) // null terminator
    for (i in 0 until (64 - minOf(keyBytes.size + 1, 64))) buf.put(0x00) // pad to 64
    // Only the first 8 bytes are written, zero-padded if the id is shorter.
    buf.put(clientId.copyOf(8)) // clientId (8 bytes)
    // Keeps the low 16 bits, so 70000 becomes 4464.
    buf.putShort((arqWindowMs and 0xFFFF).toShort()) // arqWindowMs
    buf.putInt(maxBitrateKbps) // maxBitrateKbps
    // This is always 64+8+2+4 = 78, because every payload field is fixed-size.
    val payloadLen = buf.position() - payloadStart
    // The absolute put leaves the position at the end of the data.
    buf.putShort(payloadLenPos, payloadLen.toShort())
    // Sized to the bytes written, not the capacity, so the rewind and get copy exactly header plus
    // payload.
    val result = ByteArray(buf.position())
    (buf as Buffer).rewind()
    buf.get(result)
    // Compute CRC32 over header+payload while the CRC field is still zero
    val crc = calculateCrc32Kotlin(result)
    // The CRC covers the packet with its own field zeroed, so verification must zero bytes 41–44
    // before recomputing.
    ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN).putInt(crcPos, crc)
    return result
  }
}
