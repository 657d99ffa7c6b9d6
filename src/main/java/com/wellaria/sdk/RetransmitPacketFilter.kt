/*
 * Selects map entries whose Long value is strictly below the constructor's cutoff.
 */
package com.wellaria.sdk

private class RetransmitPacketFilter(private val cutoff: Long) : Function1<Map.Entry<Long, Long>, Boolean> {
    override fun invoke(it: Map.Entry<Long, Long>): Boolean {
        return (it.value < cutoff)
    }
}
