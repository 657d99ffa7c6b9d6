/*
 * Talks to the backoffice over HTTP to verify Android purchases and to fetch or rotate bonding
 * credentials. Each public suspend method builds an OkHttp request on the IO dispatcher and passes
 * it to execute, which returns the status code with a parsed body, or a Failure for an
 * IOException. A decoder then maps that Outcome to a Result. The verify path reads nested
 * customer, license and bonding objects from a 200 body, while the bonding paths read bonding
 * fields from the top level of the body.
 */
package com.evdavio.billing

import android.content.Context
import android.provider.Settings
import json.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.FileLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Android Backoffice client:
 *  - Android IAP verify: `POST /v1/iap/verify`
 *  - Android bonding creds: `GET /v1/bonding/credentials` + authenticated rotate.
 */
class BackofficeClient(private val context: Context) {
    /**
     * Verified's fields may each be null; the bonding paths fill only bonding. Transport means no
     * HTTP response was received, and Server carries any status code the decoders do not handle.
     */
    sealed class Result {
        data class Verified(val customerHandle: String?, val license: License?, val bonding: Bonding?): Result()
        data class NotPro(val reason: String?): Result()
        data class InvalidReceipt(val message: String?): Result()
        object ReceiptBoundToOtherCustomer: Result()
        data class Transport(val cause: Throwable): Result()
        data class Server(val status: Int, val message: String?): Result()
    }

    data class License(val product: String, val tier: String, val status: String, val expiresAt: String?)
    /**
     * When the response lacks them, serverHost is empty and serverPort is 0, as parseBonding
     * supplies those defaults.
     */
    data class Bonding(val apiKey: String?, val serverHost: String, val serverPort: Int, val expiresAt: String?, val warning: String?)

    /**
     * NO_PROXY makes every request go direct, ignoring any proxy configured on the system.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .proxy(java.net.Proxy.NO_PROXY)
        .build()

    /**
     * Recomputed on each read; for example, versionName "2.1" and versionCode 30 give "2.1 (30)".
     * Any failure of the lookup yields "unknown".
     */
    private val appVersion: String get() = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        "${pi.versionName} (${pi.versionCode})"
    } catch (_: Exception) { "unknown" }

    // ─── Android IAP ───

    /**
     * POST /v1/iap/verify with the product id and the purchase token as receipt.
     */
    suspend fun verifyIap(productId: String?, purchaseToken: String?): Result = withContext(Dispatchers.IO) {
        // The purchase token is sent as the receipt, and deviceId may be null if the platform
        // lookup fails.
        val body = SettingsStore().apply {
            put("platform", "android")
            put("customerHandle", CustomerHandle.current(context))
            put("productId", productId)
            put("receipt", purchaseToken)
            put("appVersion", appVersion)
            put("deviceId", stableDeviceId())
        }
        // Verification attaches no Authorization header.
        postAndDecodeVerify("/v1/iap/verify", body)
    }

    // ─── Bonding credentials ───

    suspend fun getBondingCredentials(bearerToken: String?): Result = withContext(Dispatchers.IO) {
        // A blank or null token sends the request without authentication, and a 401 or 403 reply
        // then decodes to NotPro.
        val request = applyAuth(Request.Builder().url("${baseUrl()}/v1/bonding/credentials"), bearerToken)
            .get().build()
        decodeBondingResponse(execute(request))
    }

    /** Regenerate the bonding API key for the authenticated customer. */
    suspend fun rotateBondingCredentials(
        bearerToken: String?,
        deviceId: String? = null,
    ): Result = withContext(Dispatchers.IO) {
        val body = SettingsStore().apply {
            // Falls back from the argument to the platform id and then to SettingsStore.NULL, so
            // the deviceId key is always present in the body.
            put("deviceId", deviceId ?: stableDeviceId() ?: SettingsStore.NULL)
        }
        val request = applyAuth(
            Request.Builder().url("${baseUrl()}/v1/bonding/credentials/rotate"),
            bearerToken,
        ).post(body.toString().toRequestBody(JSON)).build()
        decodeBondingResponse(execute(request))
    }

    // ─── transport + parsing ───

    private fun baseUrl(): String {
        // A blank system property is ignored and the built-in base URL is used instead.
        val override = System.getProperty("BACKOFFICE_URL_OVERRIDE")?.takeIf { it.isNotBlank() }
        return override ?: DEFAULT_BASE_URL
    }

    private fun applyAuth(builder: Request.Builder, bearer: String?): Request.Builder {
        if (!bearer.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $bearer")
        }
        return builder
    }

    /**
     * Blocks until the response arrives, which is why every caller runs inside
     * withContext(Dispatchers.IO). Only IOException becomes a Failure; other exceptions propagate.
     * An empty body becomes an empty store, and a non-JSON body is wrapped as {"error": raw}.
     */
    private fun execute(request: Request): Outcome = try {
        httpClient.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            // A body that is not valid JSON is kept as the error text.
            val json = if (rawBody.isBlank()) SettingsStore() else try { SettingsStore(rawBody) } catch (_: Exception) {
                SettingsStore().apply { put("error", rawBody) }
            }
            Outcome.Success(response.code, json)
        }
    } catch (e: IOException) {
        FileLogger.warn(TAG, "Backoffice request failed: ${e.message}")
        Outcome.Failure(e)
    }

    sealed class Outcome {
        data class Success(val code: Int, val body: SettingsStore): Outcome()
        data class Failure(val cause: Throwable): Outcome()

        /**
         * A Success maps to Server whatever its code, even 200. The error text is kept only if it
         * is present, not NULL and not blank.
         */
        fun toResult(): Result = when (this) {
            is Failure -> Result.Transport(cause)
            is Success -> Result.Server(
                code,
                if (body.map.containsKey("error") && SettingsStore.NULL != body.opt("error")) {
                    body.optString("error", "").takeIf { it.isNotBlank() }
                } else null,
            )
        }
    }

    private fun decodeBondingResponse(outcome: Outcome): Result = when (outcome) {
        is Outcome.Failure -> outcome.toResult()
        is Outcome.Success -> when (outcome.code) {
            // Only the bonding part of Verified is filled here. A 401 or 403 without a usable
            // error text gets the default reason "no_active_pro_license".
            200 -> Result.Verified(null, null, parseBonding(outcome.body))
            401, 403 -> Result.NotPro(outcome.body.optStringOrNull("error") ?: "no_active_pro_license")
            else -> Result.Server(outcome.code, outcome.body.optStringOrNull("error"))
        }
    }

    private fun postAndDecodeVerify(path: String, body: SettingsStore): Result {
        val request = Request.Builder()
            .url("${baseUrl()}$path")
            .post(body.toString().toRequestBody(JSON))
            .build()
        val outcome = execute(request)
        if (outcome is Outcome.Failure) return outcome.toResult()
        // Smart cast; the Failure case has already returned above.
        outcome as Outcome.Success
        return when (outcome.code) {
            200 -> {
                // A missing nested object leaves the matching Verified field null.
                val customer = outcome.body.optJSONObject("customer")
                val license = outcome.body.optJSONObject("license")
                val bondingJson = outcome.body.optJSONObject("bonding")
                Result.Verified(
                    customerHandle = customer?.optStringOrNull("handle"),
                    license = license?.let {
                        License(
                            product = it.optString("product", ""),
                            tier = it.optString("tier", ""),
                            status = it.optString("status", ""),
                            expiresAt = it.optStringOrNull("expiresAt"),
                        )
                    },
                    bonding = bondingJson?.let { parseBonding(it) },
                )
            }
            // For 402 the reason field takes precedence over error; for 400, message takes
            // precedence over error.
            402 -> Result.NotPro(
                outcome.body.optStringOrNull("reason") ?: outcome.body.optStringOrNull("error"),
            )
            400 -> Result.InvalidReceipt(
                outcome.body.optStringOrNull("message") ?: outcome.body.optStringOrNull("error"),
            )
            // A 409 carries no body text in its result.
            409 -> Result.ReceiptBoundToOtherCustomer
            else -> Result.Server(outcome.code, outcome.body.optStringOrNull("error"))
        }
    }

    /**
     * Used both on a whole bonding response and on the nested bonding object of a verify response.
     */
    private fun parseBonding(json: SettingsStore): Bonding = Bonding(
        apiKey = json.optStringOrNull("apiKey"),
        serverHost = json.optString("serverHost", ""),
        serverPort = json.optInt(0, "serverPort"),
        expiresAt = json.optStringOrNull("expiresAt"),
        warning = json.optStringOrNull("warning"),
    )

    /**
     * Returns null for a missing key, an explicit NULL or a blank string. For example, {"error":"
     * "} gives null.
     */
    private fun SettingsStore.optStringOrNull(key: String): String? {
        if (!map.containsKey(key) || SettingsStore.NULL == opt(key)) return null
        return optString(key, "").takeIf { it.isNotBlank() }
    }

    /**
     * Any exception while reading ANDROID_ID gives null, so callers must handle a missing id.
     */
    private fun stableDeviceId(): String? = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (_: Exception) { null }

    companion object {
        private const val TAG = "BackofficeClient"
        private const val DEFAULT_BASE_URL = "https://api.backoffice.example"
        /**
         * Media type for the JSON request bodies of both POST calls.
         */
        private val JSON = "application/json".toMediaType()
    }
}
