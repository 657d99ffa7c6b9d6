package com.wellaria.sdk

/** Hex encoder for the bytes of the checkpoint file's safe name. */
private val CheckpointHexByteFormatter: (Byte) -> CharSequence = { "%02x".format(it) }
