package com.wellaria.sdk

/** Hex encoder for SHA-256 digest bytes. */
private val Sha256HexByteFormatter: (Byte) -> CharSequence = { "%02x".format(it) }
