/*
 * Chooses which sequence numbers to upload from an active ResponsibilitySet, while
 * updateResponsibility can stage a replacement that shouldUpload promotes once its effectiveSeq is
 * reached. Each decision is counted; reset clears sets and counters.
 */
package com.wellaria.sdk

/**
 * Thread-safe filter that decides which sequence numbers to upload.
 */
class ResponsibilityFilter {
    /**
     * Null until a set is applied; while null every packet is filtered.
     */
    @Volatile private var currentSet: ResponsibilitySet? = null
    @Volatile private var pendingSet: ResponsibilitySet? = null

    @Volatile var packetsReceived = 0L
        private set
    @Volatile var packetsUploaded = 0L
        private set
    @Volatile var packetsFiltered = 0L
        private set

    @Synchronized
    fun reset() {
        currentSet = null
        pendingSet = null
        packetsReceived = 0L
        packetsUploaded = 0L
        packetsFiltered = 0L
    }

    @Synchronized
    fun shouldUpload(sequenceNumber: Long, isKeyframe: Boolean): Boolean {
        packetsReceived++

        // Promote the pending set to current once its effective sequence is reached
        val pending = pendingSet
        // Example: a pending set with effectiveSeq 500 stays staged for seq 499 and becomes
        // current at seq 500 or any later number.
        if (pending != null && sequenceNumber >= pending.effectiveSeq) {
            currentSet = pending
            pendingSet = null
        }

        val active = currentSet
        if (active == null) {
            packetsFiltered++
            return false
        }

        // Keyframes bypass the modulus check when the active set allows duplicating them.
        if (isKeyframe && active.iframeDuplicate) {
            packetsUploaded++
            return true
        }

        return if (active.shouldUpload(sequenceNumber)) {
            packetsUploaded++
            true
        } else {
            packetsFiltered++
            false
        }
    }

    @Synchronized
    fun updateResponsibility(set: ResponsibilitySet) {
        if (set.effectiveSeq > 0) {
            pendingSet = set
        } else {
            // Apply immediately
            currentSet = set
            pendingSet = null
        }
    }
}
