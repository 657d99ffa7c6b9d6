package com.wellaria.sdk

// Egress configuration result with push counters.
data class EgressConfigResult(
    val active: Boolean,
    val type: MediaEgressType,
    val url: String,
    val bytesPushed: Long = 0,
    val packetsPushed: Long = 0,
    val errors: Long = 0,
)
