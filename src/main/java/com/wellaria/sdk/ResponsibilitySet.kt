package com.wellaria.sdk

/**
 * Represents which sequences this agent is responsible for uploading.
 *
 * A sequence is uploaded when seq % modulus falls within [rangeStart, rangeEnd].
 *
 * @property modulus Divisor applied to the sequence number
 * @property rangeStart Inclusive start of this agent's slot range
 * @property rangeEnd Inclusive end of this agent's slot range
 * @property iframeDuplicate Whether I-frames should always be uploaded
 * @property effectiveSeq Sequence number when this responsibility takes effect
 */
data class ResponsibilitySet(
    val modulus: Int,
    val rangeStart: Int,
    val rangeEnd: Int,
    val iframeDuplicate: Boolean,
    val effectiveSeq: Long
) {
    /** Returns true if this agent should upload the given sequence number. */
    fun shouldUpload(sequenceNumber: Long): Boolean {
        // A zero modulus would throw on the remainder, so nothing is uploaded instead.
        if (modulus <= 0) return false
        // With modulus 4 and range 1..2, seq 10 gives slot 2 and uploads, but seq 12 gives slot 0
        // and does not.
        val slot = (sequenceNumber % modulus).toInt()
        return slot in rangeStart..rangeEnd
    }
}
