package com.evdavio.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import app.logging.FileLogger
import app.logging.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.Instant

/**
 * Manages Pro subscription state and entitlement checks.
 *
 * The Pro tier is granted by:
 *
 *   1. Play Store subscription — the receipt is verified by the backoffice,
 *      which may also return a managed bonding credential that is cached
 *      encrypted on the device.
 *   2. API key / device registration — `isLicenseValid` from [LicenseManager].
 *
 * Without a managed credential, bonding falls back to the user-typed server
 * config in [SettingsRepository].
 */
class SubscriptionManager(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val playBillingManager: PlayBillingManager,
    val licenseManager: LicenseManager
) : PlayBillingManager.PurchaseObserver {

    // Client for the backoffice.
    private val backofficeClient = BackofficeClient(context)

    // Serializes verify calls.
    private val verifyMutex = Mutex()

    // Coroutine scope for backoffice verification
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _currentTier = MutableStateFlow(SubscriptionTier.FREE)
    val currentTier: StateFlow<SubscriptionTier> = _currentTier.asStateFlow()

    /** Managed bonding credential. `null` if none is cached. */
    private val _managedBonding = MutableStateFlow<ManagedBondingCredential?>(null)
    val managedBonding: StateFlow<ManagedBondingCredential?> = _managedBonding.asStateFlow()

    /** Last user-facing message from a verification or key rotation (null = none / success). */
    private val _iapVerifyMessage = MutableStateFlow<String?>(null)
    val iapVerifyMessage: StateFlow<String?> = _iapVerifyMessage.asStateFlow()

    /**
     * Initialize the subscription manager.
     * Sets up the observer, connects to Play Billing and loads the cached
     * managed-bonding credential.
     */
    fun initialize() {
        // The observer is registered before connecting, so purchases reported while Play Billing
        // initializes already reach onPurchaseAvailable.
        playBillingManager.purchaseObserver = this
        playBillingManager.initialize()

        // Initialize license manager from cached state
        licenseManager.initializeFromCache()

        // Load the cached managed bonding credential (encrypted, may be empty)
        loadCachedManagedBonding()

        // Refresh tier from current caches
        refreshTier()
    }

    /** True if any Pro path is currently active (Play Store sub or valid API key). */
    val isProUser: Boolean
        get() = _currentTier.value != SubscriptionTier.FREE

    /** True if we have a managed-bonding credential to vend. */
    val isUsingManagedBonding: Boolean
        get() = !_managedBonding.value?.apiKey.isNullOrBlank()

    // Entitlements

    /** Whether the user may use the mCrBox. */
    fun canUseMcrBox(): Boolean = isProUser

    /** Whether the user may pair Wellaria receivers at all. */
    fun canUseWellaRia(): Boolean = isProUser

    /**
     * The bonding server host the source encoder should send to.
     * Managed wins; user-typed Settings host is the fallback.
     */
    fun activeBondingHost(): String =
        _managedBonding.value?.serverHost?.takeIf { it.isNotBlank() }
            ?: settingsRepository.wellariaServerHost

    /**
     * The bonding api_key the source encoder should send.
     * Managed wins; user-typed Settings key is the fallback.
     */
    fun activeBondingKey(): String =
        _managedBonding.value?.apiKey?.takeIf { it.isNotBlank() }
            ?: settingsRepository.wellariaApiKey

    /**
     * The bonding server port the source encoder should send to.
     * Managed wins; fallback is the Settings port (default 28080).
     */
    fun activeBondingPort(): Int =
        _managedBonding.value?.serverPort?.takeIf { it > 0 }
            ?: settingsRepository.prefs.getInt("wellaria_api_port", 28080)

    // Subscription control

    /**
     * Launch the Play Billing subscription purchase flow.
     *
     * @param activity Activity context for billing flow
     * @param productId "evdavio_pro_monthly" or "evdavio_pro_yearly"
     * @return true if flow launched, false on error
     */
    fun launchSubscriptionFlow(
        activity: Activity,
        productId: String = "evdavio_pro_monthly"
    ): Boolean {
        return playBillingManager.launchPurchaseFlow(activity, productId)
    }

    /**
     * Called by Play Billing when a purchase is available. The receipt is
     * forwarded to the backoffice for verification; `isNewPurchase` is ignored.
     */
    override fun onPurchaseAvailable(productId: String, purchaseToken: String, isNewPurchase: Boolean) {
        // The scope uses a SupervisorJob, so one failed verification does not cancel the scope or
        // later launches.
        coroutineScope.launch {
            verifyWithBackoffice(productId, purchaseToken)
        }
    }

    /**
     * Re-query existing purchases from Play Billing and refresh the tier.
     */
    fun refreshPurchases() {
        playBillingManager.queryExistingPurchases()
        // This reads whatever hasActiveSubscription holds right now, which may still be the value
        // from before the query.
        refreshTier()
    }

    private fun computeTier(): SubscriptionTier {
        return when {
            // The Play Store is checked first, so when both paths are active the tier reports
            // PRO_PLAY_STORE.
            playBillingManager.hasActiveSubscription.value -> {
                SubscriptionTier.PRO_PLAY_STORE
            }
            licenseManager.isLicenseValid -> {
                SubscriptionTier.PRO_API_KEY
            }
            else -> {
                SubscriptionTier.FREE
            }
        }
    }

    /**
     * Update [currentTier] from the current Play Store cache + LicenseManager state.
     */
    fun refreshTier() {
        val newTier = computeTier()

        if (newTier != _currentTier.value) {
            FileLogger.info(TAG, "Subscription tier changed: ${_currentTier.value} -> $newTier")
        }
        // StateFlow ignores a value equal to the current one, so an unchanged tier does not
        // re-notify collectors.
        _currentTier.value = newTier
    }

    /**
     * Ask the backoffice for a new managed bonding key.
     * Surfaces user-facing messages via [iapVerifyMessage].
     */
    suspend fun rotateManagedBondingKey() {
        when (val result = backofficeClient.rotateBondingCredentials(null)) {
            is BackofficeClient.Result.Verified -> {
                result.bonding?.let { applyManagedBonding(it) }
                _iapVerifyMessage.value = null
            }
            is BackofficeClient.Result.NotPro -> {
                _iapVerifyMessage.value = "Subscription is not active"
                clearManagedBonding()
            }
            is BackofficeClient.Result.Transport -> {
                FileLogger.warn(TAG, "Backoffice rotate transport error: ${result.cause.message}")
                _iapVerifyMessage.value = "Could not reach Acme Streaming; try again later"
            }
            else -> {
                _iapVerifyMessage.value = "Could not rotate bonding key — try again later"
            }
        }
    }

    /**
     * Verify the purchase token against the backoffice.
     * Surfaces user-facing messages via [iapVerifyMessage].
     */
    suspend fun verifyWithBackoffice(productId: String, purchaseToken: String) {
        // Verifications run one at a time, so two purchase callbacks cannot interleave writes to
        // the cached credential, message and last-verify time.
        verifyMutex.withLock {
            val result = backofficeClient.verifyIap(productId, purchaseToken)
            handleVerifyOutcome(result)
        }
    }

    /**
     * Foreground re-verify.
     *
     * Policy:
     *   - Skip if a successful verify landed within
     *     [FOREGROUND_REVERIFY_MIN_INTERVAL_MS] ([KEY_LAST_VERIFY_AT]).
     *   - Skip while a query is in flight.
     *   - Skip if the previous attempt was within the same interval.
     *   - Otherwise re-query existing purchases from Play Billing.
     */
    fun foregroundReverifyIfNeeded() {
        val now = System.currentTimeMillis()
        // A stored value of 0 means no success has been recorded. When secure prefs fell back to
        // the in-memory store, this value does not survive a restart.
        val lastSuccess = securePrefs.getLong(KEY_LAST_VERIFY_AT, 0L)
        // Example: a success at t and a check at t+30_000 returns early, while a check at t+60_000
        // goes on.
        if (lastSuccess > 0L && now - lastSuccess < FOREGROUND_REVERIFY_MIN_INTERVAL_MS) return
        if (reverifyInFlight) return
        val lastAttempt = lastForegroundAttemptAt
        if (lastAttempt > 0L && now - lastAttempt < FOREGROUND_REVERIFY_MIN_INTERVAL_MS) return
        // This is recorded before the query runs, so an attempt that throws still holds off the
        // next one for the full interval.
        lastForegroundAttemptAt = now
        reverifyInFlight = true
        try {
            playBillingManager.queryExistingPurchases()
        } finally {
            reverifyInFlight = false
        }
    }

    @Volatile private var lastForegroundAttemptAt: Long = 0L
    @Volatile private var reverifyInFlight: Boolean = false

    private fun handleVerifyOutcome(result: BackofficeClient.Result) {
        when (result) {
            is BackofficeClient.Result.Verified -> {
                _iapVerifyMessage.value = null
                // Persist the wall-clock timestamp so foregroundReverifyIfNeeded
                // can skip re-verifies inside the throttle window.
                securePrefs.edit().putLong(KEY_LAST_VERIFY_AT, System.currentTimeMillis()).apply()
                result.bonding?.let { applyManagedBonding(it) }
            }
            is BackofficeClient.Result.NotPro -> {
                FileLogger.warn(TAG, "Backoffice: not_pro reason=${result.reason}")
                _iapVerifyMessage.value = "Subscription is not active"
                clearManagedBonding()
            }
            is BackofficeClient.Result.ReceiptBoundToOtherCustomer -> {
                FileLogger.warn(TAG, "Backoffice: receipt_already_bound_to_other_customer")
                _iapVerifyMessage.value = "Receipt is already linked to another Acme Streaming account"
            }
            is BackofficeClient.Result.InvalidReceipt -> {
                FileLogger.warn(TAG, "Backoffice: invalid_receipt ${result.message}")
                _iapVerifyMessage.value = "Receipt verification failed; please contact support"
            }
            is BackofficeClient.Result.Server -> {
                // Server and Transport errors keep the current message and the cached credential,
                // so a device that is offline keeps bonding.
                FileLogger.warn(TAG, "Backoffice: server status=${result.status} msg=${result.message}")
                // Don't change the cached state on server errors.
            }
            is BackofficeClient.Result.Transport -> {
                FileLogger.warn(TAG, "Backoffice: transport ${result.cause.message}")
            }
        }
        // The tier is recomputed after every outcome. It comes only from the Play cache and
        // LicenseManager, so no backoffice result sets it directly.
        refreshTier()
    }

    private fun applyManagedBonding(bonding: BackofficeClient.Bonding) {
        // Tolerate a partial payload by merging with whatever we already have cached.
        val prevApiKey = bonding.apiKey.takeIf { !it.isNullOrBlank() }
            ?: securePrefs.getString(KEY_BONDING_API_KEY, null)
            ?: ""
        // A missing or unparseable expiry gives null. The expiry already stored is then left in
        // prefs, but the published credential has no expiry.
        val prevExpires = bonding.expiresAt?.let { tryParseIso8601Seconds(it) }
        // If neither the payload nor the cache has a key and the payload has no host, nothing is
        // stored or published.
        if (prevApiKey.isBlank() && bonding.serverHost.isBlank()) return

        securePrefs.edit().apply {
            if (!prevApiKey.isBlank()) {
                putString(KEY_BONDING_API_KEY, prevApiKey)
            }
            if (bonding.serverHost.isNotBlank()) {
                putString(KEY_BONDING_HOST, bonding.serverHost)
            }
            if (bonding.serverPort > 0) {
                putInt(KEY_BONDING_PORT, bonding.serverPort)
            }
            if (prevExpires != null) {
                putLong(KEY_BONDING_EXPIRES, prevExpires)
            }
            apply()
        }
        // apply() updates the in-memory map at once, so the host and port read back here include
        // the values just written. The published credential may lack a host or port, unlike one
        // loaded from cache.
        _managedBonding.value = ManagedBondingCredential(
            apiKey = prevApiKey,
            serverHost = bonding.serverHost.takeIf { it.isNotBlank() }
                ?: securePrefs.getString(KEY_BONDING_HOST, "") ?: "",
            serverPort = bonding.serverPort.takeIf { it > 0 }
                ?: securePrefs.getInt(KEY_BONDING_PORT, 0),
            expiresAt = prevExpires
        )
    }

    private fun clearManagedBonding() {
        // KEY_LAST_VERIFY_AT is kept, so the foreground throttle still applies after a NotPro
        // result.
        securePrefs.edit()
            .remove(KEY_BONDING_API_KEY)
            .remove(KEY_BONDING_HOST)
            .remove(KEY_BONDING_PORT)
            .remove(KEY_BONDING_EXPIRES)
            .apply()
        _managedBonding.value = null
    }

    private fun loadCachedManagedBonding() {
        val apiKey = securePrefs.getString(KEY_BONDING_API_KEY, null)
            ?.takeIf { it.isNotBlank() }
        val host = securePrefs.getString(KEY_BONDING_HOST, null)
            ?.takeIf { it.isNotBlank() }
        val port = securePrefs.getInt(KEY_BONDING_PORT, 0)
        // A cached credential is restored only when the key, host and port are all present. An
        // expiry of 0 is loaded as null.
        if (apiKey != null && host != null && port > 0) {
            val expires = securePrefs.getLong(KEY_BONDING_EXPIRES, 0L).takeIf { it > 0L }
            _managedBonding.value = ManagedBondingCredential(apiKey, host, port, expires)
        }
    }

    /**
     * This returns epoch seconds, not milliseconds. Input that Instant.parse rejects gives null
     * instead of throwing.
     */
    private fun tryParseIso8601Seconds(iso: String): Long? =
        try { Instant.parse(iso).epochSecond } catch (_: Exception) { null }

    // Subscription info

    /** Get formatted monthly subscription price from Play Store. */
    fun getFormattedPrice(): String {
        return getFormattedMonthlyPrice()
    }

    /** Get formatted monthly subscription price from Play Store. */
    fun getFormattedMonthlyPrice(): String {
        // The literal is shown when Play has no price for the product.
        return playBillingManager.getFormattedPrice("evdavio_pro_monthly")
            ?: "$24.99/mo"
    }

    /** Get formatted yearly subscription price from Play Store. */
    fun getFormattedYearlyPrice(): String {
        return playBillingManager.getFormattedPrice("evdavio_pro_yearly")
            ?: "$249.99/yr"
    }

    /** Check if the monthly or yearly subscription has a free trial offer. */
    fun hasFreeTrial(): Boolean {
        // True if either product offers a trial.
        return playBillingManager.hasFreeTrial("evdavio_pro_monthly") ||
               playBillingManager.hasFreeTrial("evdavio_pro_yearly")
    }

    /** Get the free trial period, falling back to "14 days". */
    fun getFreeTrialPeriod(): String {
        // The monthly trial period is checked first, then the yearly one, then the fixed text.
        return playBillingManager.getFreeTrialPeriod("evdavio_pro_monthly")
            ?: playBillingManager.getFreeTrialPeriod("evdavio_pro_yearly")
            ?: "14 days"
    }

    // Secure storage.
    //
    // Managed bonding credentials are persisted in an EncryptedSharedPreferences
    // file. If encrypted prefs cannot be created, an in-memory store is used
    // for the current process.

    private val securePrefs: SharedPreferences by lazy { openSecurePrefs(context) }

    companion object {
        private const val TAG = "SubscriptionManager"
        private const val PREFS_FILE = "evdavio_iap_managed"
        private const val PREFS_FILE_FALLBACK = "evdavio_iap_managed_fallback"
        private const val KEY_BONDING_API_KEY = "managed_bonding_api_key"
        private const val KEY_BONDING_HOST = "managed_bonding_host"
        private const val KEY_BONDING_PORT = "managed_bonding_port"
        private const val KEY_BONDING_EXPIRES = "managed_bonding_expires"
        private const val KEY_LAST_VERIFY_AT = "iap_last_verify_at"
        // Throttle for foregroundReverifyIfNeeded.
        private const val FOREGROUND_REVERIFY_MIN_INTERVAL_MS = 60_000L
    }
}
