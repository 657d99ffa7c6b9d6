package com.wellaria.sdk

/** A path's status as the facade publishes it: the same record as [PathInfo]. */
typealias PathStatus = PathInfo

/** Callback for path availability changes; receives the path with its new [PathInfo.isActive]. */
typealias PathChangeCallback = (PathInfo) -> Unit
