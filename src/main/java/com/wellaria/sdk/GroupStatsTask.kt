/*
 * Timer task that runs dropout checks on the group brain, then publishes and forwards fresh group
 * stats when available.
 */
package com.wellaria.sdk

import java.util.TimerTask

class GroupStatsTask(private val wellaRia: WellaRia) : TimerTask() {
    override fun run() {
            wellaRia.groupBrain?.checkForDropouts()
            wellaRia.groupBrain?.getGroupStats()?.let {
                wellaRia._groupStats.value = it
                wellaRia.onGroupStatsUpdate?.invoke(it)
            }
    }
}
