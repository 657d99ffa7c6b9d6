package com.wellaria.sdk

// Lower-case hex string, two digits per byte.
internal val ByteArray.hex: String
    get() = joinToString("") { "%02x".format(it) }
