package com.wellaria.sdk

data class PathInfo(
    val brain: BondSession.PathBrainState,
    val effRtt: Double,
    val capacity: Double,
)
