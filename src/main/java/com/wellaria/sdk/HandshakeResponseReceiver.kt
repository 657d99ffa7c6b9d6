/*
 * Temporarily stands in for a path's packet receiver while a handshake reply is awaited, and
 * completes the suspended handshake from that reply. A type 2 packet resumes with the parsed ack,
 * and a type 3 deny resumes with a protocol error. Other or unparseable packets go to the original
 * receiver. Each final case restores the original receiver before resuming, and the shared resumed
 * flag, which the timeout also sets, stops a second resume.
 */
package com.wellaria.sdk

import android.util.Log
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class HandshakeResponseReceiver(
    private val resumed: Ref.BooleanRef,
    private val path: MultiSocketPath,
    private val originalReceiver: ((ByteArray) -> Unit)?,
    private val continuation: CancellableContinuation<HandshakeAck>,
) : (ByteArray) -> Unit {
    override fun invoke(packet: ByteArray) {
        if (resumed.element) return
        // Packets shorter than a header are dropped and are not forwarded to the original
        // receiver.
        if (packet.size < ProtocolConstants.HEADER_SIZE) return

        val pkt = WellaRiaCore.parsePacket(packet) ?: run {
            originalReceiver?.invoke(packet)
            return
        }

        when (pkt.msgType.toInt()) {
            2 -> {
                resumed.element = true
                val ack = WellaRiaCore.parseHandshakeAck(packet)
                if (ack != null) {
                    path.onReceive = originalReceiver
                    continuation.resume(ack) { }
                } else {
                    path.onReceive = originalReceiver
                    continuation.resumeWithException(BondError.ConnectionFailed("Failed to parse handshake ACK"))
                }
            }
            3 -> {
                resumed.element = true
                path.onReceive = originalReceiver
                // The deny code is the first payload byte read as unsigned, so byte 0xF0 gives
                // 240; an empty payload gives 0.
                val denyCode = if (pkt.payload.isNotEmpty()) pkt.payload[0].toInt() and 0xFF else 0x00
                val message = if (pkt.payload.size > 1) {
                    // The message is the bytes after the code, up to the first zero byte.
                    String(pkt.payload.drop(1).takeWhile { it != 0.toByte() }.toByteArray(), Charsets.UTF_8)
                } else null
                Log.e("BondSession", "Handshake DENIED (code=0x${denyCode.toString(16)}): ${message ?: "no message"}")
                continuation.resumeWithException(BondError.fromProtocolError(denyCode, message))
            }
            else -> {
                originalReceiver?.invoke(packet)
            }
        }
    }
}
