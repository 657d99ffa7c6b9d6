package com.wellaria.sdk

/** Egress status as returned by `GET /api/egress`: the same record as [EgressConfigResult]. */
typealias EgressStatus = EgressConfigResult
