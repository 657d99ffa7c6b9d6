/*
 * Formats one byte as two uppercase hex digits, so -1 gives FF.
 */
package com.wellaria.sdk

internal class HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence =
        "%02X".format(b)
}
