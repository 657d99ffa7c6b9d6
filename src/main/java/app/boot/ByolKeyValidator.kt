package app.boot

import app.logging.FileLogger
import com.evdavio.EvdaVioApp

// Re-validates the stored BYOL key, then refreshes the tier and the license state.
internal class ByolKeyValidator(private val app: EvdaVioApp) {
    suspend fun validate() {
        val result = app.licenseManager.validateStoredKey()
        // Runs after validation, so the tier logged below is read after this result.
        app.subscriptionManager.refreshTier()
        FileLogger.debug("EvdaVioApp", "BYOL validation result: $result, tier: ${app.subscriptionManager.currentTier.value}")
        app.refreshLicenseState()
    }
}
