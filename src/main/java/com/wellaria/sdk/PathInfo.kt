package com.wellaria.sdk

/**
 * Informations sur un chemin reseau
 */
data class PathInfo(
    val type: PathId,
    val isActive: Boolean,
    val rttMs: Int,
    val jitterMs: Int = 0,
    val lossPercent: Int = 0,
    val bytesSent: Long,
    val bytesReceived: Long
)
