/*
 * Opens the encrypted store behind SubscriptionManager's lazy securePrefs, which holds the managed
 * bonding credential and last-verify time, and falls back to another store when encryption setup
 * throws.
 */
package com.evdavio.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import app.logging.FileLogger

/**
 * Open (or create) the EncryptedSharedPreferences file. Falls back to an
 * in-memory SharedPreferences if encrypted prefs are unavailable.
 */
internal fun openSecurePrefs(context: Context): SharedPreferences {
    return try {
        // The AES-256-GCM master key is fetched or created in the Android keystore, and a failure
        // here also reaches the catch.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "evdavio_iap_managed",
            masterKey,
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        FileLogger.error("SubscriptionManager", "EncryptedSharedPreferences unavailable, switching to in-memory cache: ${e.message}")
        // The fallback never touches the encrypted file, so values saved while it is active are
        // not read back from that file later.
        InMemorySharedPreferences()
    }
}
