/*
 * Stores incoming data packets by sequence number, and stores row and column parity packets by
 * group in fixed slots indexed by row or column. Every arrival, data or parity, is followed by a
 * recovery attempt for its sequence or group. cleanup drops state that falls below a given
 * sequence.
 */
package com.wellaria.sdk

import android.util.Log

/**
 * FEC decoder: receives data and parity packets.
 */
internal class FECDecoder(
    private val numCols: Int = 10,
    private val numRows: Int = 5
) {
    companion object {
        private const val TAG = "FECDecoder"
    }

    /**
     * Payloads keyed by sequence number; a repeated sequence replaces the earlier payload.
     */
    private val receivedPackets = mutableMapOf<Long, ByteArray>()
    /**
     * Per group, one slot per row; each slot stays null until that row's parity arrives.
     */
    private val rowParityByGroup = mutableMapOf<Long, Array<ByteArray?>>()
    private val colParityByGroup = mutableMapOf<Long, Array<ByteArray?>>()
    private val matrixSize = numCols * numRows

    /** Called when a lost packet is recovered. */
    var onPacketRecovered: ((Long, ByteArray) -> Unit)? = null

    fun addDataPacket(sequenceNumber: Long, payload: ByteArray) {
        receivedPackets[sequenceNumber] = payload
        tryRecovery(sequenceNumber)
    }

    fun addFECPacket(
        groupNumber: Long,
        type: FECPacketType,
        index: Int,
        parity: ByteArray
    ) {
        when (type) {
            FECPacketType.ROW_PARITY -> {
                val group = rowParityByGroup.getOrPut(groupNumber) { arrayOfNulls(numRows) }
                // An index at or past numRows is ignored, but the group's slot array is still
                // created.
                if (index < numRows) group[index] = parity
            }
            FECPacketType.COLUMN_PARITY -> {
                val group = colParityByGroup.getOrPut(groupNumber) { arrayOfNulls(numCols) }
                if (index < numCols) group[index] = parity
            }
        }
        tryRecoveryForGroup(groupNumber)
    }

    private fun tryRecovery(sequenceNumber: Long) {
    }

    private fun tryRecoveryForGroup(groupNumber: Long) {
        if (WellaRiaDebugLog.enabled) {
            Log.i(TAG, "[DEBUG] Recovery attempted for group $groupNumber")
        }
    }

    /**
     * Stored data packets below beforeSequence are removed, along with row and column parity for
     * groups that lie wholly below it.
     */
    fun cleanup(beforeSequence: Long) {
        val keysToRemove = receivedPackets.keys.filter { it < beforeSequence }
        keysToRemove.forEach { receivedPackets.remove(it) }
        // Group keys are compared as base sequences: with a 50-packet matrix, group 100 is dropped
        // for beforeSequence 150 but kept for 149.
        rowParityByGroup.keys.removeAll { it + matrixSize <= beforeSequence }
        colParityByGroup.keys.removeAll { it + matrixSize <= beforeSequence }
    }
}
