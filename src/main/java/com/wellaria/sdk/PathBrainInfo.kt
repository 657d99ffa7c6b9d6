/*
 * Groups a path's brain state with its effective RTT and capacity.
 */
package com.wellaria.sdk

data class PathBrainInfo(
    val brain: BondSession.PathBrainState,
    val effRtt: Double,
    val capacity: Double,
)
