/*
 * Builds and parses the binary messages of an upload protocol. The encoders write BEGIN, SEG and
 * END messages into a ByteArrayOutputStream, and the decoders read ACK and DONE replies from raw
 * byte arrays. Every message starts with the magic prefix and an opcode byte. Private helpers
 * write and read big-endian unsigned fields. Neither decoder checks magic or opcode itself, so a
 * reply should pass checkMagic before opcode picks a decoder.
 */
package com.wellaria.sdk

import java.io.ByteArrayOutputStream

/**
 * OBUP upload protocol framing.
 *
 * Every message starts with a 4-byte magic prefix followed by a 1-byte opcode;
 * multi-byte integers are big-endian.
 */
object Obup {
    // "OBUP" magic prefix — 4 bytes.
    const val MAGIC0: Byte = 'O'.code.toByte()
    const val MAGIC1: Byte = 'B'.code.toByte()
    const val MAGIC2: Byte = 'U'.code.toByte()
    const val MAGIC3: Byte = 'P'.code.toByte()

    // Magic(4) + op(1)
    const val HDR_MAGIC_OP: Int = 5

    // Opcodes
    const val OP_BEGIN: Byte = 0x01
    const val OP_SEG:   Byte = 0x02
    const val OP_END:   Byte = 0x03
    /**
     * Reply opcodes have the high bit set, so as a signed Byte 0x81 is -127; compare them as
     * Bytes.
     */
    const val OP_ACK:   Byte = 0x81.toByte()
    const val OP_DONE:  Byte = 0x82.toByte()

    const val DEFAULT_SEG_SIZE: Int = 1300
    const val MAX_GAPS: Int = 100
    const val SHA256_LEN: Int = 32
    const val MAX_KEY: Int = 255

    // Segment header layout: magic(4) + op(1) + upload_id(4) + seg_idx(4) + data_len(2) = 15B
    const val SEG_HDR: Int = 15

    // DONE status codes.
    const val DONE_OK: Int = 0
    const val DONE_CHECKSUM_FAIL: Int = 1
    const val DONE_STORAGE_FAIL: Int = 2
    const val DONE_INTERNAL: Int = 3

    data class Ack(
        val uploadId: Long,
        val cumSegs:  Long,
        val recvSegs: Long,
        val gaps:     List<Gap>
    )

    data class Gap(val start: Long, val end: Long)

    data class Done(
        val uploadId:   Long,
        val status:     Int,
        val serverSha:  ByteArray,
        val detail:     String
    )

    // ─── Encoders ────────────────────────────────────────────────────

    fun encodeBegin(
        uploadId:  Long,
        totalSize: Long,
        segSize:   Long,
        totalSegs: Long,
        sha256:    ByteArray,
        key:       String
    ): ByteArray {
        /**
         * Capacity is only a hint: 59 fixed bytes plus the key's char count, and the stream grows
         * if needed.
         */
        val body = ByteArrayOutputStream(4 + 1 + 4 + 8 + 4 + 4 + 32 + 2 + key.length)
        body.putMagicOp(OP_BEGIN)
        body.putU32(uploadId)
        body.putU64(totalSize)
        body.putU32(segSize)
        body.putU32(totalSegs)
        /**
         * Writes exactly the first 32 bytes, so a shorter sha256 array makes write throw
         * IndexOutOfBoundsException.
         */
        body.write(sha256, 0, SHA256_LEN)
        /**
         * The key is encoded as UTF-8 and cut to at most 255 bytes, so its u16 length prefix never
         * exceeds 255.
         */
        val keyBytes = key.toByteArray().let {
            if (it.size > MAX_KEY) it.copyOf(MAX_KEY) else it
        }
        body.putU16(keyBytes.size)
        body.write(keyBytes)
        return body.toByteArray()
    }

    /**
     * Sends only data[0, dataLen), so a larger reused buffer works; a 1300-byte segment gives a
     * 1315-byte message.
     */
    fun encodeSeg(uploadId: Long, segIndex: Long, data: ByteArray, dataLen: Int): ByteArray {
        val body = ByteArrayOutputStream(SEG_HDR + dataLen)
        body.putMagicOp(OP_SEG)
        body.putU32(uploadId)
        body.putU32(segIndex)
        body.putU16(dataLen)
        body.write(data, 0, dataLen)
        return body.toByteArray()
    }

    fun encodeEnd(uploadId: Long): ByteArray {
        val body = ByteArrayOutputStream(4 + 1 + 4)
        body.putMagicOp(OP_END)
        body.putU32(uploadId)
        return body.toByteArray()
    }

    // ─── Decoders ────────────────────────────────────────────────────

    fun checkMagic(b: ByteArray): Boolean =
        b.size >= 5 &&
            b[0] == MAGIC0 && b[1] == MAGIC1 && b[2] == MAGIC2 && b[3] == MAGIC3

    /**
     * Reads index 4 with no length check, which is safe only after checkMagic has returned true.
     */
    fun opcode(b: ByteArray): Byte = b[4]

    /**
     * The 18-byte fixed part holds the id at 5, cumulative count at 9, received count at 13 and
     * gap count at 17, followed by 8-byte start/end pairs. The gap count is capped at 100 and at
     * the whole pairs present, so a 34-byte reply that claims 3 gaps yields 2.
     */
    fun decodeAck(b: ByteArray): Ack? {
        if (b.size < 18) return null
        val uploadId = b.getU32(5)
        val cumSegs  = b.getU32(9)
        val recvSegs = b.getU32(13)
        var gapCount = b[17].toInt() and 0xFF
        if (gapCount > MAX_GAPS) gapCount = MAX_GAPS
        val span = b.size - 18
        val gaps = mutableListOf<Gap>()
        var pos = 18
        val gapMax = (span / 8).coerceAtMost(gapCount)
        for (i in 0 until gapMax) {
            gaps += Gap(b.getU32(pos), b.getU32(pos + 4))
            pos += 8
        }
        return Ack(uploadId, cumSegs, recvSegs, gaps)
    }

    /**
     * The 44-byte fixed part holds the id at 5, status at 9, a 32-byte hash at 10 and the detail
     * length at 42. That length is clamped to the bytes present, so a 50-byte reply that claims 20
     * gives 6.
     */
    fun decodeDone(b: ByteArray): Done? {
        if (b.size < 44) return null
        val uploadId  = b.getU32(5)
        val status    = b[9].toInt() and 0xFF
        val serverSha = b.sliceArray(10 until 10 + SHA256_LEN)
        val detailLen = b.getU16(42).coerceAtMost(b.size - 44)
        val detail = if (detailLen > 0) String(b, 44, detailLen) else ""
        return Done(uploadId, status, serverSha, detail)
    }

    /**
     * Unknown codes map to "?" instead of throwing.
     */
    fun statusName(status: Int): String = when (status) {
        DONE_OK            -> "OK"
        DONE_CHECKSUM_FAIL -> "CHECKSUM_FAIL"
        DONE_STORAGE_FAIL  -> "STORAGE_FAIL"
        DONE_INTERNAL      -> "INTERNAL"
        else               -> "?"
    }

    // ─── Byte helpers ────────────────────────────────────────────────

    private fun ByteArrayOutputStream.putMagicOp(op: Byte) {
        write(MAGIC0.toInt() and 0xFF)
        write(MAGIC1.toInt() and 0xFF)
        write(MAGIC2.toInt() and 0xFF)
        write(MAGIC3.toInt() and 0xFF)
        write(op.toInt() and 0xFF)
    }

    /**
     * Keeps only the low 16 bits of v, high byte first.
     */
    private fun ByteArrayOutputStream.putU16(v: Int) {
        write((v ushr 8) and 0xFF)
        write(v and 0xFF)
    }

    /**
     * Keeps only the low 32 bits, high byte first, so 0x01020304 is written as 01 02 03 04.
     */
    private fun ByteArrayOutputStream.putU32(v: Long) {
        write(((v ushr 24) and 0xFF).toInt())
        write(((v ushr 16) and 0xFF).toInt())
        write(((v ushr 8) and 0xFF).toInt())
        write((v and 0xFF).toInt())
    }

    private fun ByteArrayOutputStream.putU64(v: Long) {
        for (shift in 56 downTo 0 step 8) {
            write(((v ushr shift) and 0xFF).toInt())
        }
    }

    /**
     * Masking with 0xFF stops sign extension, so a 0xFF byte adds 255, not -1.
     */
    private fun ByteArray.getU16(off: Int): Int =
        ((this[off].toInt() and 0xFF) shl 8) or (this[off + 1].toInt() and 0xFF)

    /**
     * Returns a Long so values of 2^31 and above stay non-negative.
     */
    private fun ByteArray.getU32(off: Int): Long =
        ((this[off].toLong() and 0xFF) shl 24) or
        ((this[off + 1].toLong() and 0xFF) shl 16) or
        ((this[off + 2].toLong() and 0xFF) shl 8) or
        (this[off + 3].toLong() and 0xFF)
}
