/*
 * Passes each booster health report to the group brain; when no group brain exists, the report is
 * discarded.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class BoosterHealthReportHandler(private val wellaRia: WellaRia) : Lambda<Unit>(1), (BoosterHealthReport) -> Unit {
    override fun invoke(report: BoosterHealthReport) {
        wellaRia.groupBrain?.handleHealthReport(report)
    }
}
