/*
 * Builds XOR parity over matrices of numRows × numCols consecutive sequence numbers and hands each
 * parity packet to a callback. addPacket places a payload by its offset from the matrix base and
 * XORs it into one row accumulator and one diagonally shifted column accumulator. It flushes once
 * the matrix is full or a packet from another matrix arrives. flushMatrix emits row packets, then
 * column packets, and resets every accumulator; the synchronized methods share this state.
 */
package com.wellaria.sdk

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * FEC encoder: accumulates data packets into a matrix, computes row + column parity,
 * and sends FEC parity packets after each matrix is complete.
 */
internal class FECEncoder(
    private val numCols: Int = 10,
    private val numRows: Int = 5
) {
    companion object {
        private const val TAG = "FECEncoder"
        private const val MAX_PACKET_SIZE = 1500
    }

    private val matrixSize = numCols * numRows
    private val matrix = arrayOfNulls<ByteArray>(matrixSize)
    private val matrixSeqs = LongArray(matrixSize)
    private var matrixBaseSeq: Long = 0
    private var matrixCount = 0

    private val rowParity = Array(numRows) { ByteArray(MAX_PACKET_SIZE) }
    private val colParity = Array(numCols) { ByteArray(MAX_PACKET_SIZE) }
    private val rowMaxLen = IntArray(numRows)
    private val colMaxLen = IntArray(numCols)

    private var groupNumber: Long = 0

    /** Called when an FEC packet is ready to send. */
    var onFECPacketReady: ((ByteArray, FECPacketType, Long) -> Unit)? = null

    @Synchronized
    fun addPacket(sequenceNumber: Long, payload: ByteArray) {
        // Determine which matrix this packet belongs to
        val matrixBase = (sequenceNumber / matrixSize) * matrixSize

        // A packet from a different matrix closes the current one early: with 50 slots, seq 49
        // then seq 50 flushes base 0 with whatever it holds and starts base 50.
        if (matrixCount == 0 || matrixBase != matrixBaseSeq) {
            if (matrixCount > 0) flushMatrix()
            matrixBaseSeq = matrixBase
            resetMatrix()
        }

        val index = (sequenceNumber - matrixBaseSeq).toInt()
        // Integer division truncates toward zero, so seq -3 maps to base 0 and index -3, and is
        // rejected here.
        if (index < 0 || index >= matrixSize) {
            Log.w(TAG, "Packet seq $sequenceNumber outside matrix range (base=$matrixBaseSeq)")
            return
        }

        val row = index / numCols
        // Columns are shifted by row to form diagonals: seq 123 in a 10×5 matrix has index 23, row
        // 2, column (3+2)%10 = 5.
        val col = (index % numCols + row) % numCols

        matrix[index] = payload.copyOf()
        matrixSeqs[index] = sequenceNumber
        matrixCount++

        // XOR into row parity
        xorInto(rowParity[row], payload)
        // A row's parity length is its longest payload; the XOR treats shorter payloads as
        // zero-padded, because the accumulator starts zero-filled.
        rowMaxLen[row] = maxOf(rowMaxLen[row], payload.size)

        // XOR into column parity
        xorInto(colParity[col], payload)
        colMaxLen[col] = maxOf(colMaxLen[col], payload.size)

        if (matrixCount >= matrixSize) {
            flushMatrix()
        }
    }

    @Synchronized
    fun flushForKeyframe() {
        if (matrixCount > 0) flushMatrix()
    }

    @Synchronized
    fun flushMatrix() {
        if (matrixCount == 0) return

        // Incremented before sending, so the first flushed group is 1.
        groupNumber++
        val baseSeq = matrixBaseSeq

        // Send row parity packets
        for (r in 0 until numRows) {
            // Rows with no packet or only empty payloads are skipped, so a partial matrix sends
            // fewer than numRows packets.
            if (rowMaxLen[r] > 0) {
                val parityData = rowParity[r].copyOf(rowMaxLen[r])
                val packet = buildFECPacket(
                    FECPacketType.ROW_PARITY, groupNumber, r, parityData
                )
                onFECPacketReady?.invoke(packet, FECPacketType.ROW_PARITY, baseSeq)
            }
        }

        // Send column parity packets
        for (c in 0 until numCols) {
            if (colMaxLen[c] > 0) {
                val parityData = colParity[c].copyOf(colMaxLen[c])
                val packet = buildFECPacket(
                    FECPacketType.COLUMN_PARITY, groupNumber, c, parityData
                )
                onFECPacketReady?.invoke(packet, FECPacketType.COLUMN_PARITY, baseSeq)
            }
        }

        Log.i(TAG, "FEC group $groupNumber flushed: $matrixCount data packets, " +
            "$numRows row + $numCols col parity, base=$matrixBaseSeq")

        resetMatrix()
    }

    private fun buildFECPacket(
        type: FECPacketType,
        groupNumber: Long,
        index: Int,
        parity: ByteArray
    ): ByteArray {
        // 12-byte header + parity data
        val buf = ByteBuffer.allocate(12 + parity.size).order(ByteOrder.LITTLE_ENDIAN)
        // Header: type byte, index byte, row byte (the index for row parity, 0 for column), a zero
        // byte, then base sequence and parity length as little-endian ints.
        buf.put(if (type == FECPacketType.ROW_PARITY) 0 else 1)  // packetType
        buf.put(index.toByte())
        buf.put(if (type == FECPacketType.ROW_PARITY) index.toByte() else 0)
        buf.put(0)
        // The group field carries the matrix base sequence truncated to 32 bits, matching how the
        // decoder's cleanup treats group keys.
        buf.putInt(matrixBaseSeq.toInt()) // group (base seq)
        buf.putInt(parity.size)         // dataLen
        buf.put(parity)
        return buf.array().copyOf(12 + parity.size)
    }

    private fun resetMatrix() {
        matrix.fill(null)
        matrixSeqs.fill(0)
        matrixCount = 0
        for (r in 0 until numRows) {
            rowParity[r].fill(0)
            rowMaxLen[r] = 0
        }
        for (c in 0 until numCols) {
            colParity[c].fill(0)
            colMaxLen[c] = 0
        }
    }

    private fun xorInto(target: ByteArray, source: ByteArray) {
        // Length is capped at the shorter of the two arrays.
        WellaRiaCore.nativeFecXor(target, source, minOf(target.size, source.size))
    }

    fun getCurrentMatrixCount(): Int = matrixCount

    /**
     * Fraction of slots filled, e.g. 25 of 50 gives 0.5.
     */
    fun getFillLevel(): Float = matrixCount.toFloat() / matrixSize.toFloat()
}
