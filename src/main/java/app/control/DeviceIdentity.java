package app.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.Locale;
import java.util.UUID;

import e7.k_2;

import e7.l_2;

/**
 * Stable, installation-local device identifier, persisted in encrypted
 * storage when it is available.
 */
public final class DeviceIdentity {

    /**
     * Volatile, so the unlocked read in getDeviceId sees a fully published string.
     */
    public static volatile String cachedDeviceId;

    public static final DeviceIdentity INSTANCE = new DeviceIdentity();

    /**
     * Returns this installation's persistent device ID, generating and
     * storing a new one only if none exists yet.
     */
    public final String getDeviceId(Context context) {
        String cached = cachedDeviceId;
        if (cached != null) return cached;

        // Re-checks under the lock so concurrent first calls generate and store only one ID.
        synchronized (this) {
            cached = cachedDeviceId;
            if (cached != null) return cached;

            SharedPreferences prefs = getIdentityPreferences(context.getApplicationContext());
            String existing = prefs.getString("device_id", null);
            // A stored value is reused only when it is present and fails the k_2.R check.
            // Otherwise a new ID replaces it.
            if (existing != null && !k_2.R(existing)) {
                cachedDeviceId = existing;
                return existing;
            }

            String generated = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
            // apply() writes asynchronously, so the ID is cached and returned before it reaches
            // disk.
            prefs.edit().putString("device_id", generated).apply();
            cachedDeviceId = generated;
            Log.i("DeviceIdentity", "Generated new device id: " + l_2.q0(8, generated) + "…");
            return generated;
        }
    }

    /**
     * A human-friendly device name: the capitalised manufacturer followed by
     * the model, unless the model already starts with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        // Guards charAt(0) against an empty manufacturer string. An empty one is used unchanged.
        if (manufacturer.length() > 0) {
            char first = Character.toUpperCase(manufacturer.charAt(0));
            String rest = manufacturer.substring(1);
            // "samsung" becomes "Samsung". Only the first character changes case.
            manufacturer = first + rest;
        }
        String model = Build.MODEL;
        return k_2.f0(model, manufacturer, true) ? model : manufacturer + " " + model;
    }

    /**
     * Returns SharedPreferences backed by the Android Keystore, so the
     * device ID isn't stored in plaintext on the filesystem.
     */
    public static SharedPreferences getIdentityPreferences(Context context) {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            return EncryptedSharedPreferences.create(
                    "evdavio_device_identity",
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // Fall back to plain SharedPreferences rather than crash if the
            // Keystore is unavailable.
            Log.w("DeviceIdentity", "EncryptedSharedPreferences unavailable, falling back: " + e.getMessage());
            // This file name differs from the encrypted store's, so an ID saved in one is not
            // found in the other. Falling back can therefore produce a new ID.
            return context.getSharedPreferences("evdavio_device_identity_plain", Context.MODE_PRIVATE);
        }
    }
}
