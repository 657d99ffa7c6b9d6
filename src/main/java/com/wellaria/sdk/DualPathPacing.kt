package com.wellaria.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Dual-path pacing manager — one [PathPacing] per network path, keyed by [PathId].
 *
 * WiFi and cellular paths are created up front; other paths are created
 * on first use via [get] or added explicitly via [addPath].
 */
class DualPathPacing(pacingParams: PathPacing.PacingParams? = null) {

    /**
     * Concurrent map, so paths can be added, removed or read from several threads.
     */
    private val pathMap = ConcurrentHashMap<PathId, PathPacing>()

    init {
        pathMap[PathId.WIFI] = if (pacingParams != null) {
            PathPacing(PathId.WIFI, pacingParams.targetBps, pacingParams.initialTokens, pacingParams.aimdCeiling, pacingParams.aimdStep)
        } else {
            PathPacing(PathId.WIFI)
        }
        pathMap[PathId.CELLULAR] = if (pacingParams != null) {
            PathPacing(PathId.CELLULAR, pacingParams.targetBps, pacingParams.initialTokens, pacingParams.aimdCeiling, pacingParams.aimdStep)
        } else {
            PathPacing(PathId.CELLULAR)
        }
    }

    /** Add a new network path to pacing, with default pacing if params are null. */
    fun addPath(pathId: PathId, params: PathPacing.PacingParams? = null): PathPacing {
        val pp = params?.let {
            PathPacing(pathId, it.targetBps, it.initialTokens, it.aimdCeiling, it.aimdStep)
        } ?: PathPacing(pathId)
        // Replaces any pacer already held for this path, so its tokens and state are dropped.
        pathMap[pathId] = pp
        return pp
    }

    fun get(pathId: PathId): PathPacing {
        // Unknown paths get a default pacer on first lookup, and it stays in the map.
        return pathMap.getOrPut(pathId) { PathPacing(pathId) }
    }

    fun getCellular(): PathPacing = pathMap[PathId.CELLULAR] ?: PathPacing(PathId.CELLULAR).also { pathMap[PathId.CELLULAR] = it }
    /**
     * An Ethernet pacer, when present, is returned in place of the WiFi one.
     */
    fun getWifi(): PathPacing = pathMap[PathId.ETHERNET] ?: pathMap[PathId.WIFI] ?: PathPacing(PathId.WIFI).also { pathMap[PathId.WIFI] = it }

    /**
     * Copies the keys, so later adds or removes do not change the returned set.
     */
    fun getActivePathIds(): Set<PathId> = pathMap.keys.toSet()

    fun removePath(pathId: PathId) {
        pathMap.remove(pathId)
    }

    /** Total available bandwidth across all paths in Mbps. */
    fun getCombinedRateMbps(): Double {
        return pathMap.values.sumOf { it.getRateMbps() }
    }

    /**
     * Select the best path for sending a packet of the given size.
     * Returns the path with the best health score that has sufficient tokens.
     * Returns null if no path can send.
     */
    fun selectPath(packetSize: Int): PathId? {
        var bestId: PathId? = null
        // Strict comparison from -1.0: on equal scores the first path in map iteration order wins,
        // and the order is unspecified.
        var bestScore = -1.0

        for ((id, pp) in pathMap) {
            if (pp.canSend(packetSize) && pp.healthScore > bestScore) {
                bestScore = pp.healthScore
                bestId = id
            }
        }

        return bestId
    }

    /** Reset all paths after reconnection. */
    fun resetWindows() {
        for (pp in pathMap.values) pp.resetWindow()
    }
}
