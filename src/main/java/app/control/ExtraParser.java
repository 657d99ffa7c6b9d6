package app.control;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.wellaria.sdk.S3DirectUploader;

import java.util.Locale;

public abstract class ExtraParser {

    /**
     * A missing key gives null. A string extra that yields a value from e7.i_2.F is returned as
     * is, even zero or negative; otherwise only a positive int extra counts.
     */
    public static Integer readIntegerExtra(Intent intent, String key) {
        if (!intent.hasExtra(key)) return null;
        String s = intent.getStringExtra(key);
        if (s != null) {
            Integer v = e7.i_2.F(s);
            if (v != null) return v;
        }
        int fallback = intent.getIntExtra(key, 0);
        return fallback > 0 ? fallback : null;
    }

    public static S3DirectUploader.StorageProvider parseStorageProvider(String raw) {
        String normalized = raw == null ? null : e7.k_2.m0(raw).toString();
        if (normalized == null) normalized = "";
        // Locale.ROOT keeps the mapping the same on every device locale, e.g. the Turkish dotted
        // i.
        normalized = normalized.toLowerCase(Locale.ROOT);
        int hash = normalized.hashCode();
        // The hash checks only choose which equals() runs: "s3", "aws" and "amazon_s3" map to S3;
        // anything else, null included, gives CLOUDFLARE_R2.
        if (hash != 3616) {
            if (hash != 97021) {
                if (hash == 1250524731 && normalized.equals("amazon_s3")) return S3DirectUploader.StorageProvider.S3;
            } else if (normalized.equals("aws")) return S3DirectUploader.StorageProvider.S3;
        } else if (normalized.equals("s3")) return S3DirectUploader.StorageProvider.S3;
        return S3DirectUploader.StorageProvider.CLOUDFLARE_R2;
    }

    public static boolean readBooleanExtra(Bundle bundle, String key) {
        if (!bundle.containsKey(key)) return true; // default true
        String s = bundle.getString(key);
        // A string value counts as true only for the four tokens; any other string is false, not
        // the default.
        if (s != null) {
            return e7.k_2.K(s, "1") || e7.k_2.K(s, "true")
                    || e7.k_2.K(s, "yes") || e7.k_2.K(s, "on");
        }
        return bundle.getBoolean(key, true);
    }

    public static boolean readBooleanParam(Uri uri, String key, boolean fallback) {
        String s = uri.getQueryParameter(key);
        // A missing parameter gives fallback, but any present value outside the four tokens is
        // false.
        if (s == null) return fallback;
        return e7.k_2.K(s, "1") || e7.k_2.K(s, "true")
                || e7.k_2.K(s, "yes") || e7.k_2.K(s, "on");
    }

    public static String readStringBundle(String key, Bundle bundle) {
        if (!bundle.containsKey(key)) return null;
        String s = bundle.getString(key);
        if (s != null) return s;
        // A stored int equal to Integer.MIN_VALUE looks absent here and falls through to the
        // boolean check.
        Integer i = bundle.getInt(key, Integer.MIN_VALUE);
        if (i != Integer.MIN_VALUE) return String.valueOf(i);
        Boolean b = bundle.getBoolean(key, false);
        // Both defaults agree only when a boolean is actually stored
        if (bundle.getBoolean(key, true) == bundle.getBoolean(key, false)) {
            return String.valueOf(b);
        }
        return null;
    }

    public static Integer readIntegerBundle(String key, Bundle bundle) {
        if (!bundle.containsKey(key)) return null;
        String s = bundle.getString(key);
        Integer result = null;
        if (s != null) {
            result = e7.i_2.F(s);
            // Non-positive parsed values count as absent and fall back to the int value, which
            // also must be positive.
            if (result != null && result <= 0) result = null;
        }
        if (result != null) return result;
        Integer fallback = bundle.getInt(key, 0);
        return fallback > 0 ? fallback : null;
    }
}
