/*
 * True for sequence ids strictly below cutoff: with cutoff 10, 9 passes and 10 fails.
 */
package com.wellaria.sdk

internal class DrainCutoffPredicate(private val cutoff: Long) : (Long) -> Boolean {
    override fun invoke(seqId: Long): Boolean = seqId < cutoff
}
