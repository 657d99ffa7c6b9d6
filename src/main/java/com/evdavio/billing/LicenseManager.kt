/*
 * Decides whether the app runs on the Free or Pro tier from an API key and publishes the result as
 * a StateFlow of LicenseState. The key is kept in encrypted preferences, migrated once from the
 * settings repository, while the last validation time, license id and feature JSON are cached in
 * the repository's prefs. On startup initializeFromCache rebuilds a state from that cache with no
 * network call. validateKey then POSTs to the server and passes the HTTP status to a handler that
 * updates the state, key and cache. Network and server errors reuse cached features for up to
 * seven days.
 */
package com.evdavio.billing

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import app.logging.FileLogger
import app.logging.SettingsRepository
import json.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * BYOL License Manager — validates Pro API keys against the license REST API.
 *
 * This manager validates keys against the REST API, caches the result locally
 * for a grace period, and applies feature flags.
 *
 * Offline: the cached result is used for up to 7 days (grace period).
 * After the grace period expires: fall back to Free tier.
 *
 * API key is stored in EncryptedSharedPreferences (AES256-GCM via Android Keystore).
 * Non-sensitive cache data remains in default SharedPreferences.
 */
class LicenseManager(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
) {

    companion object {
        private const val TAG = "LicenseManager"
        /**
         * Used as the host unless the LICENSE_URL_OVERRIDE system property holds a non-blank
         * value; VALIDATE_ENDPOINT is appended to whichever is chosen.
         */
        private const val API_BASE = "https://api.license.example"
        private const val VALIDATE_ENDPOINT = "/v1/license/validate-key"
        /**
         * PLATFORM and SOURCE are sent as fixed fields in every validation request body, next to
         * machineId.
         */
        private const val PLATFORM = "android"
        private const val SOURCE = "byol"

        /** Grace period: 7 days offline before reverting to Free */
        private const val GRACE_PERIOD_MS = 7L * 24 * 60 * 60 * 1000

        /** EncryptedSharedPreferences key for the Pro API key */
        private const val KEY_SECURE_API_KEY = "pro_api_key"
    }

    // ── Secure storage (EncryptedSharedPreferences) ───────────────────

    /**
     * API key storage via EncryptedSharedPreferences.
     * Uses AES256-GCM via Android Keystore.
     */
    private val securePrefs: SharedPreferences by lazy {
        try {
            // Gets the Keystore-backed master key alias, creating it on first use; a failure here
            // or in create below lands in the catch.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "evdavio_secure_prefs",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Any exception while building encrypted storage switches to a separate private prefs
            // file. A key written to one file is not visible through the other, so a switch
            // between them loses the stored key.
            FileLogger.error(TAG, "Failed to create EncryptedSharedPreferences, falling back to plain: ${e.message}")
            // Fallback to plain SharedPreferences if encrypted storage is unavailable
            context.getSharedPreferences("evdavio_secure_prefs_fallback", Context.MODE_PRIVATE)
        }
    }

    // ── HTTP client ───────────────────────────────────────────────────────

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .proxy(java.net.Proxy.NO_PROXY)
        .build()

    // ── State ─────────────────────────────────────────────────────────────

    private val _licenseState = MutableStateFlow<LicenseState>(LicenseState.Unknown)
    /**
     * Read-only view for observers; every state change in this class goes through _licenseState.
     */
    val licenseState: StateFlow<LicenseState> = _licenseState.asStateFlow()

    /**
     * Device ID — uses ANDROID_ID, or "unknown" if it is not available.
     */
    private val machineId: String by lazy {
        // Resolved once per instance on first access and sent as machineId in the request body; a
        // null ANDROID_ID becomes the literal "unknown".
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    // ── Sealed classes ────────────────────────────────────────────────────

    sealed class LicenseState {
        /**
         * Initial value, and also set when a key is stored but no successful validation time or
         * features are cached.
         */
        object Unknown : LicenseState()
        object Free : LicenseState()
        /**
         * Set by handleSuccess after a valid response, and by initializeFromCache when the cache
         * is younger than the grace period.
         */
        data class Pro(val licenseId: String, val features: Map<String, Boolean>) : LicenseState()
        data class Invalid(val message: String) : LicenseState()
        /**
         * Only applyGracePeriodFallback produces this, after a network or server error;
         * daysRemaining is at least 1.
         */
        data class GracePeriod(val features: Map<String, Boolean>, val daysRemaining: Int) : LicenseState()
    }

    /**
     * Returned by validateKey; NetworkError covers both thrown exceptions and unexpected HTTP
     * status codes, and DeviceBound comes only from a 403.
     */
    sealed class ValidationResult {
        data class Success(val licenseId: String, val features: Map<String, Boolean>) : ValidationResult()
        data class DeviceBound(val message: String) : ValidationResult()
        data class Failed(val message: String) : ValidationResult()
        data class NetworkError(val message: String) : ValidationResult()
    }

    // ── Feature checking ──────────────────────────────────────────────────

    fun hasFeature(key: String): Boolean {
        // Only Pro and GracePeriod can grant a feature; a key missing from the map, or any other
        // state, gives false.
        return when (val state = _licenseState.value) {
            is LicenseState.Pro -> state.features[key] ?: false
            is LicenseState.GracePeriod -> state.features[key] ?: false
            else -> false
        }
    }

    val isLicenseValid: Boolean
        get() {
            val state = _licenseState.value
            // GracePeriod counts as valid even when its feature map is empty, so this can be true
            // while hasFeature returns false for everything.
            return state is LicenseState.Pro || state is LicenseState.GracePeriod
        }

    // ── API Key management ────────────────────────────────────────────────

    /** Retrieve the stored API key (decrypted). */
    private fun getStoredApiKey(): String {
        // Migrate from legacy plain-text prefs to encrypted storage
        val plainKey = settingsRepository.getProApiKey()
        // Each call moves a legacy plain-text key into secure storage and clears it from the
        // repository, so hasStoredKey and getMaskedKey can write too.
        if (plainKey.isNotBlank()) {
            // Normalize the key before storing it
            val cleaned = settingsRepository.normalizeApiKey(plainKey)
            securePrefs.edit().putString(KEY_SECURE_API_KEY, cleaned).apply()
            settingsRepository.clearProApiKey()
            FileLogger.info(TAG, "Migrated API key from plain prefs to encrypted storage")
        }

        // SharedPreferences.apply() updates the in-memory map at once, so this read already sees a
        // key migrated just above.
        val key = securePrefs.getString(KEY_SECURE_API_KEY, "") ?: ""
        val normalized = settingsRepository.normalizeApiKey(key)
        // Rewrites the stored value only when normalizing changes it, so a key stored before
        // normalization applied is corrected on the next read.
        if (normalized != key) {
            securePrefs.edit().putString(KEY_SECURE_API_KEY, normalized).apply()
        }
        return normalized
    }

    /** Store the API key encrypted (normalized). */
    private fun setStoredApiKey(key: String) {
        // Only handleSuccess calls this, so a key is persisted only after the server reports it
        // valid.
        securePrefs.edit().putString(KEY_SECURE_API_KEY, settingsRepository.normalizeApiKey(key)).apply()
        // Also clear any legacy plain-text key
        if (settingsRepository.getProApiKey().isNotBlank()) {
            settingsRepository.clearProApiKey()
        }
    }

    /** Remove the stored API key. */
    private fun clearStoredApiKey() {
        // Removes the key from both secure storage and the legacy repository field, so the
        // migration in getStoredApiKey cannot bring it back.
        securePrefs.edit().remove(KEY_SECURE_API_KEY).apply()
        settingsRepository.clearProApiKey() // Also clear legacy
    }

    /** Check if an API key is stored locally. */
    fun hasStoredKey(): Boolean = getStoredApiKey().isNotBlank()

    /** Mask the key for display — shows first 16 chars only. */
    fun getMaskedKey(): String {
        val key = getStoredApiKey()
        // A 20-character key shows its first 16 characters plus "..."; a key of 16 characters or
        // fewer, or a blank one, is returned whole.
        return if (key.length > 16) "${key.take(16)}..." else key
    }

    /**
     * Get a human-readable status string for the UI.
     */
    fun getStatusMessage(): String = when (val state = _licenseState.value) {
        is LicenseState.Unknown -> "Checking license..."
        is LicenseState.Free -> "Free Plan"
        is LicenseState.Pro -> "Pro License Active"
        is LicenseState.GracePeriod -> "Pro (offline — ${state.daysRemaining} days remaining)"
        is LicenseState.Invalid -> state.message
    }

    // ── Initialization ────────────────────────────────────────────────────

    /**
     * Initialize from cached state. Call on startup.
     */
    fun initializeFromCache() {
        // Reads only local data; a stored key with a fresh cache gives Pro without calling the
        // server, so validateStoredKey is needed to confirm it.
        val key = getStoredApiKey()
        if (key.isBlank()) {
            _licenseState.value = LicenseState.Free
            FileLogger.debug(TAG, "No BYOL API key stored — Free tier")
            return
        }

        // These three values are written by handleSuccess; a 0 time or a blank features string is
        // what the invalid-response branch and a cache clear leave behind.
        val lastValidated = settingsRepository.prefs.getLong("last_license_validation", 0L)
        val cachedFeatures = settingsRepository.prefs.getString("cached_features", "") ?: ""
        val cachedLicenseId = settingsRepository.prefs.getString("cached_license_id", "") ?: ""

        if (lastValidated == 0L || cachedFeatures.isBlank()) {
            _licenseState.value = LicenseState.Unknown
            FileLogger.debug(TAG, "BYOL key stored but never validated")
            return
        }

        // A clock set before lastValidated gives a negative elapsed, which the check below also
        // treats as inside the grace period.
        val elapsed = System.currentTimeMillis() - lastValidated
        val features = parseFeaturesJson(cachedFeatures)

        // GRACE_PERIOD_MS is 604,800,000 ms; a validation 3 days old restores Pro, and one 8 days
        // old falls back to Free. This path never yields GracePeriod.
        if (elapsed < GRACE_PERIOD_MS) {
            // Within grace period — use cached result
            _licenseState.value = LicenseState.Pro(cachedLicenseId, features)
            FileLogger.info(TAG, "Restored Pro license from cache (validated ${elapsed / 1000 / 60}min ago)")
        } else {
            _licenseState.value = LicenseState.Free
            FileLogger.warn(TAG, "Grace period expired — falling back to Free tier")
        }
    }

    // ── Network operations ────────────────────────────────────────────────

    /**
     * Validate an API key against the server.
     *
     * @param apiKey The API key to validate
     * @return ValidationResult indicating success, device-bound, or failure
     */
    suspend fun validateKey(apiKey: String): ValidationResult = withContext(Dispatchers.IO) {
        // Blank input after normalization sets Free without any request and leaves the stored key
        // and cache untouched.
        val normalizedKey = settingsRepository.normalizeApiKey(apiKey)
        if (normalizedKey.isBlank()) {
            _licenseState.value = LicenseState.Free
            return@withContext ValidationResult.Failed("No API key entered")
        }

        try {
            val body = JsonObject().apply {
                addProperty("machineId", machineId)
                addProperty("platform", PLATFORM)
                addProperty("source", SOURCE)
            }.toString()

            // The key travels only in the bearer header; the JSON body carries just the device id,
            // platform and source.
            val request = Request.Builder()
                .url("${System.getProperty("LICENSE_URL_OVERRIDE")?.takeIf { it.isNotBlank() } ?: API_BASE}$VALIDATE_ENDPOINT")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $normalizedKey")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            FileLogger.debug(TAG, "Validating BYOL key (length=${normalizedKey.length})")

            // Blocking execute is allowed here because the whole block runs on Dispatchers.IO.
            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            // 200 is parsed further and may still say invalid; 401 clears the key, 403 keeps it,
            // and every other code goes to the grace-period fallback.
            when (response.code) {
                200 -> handleSuccess(normalizedKey, responseBody)
                401 -> handleUnauthorized()
                403 -> handleForbidden(responseBody)
                else -> handleServerError(response.code, responseBody)
            }
        } catch (e: Exception) {
            // Timeouts of 15 seconds, unreachable hosts and other exceptions thrown here all
            // become NetworkError through the grace-period fallback.
            FileLogger.error(TAG, "Network error during validation: ${e.message}")
            handleNetworkError(e)
        }
    }

    /**
     * Re-validate the currently stored API key.
     */
    suspend fun validateStoredKey(): ValidationResult {
        // Goes through getStoredApiKey, so a legacy key is migrated before being sent.
        val key = getStoredApiKey()
        if (key.isBlank()) {
            _licenseState.value = LicenseState.Free
            return ValidationResult.Failed("No API key stored")
        }
        return validateKey(key)
    }

    /** Remove the stored API key and revert to Free. */
    fun deactivate() {
        // Clears the key, the cached validation data and the state together, so the next
        // initializeFromCache also sees Free.
        clearStoredApiKey()
        settingsRepository.clearLicenseCache()
        _licenseState.value = LicenseState.Free
        FileLogger.info(TAG, "License deactivated")
    }

    // ── Response handlers ─────────────────────────────────────────────────

    private fun handleSuccess(apiKey: String, body: String): ValidationResult {
        // A body that cannot be parsed returns Failed without touching the state, the stored key
        // or the cache.
        return try {
            val json = JsonObject(body)
            val valid = json.optBoolean("valid", false)
            val message = json.optString("message", "")
            val licenseId = json.optString("licenseId", "")

            if (valid) {
                // Parse effectiveFeatures
                val featuresJson = json.optJsonObject("effectiveFeatures")
                val features = mutableMapOf<String, Boolean>()
                // A missing effectiveFeatures object gives an empty map, and "{}" is cached below,
                // so a valid license with no features still becomes Pro.
                featuresJson?.keys()?.forEach { key ->
                    features[key] = featuresJson.optBoolean(key, false)
                }

                // Store API key encrypted
                setStoredApiKey(apiKey)

                // Cache result + features
                settingsRepository.prefs.edit()
                    .putLong("last_license_validation", System.currentTimeMillis())
                    .apply()
                // The time, license id, features and product are saved in separate edits;
                // initializeFromCache needs a nonzero time and non-blank features to restore Pro.
                settingsRepository.prefs.edit()
                    .putString("cached_license_id", licenseId)
                    .apply()
                settingsRepository.prefs.edit()
                    .putString("cached_features", featuresJson?.toString() ?: "{}")
                    .apply()

                val productId = json.optString("product", "")
                settingsRepository.prefs.edit()
                    .putString("license_product", productId)
                    .apply()

                _licenseState.value = LicenseState.Pro(licenseId, features)
                FileLogger.info(TAG, "License valid: $licenseId (${features.size} features)")
                ValidationResult.Success(licenseId, features)
            } else {
                // Clear cache on invalid
                settingsRepository.prefs.edit()
                    .putLong("last_license_validation", 0L)
                    .apply()
                // Zeroing the time and blanking the features makes later startups return Unknown
                // and later network failures return Free; the stored key itself is kept.
                settingsRepository.prefs.edit()
                    .putString("cached_features", "")
                    .apply()
                _licenseState.value = LicenseState.Invalid(message)
                FileLogger.warn(TAG, "License invalid: $message")
                ValidationResult.Failed(message)
            }
        } catch (e: Exception) {
            FileLogger.error(TAG, "Failed to parse validation response: ${e.message}")
            ValidationResult.Failed("Invalid server response")
        }
    }

    private fun handleUnauthorized(): ValidationResult {
        // Unlike the invalid branch of handleSuccess, a 401 deletes the stored key, so the user
        // has to enter one again.
        clearStoredApiKey()
        settingsRepository.clearLicenseCache()
        // The state and the returned result carry different messages; getStatusMessage shows the
        // state's message.
        _licenseState.value = LicenseState.Invalid("Invalid API key")
        FileLogger.warn(TAG, "API key rejected (401) — cleared stored key")
        return ValidationResult.Failed("Invalid or expired API key")
    }

    private fun handleForbidden(body: String): ValidationResult {
        // Uses the server's message field when the body parses, otherwise the default text; the
        // key and cache stay in place.
        val message = try {
            val json = JsonObject(body)
            json.optString("message", "Key bound to another device")
        } catch (_: Exception) {
            "Key bound to another device"
        }
        _licenseState.value = LicenseState.Invalid(message)
        FileLogger.warn(TAG, "API key bound to different device: $message")
        return ValidationResult.DeviceBound(message)
    }

    private fun handleNetworkError(e: Exception): ValidationResult {
        // Network error — fall back to grace period
        applyGracePeriodFallback()
        return ValidationResult.NetworkError(e.message ?: "Network error")
    }

    private fun handleServerError(code: Int, body: String): ValidationResult {
        FileLogger.error(TAG, "Server error $code during validation")
        // Server error — fall back to grace period
        applyGracePeriodFallback()
        return ValidationResult.NetworkError("Server error ($code)")
    }

    /**
     * Shared by the network and server error paths; the outcome depends only on the cached time
     * and features, not on the error.
     */
    private fun applyGracePeriodFallback() {
        val lastValidated = settingsRepository.prefs.getLong("last_license_validation", 0L)
        if (lastValidated == 0L) {
            _licenseState.value = LicenseState.Free
            return
        }

        val elapsed = System.currentTimeMillis() - lastValidated
        if (elapsed < GRACE_PERIOD_MS) {
            // With elapsed of 2.5 days, 4.5 days remain; integer division gives 4, plus 1 shows 5.
            // At 6.9 days elapsed it shows 1.
            val daysRemaining = ((GRACE_PERIOD_MS - elapsed) / (24 * 60 * 60 * 1000)).toInt() + 1
            val cachedFeatures = settingsRepository.prefs.getString("cached_features", "") ?: ""
            // Features come from the cache, not the server; a blank or unparsable value gives an
            // empty map but still a GracePeriod state.
            val features = parseFeaturesJson(cachedFeatures)
            _licenseState.value = LicenseState.GracePeriod(features, daysRemaining)
            FileLogger.info(TAG, "Using grace period: $daysRemaining days remaining")
        } else {
            _licenseState.value = LicenseState.Free
            FileLogger.warn(TAG, "Grace period expired — Free tier")
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun parseFeaturesJson(json: String): Map<String, Boolean> {
        // Both the blank case and a parse failure give an empty map, so callers never see an
        // exception from a bad cache.
        if (json.isBlank()) return emptyMap()
        return try {
            val obj = JsonObject(json)
            val map = mutableMapOf<String, Boolean>()
            // Each key's value goes through optBoolean with false as the default.
            obj.keys().forEach { key ->
                map[key] = obj.optBoolean(key, false)
            }
            map
        } catch (e: Exception) {
            FileLogger.error(TAG, "Failed to parse cached features: ${e.message}")
            emptyMap()
        }
    }
}
