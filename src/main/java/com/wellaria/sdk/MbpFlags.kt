/*
 * Each constant is a distinct single bit, so flags combine with OR and test with AND.
 */
package com.wellaria.sdk

object MbpFlags {
    const val RETX = 0x01
    const val PRIORITY = 0x02
    const val HAS_CUMACK = 0x04
    const val GROUP_END = 0x08
}
