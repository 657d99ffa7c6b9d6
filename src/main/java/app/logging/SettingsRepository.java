/*
 * Stores and reads the app's streaming settings and credentials in one private SharedPreferences
 * file, one key per setting. Getters substitute a fixed default when a key is absent. Most setters
 * pass values straight through, while a few clamp them to a range first. Frame rate is kept in
 * three keys that setFrameRate and setFrameRateFromText always write together, so readers can tell
 * 23.976 from whole rates. buildStreamConfig combines these keys, the resolution mapping and the
 * transport mode into one StreamConfig snapshot, choosing the destination fields per transport.
 */
package app.logging;

import kotlin.ranges.RangesKt;

import kotlin.NoWhenBranchMatchedException;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.session.a_2;
import android.util.Log;

import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.streaming.EncoderPreset;
import com.evdavio.streaming.StreamConfig;
import com.evdavio.streaming.TransportMode;
import com.evdavio.streaming.VideoCodec;

import kotlin.text.StringsKt;

import settings.PrefsUtils;


import java.util.Locale;

import kotlin.Pair;

import util.CharClassifier;

import app.ml.ke;

/**
 * SharedPreferences-backed settings store for EvdaVio.
 *
 * <p>Holds the stream configuration and the stored credentials (Pro API key, MCRbox token,
 * WellaRia API key, stream keys, passphrases). All reads and writes go through the
 * {@code "evdavio_settings"} preferences file.
 */
public final class SettingsRepository {

    /**
     * Log tag; the only log call in the class, in migrateLegacyControlFields, uses it.
     */
    private static final String TAG = "SettingsRepository";
    /**
     * Every accessor reads or writes this one file, and keys are plain strings repeated at each
     * call site. A key renamed in a getter must also be renamed in its setter and in
     * buildStreamConfig, or old values silently fall back to defaults.
     */
    private static final String PREFS_NAME = "evdavio_settings";

    /**
     * Public, so code outside the class can read keys directly; holds the single SharedPreferences
     * instance opened in the constructor.
     */
    public final SharedPreferences prefs;

    /**
     * @param context context used to open the prefs file.
     */
    public SettingsRepository(Context context) {
        ke.f("context", context);
        // MODE_PRIVATE limits the file to this app. Android returns the same cached
        // SharedPreferences for a given name within a process, so separate repositories see each
        // other's writes.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ke.e("getSharedPreferences(...)", preferences);
        this.prefs = preferences;
    }

    // ------------------------------------------------------------------
    // Credential sanitation.
    // ------------------------------------------------------------------

    /**
     * Strip invisible and control characters from a key.
     */
    public static String sanitize(String key) {
        ke.f("key", key);
        StringBuilder sb = new StringBuilder();
        // Works one UTF-16 char at a time, so each half of a surrogate pair is tested on its own.
        // Character.isISOControl drops U+0000 to U+001F and U+007F to U+009F, which covers tab, CR
        // and LF pasted along with a key; for example "abc\n" gives "abc". An empty key returns an
        // empty string.
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean filtered = CharClassifier.isInvisible(c) || Character.isISOControl(c);
            if (!filtered) sb.append(c);
        }
        String result = sb.toString();
        ke.e("toString(...)", result);
        return result;
    }

    /** Same as {@link #sanitize(String)}, under the name instance callers use. */
    public final String normalizeApiKey(String key) {
        return sanitize(key);
    }

    // ------------------------------------------------------------------
    // Pro API key.
    // ------------------------------------------------------------------

    /** The Pro API key. Sanitized on read; a changed value is written back. */
    public final String getProApiKey() {
        // An absent key reads as the empty string, which sanitizes to itself, so a fresh install
        // never reaches the branch below.
        String raw = prefs.getString("pro_api_key", "");
        if (raw == null) raw = "";
        String sanitized = sanitize(raw);
        // a_2.t is only called when sanitizing removed characters. For example, a stored "key\t"
        // returns "key" and takes this branch, while an already clean key skips it.
        if (!sanitized.equals(raw)) {
            a_2.t(prefs, "pro_api_key", sanitized);
        }
        return sanitized;
    }

    /** Store an empty Pro API key. */
    public final void clearProApiKey() {
        // Stores an empty string instead of removing the key, unlike clearLicenseCache;
        // getProApiKey returns "" in both cases.
        prefs.edit().putString("pro_api_key", sanitize("")).apply();
    }

    // ------------------------------------------------------------------
    // Getters / setters for the stored pref keys.
    // ------------------------------------------------------------------

    // Resolution & bitrate / frame rate.

    public final String getResolution() {
        // Any stored name is returned as it stands, including ones getResolutionDimensions does
        // not know; only that method applies the 1920x1080 fallback.
        String v = prefs.getString("resolution", "1080p");
        return v == null ? "1080p" : v;
    }

    public final void setResolution(String value) {
        ke.f("value", value);
        a_2.t(prefs, "resolution", value);
    }

    /** Numeric (width, height) for the stored resolution name. */
    public final Pair<Integer, Integer> getResolutionDimensions() {
        // Lower-casing with Locale.ROOT makes matching case-insensitive without locale-specific
        // rules, so "4K" hits the "4k" case and "1280X720" matches the size pattern.
        String normalized = getResolution().toLowerCase(Locale.ROOT);
        ke.e("toLowerCase(...)", normalized);
        switch (normalized) {
            case "480p": return new Pair<>(854, 480);
            case "720p": return new Pair<>(1280, 720);
            case "1440p": return new Pair<>(2560, 1440);
            case "4k":
            case "2160p": return new Pair<>(3840, 2160);
            // "WIDTHxHEIGHT" (as encoder.set stores width and height) is read as it stands; other
            // unrecognised names fall back to 1920x1080, the same as getResolution's default.
            case "1080p":
            default:
                // Each side is limited to five digits, so parseInt cannot overflow. For example
                // "1280x720" splits into "1280" and "720" and gives (1280, 720). A name like
                // "1080p" fails the pattern and reaches the fallback.
                if (normalized.matches("\\d{1,5}x\\d{1,5}")) {
                    String[] size = normalized.split("x");
                    return new Pair<>(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                }
                return new Pair<>(1920, 1080);
        }
    }

    public final int getVideoBitrate() {
        // Defaults to 6000; buildStreamConfig multiplies this by 1000, so the default reaches
        // StreamConfig as 6000000.
        return prefs.getInt("video_bitrate", 6000);
    }

    public final void setVideoBitrate(int value) {
        a_2.s(prefs, "video_bitrate", value);
    }

    public final int getFrameRate() {
        // Whole-number rate only. After setFrameRateFromText("23.976") this reads 24, while the
        // exact rate lives in the numerator and denominator keys.
        return prefs.getInt("frame_rate", 60);
    }

    public final String getFrameRateText() {
        // A missing numerator falls back to frame_rate, so settings saved with only frame_rate
        // still read as N/1.
        int numerator = prefs.getInt("frame_rate_numerator", prefs.getInt("frame_rate", 60));
        int denominator = prefs.getInt("frame_rate_denominator", 1);
        // Only the exact pair 24000/1001 yields the fractional text. Every other pair, for example
        // 30/1, is reported as the whole number from getFrameRate.
        if (numerator == 24000 && denominator >= 1 && denominator == 1001) {
            return "23.976";
        }
        return String.valueOf(getFrameRate());
    }

    public final void setFrameRate(int value) {
        // All three keys go in one edit, so an earlier 24000/1001 pair cannot outlive a new whole
        // rate; after setFrameRate(30), getFrameRateText returns "30".
        prefs.edit()
                .putInt("frame_rate", value)
                .putInt("frame_rate_numerator", value)
                .putInt("frame_rate_denominator", 1)
                .apply();
    }

    public final void setFrameRateFromText(String text) {
        ke.f("value", text);
        // Trimming lets input such as " 23.976 " match the special case.
        String normalized = StringsKt.trim(text).toString();
        if (ke.b(normalized, "23.976")) {
            prefs.edit()
                    .putInt("frame_rate", 24)
                    .putInt("frame_rate_numerator", 24000)
                    .putInt("frame_rate_denominator", 1001)
                    .apply();
            return;
        }
        // Anything that is not a plain integer, such as "29.97" or an empty string, becomes 60
        // instead of failing; "30" stores 30, 30 and 1.
        Integer n = StringsKt.toIntOrNull(normalized);
        setFrameRate(n == null ? 60 : n);
    }

    // Manual RTMP destination.

    public final String getRtmpServer() {
        String v = prefs.getString("rtmp_server", "");
        return v == null ? "" : v;
    }

    public final void setRtmpServer(String value) {
        ke.f("value", value);
        a_2.t(prefs, "rtmp_server", value);
    }

    public final void setRtmpPort(int value) {
        a_2.s(prefs, "rtmp_port", value);
    }

    public final void setRtmpApplication(String value) {
        ke.f("value", value);
        a_2.t(prefs, "rtmp_application", value);
    }

    public final void setRtmpStreamKey(String value) {
        a_2.t(prefs, "rtmp_stream_key", value);
    }

    public final String getRtmpPreset() {
        String v = prefs.getString("rtmp_preset", "custom");
        return v == null ? "custom" : v;
    }

    public final void setRtmpPreset(String value) {
        a_2.t(prefs, "rtmp_preset", value);
    }

    // Video codec controls.

    public final void setUseHardwareEncoder(boolean value) {
        PrefsUtils.putBoolean(prefs, "use_hardware_encoder", value);
    }

    public final void setTsPacketsPerIpPacket(int value) {
        // Clamped to 1..7 before storing, so 0 becomes 1 and 9 becomes 7. buildStreamConfig reads
        // this key with default 6.
        prefs.edit().putInt("ts_packets_per_ip_packet", RangesKt.coerceIn(value, 1, 7)).apply();
    }

    // Audio codec controls.

    public final String getAudioCodec() {
        String v = prefs.getString("audio_codec", "ffmpeg");
        return v == null ? "ffmpeg" : v;
    }

    public final void setAudioCodec(String value) {
        a_2.t(prefs, "audio_codec", value);
    }

    public final void setSampleRate(int value) {
        a_2.s(prefs, "sample_rate", value);
    }

    // Encoder color pipeline controls.

    public final String getEncoderColorFormat() {
        String v = prefs.getString("encoder_color_format", "auto");
        return v == null ? "auto" : v;
    }

    public final void setEncoderColorFormat(String value) {
        a_2.t(prefs, "encoder_color_format", value);
    }

    public final void setUseExternalCamera(boolean value) {
        PrefsUtils.putBoolean(prefs, "use_external_camera", value);
    }

    public final void setEncoderColorSpace(String value) {
        a_2.t(prefs, "encoder_color_space", value);
    }

    public final void setEncoderBitDepth(int value) {
        // Clamped to 8..10. Values in between, such as 9, are stored unchanged; 12 becomes 10 and
        // 4 becomes 8.
        prefs.edit().putInt("encoder_bit_depth", RangesKt.coerceIn(value, 8, 10)).apply();
    }

    public final void setEncoderExtraOptions(String value) {
        ke.f("value", value);
        a_2.t(prefs, "encoder_extra_options", value);
    }

    // SRT destination.

    public final String getSrtHost() {
        String v = prefs.getString("srt_host", "");
        return v == null ? "" : v;
    }

    public final void setSrtLatency(int value) {
        a_2.s(prefs, "srt_latency", value);
    }

    // Stream key & passphrase.

    public final void setPassphrase(String value) {
        a_2.t(prefs, "passphrase", value);
    }

    // Reconnect settings.

    public final void setAutoReconnect(boolean value) {
        PrefsUtils.putBoolean(prefs, "auto_reconnect", value);
    }

    public final void setMaxReconnectAttempts(int value) {
        a_2.s(prefs, "max_reconnect_attempts", value);
    }

    public final void setReconnectDelaySec(int value) {
        a_2.s(prefs, "reconnect_delay_sec", value);
    }

    public final void setUseExponentialBackoff(boolean value) {
        PrefsUtils.putBoolean(prefs, "use_exponential_backoff", value);
    }

    public final void setInfiniteRetries(boolean value) {
        PrefsUtils.putBoolean(prefs, "infinite_retries", value);
    }

    // Encoder tuning knobs.

    public final void setEncoderPreset(EncoderPreset value) {
        ke.f("value", value);
        // Stores the preset's integer value; buildStreamConfig turns it back into a preset through
        // EncoderPreset.Companion.fromValue, with default 0.
        prefs.edit().putInt("encoder_preset", value.getValue()).apply();
    }

    public final void setKeyframeInterval(int value) {
        a_2.s(prefs, "keyframe_interval", value);
    }

    public final void setBFrames(int value) {
        a_2.s(prefs, "b_frames", value);
    }

    public final void setAudioBitrate(int value) {
        a_2.s(prefs, "audio_bitrate", value);
    }


    // WellaRia / MCRbox SRT destination.

    public final String getWellariaSrtHost() {
        String v = prefs.getString("wellaria_srt_host", "");
        return v == null ? "" : v;
    }

    public final void setWellariaSrtHost(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_srt_host", value);
    }

    public final void setWellariaSrtPort(int value) { a_2.s(prefs, "wellaria_srt_port", value); }

    public final void setWellariaSrtStreamId(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_srt_stream_id", value);
    }

    public final void setWellariaSrtPassphrase(String value) { a_2.t(prefs, "wellaria_srt_passphrase", value); }

    // WellaRia / MCRbox UDP destination.

    public final String getWellariaUdpUrl() {
        String v = prefs.getString("wellaria_udp_url", "");
        return v == null ? "" : v;
    }

    public final void setWellariaUdpUrl(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_udp_url", value);
    }

    // Transport & control-plane routing.

    /** The stored transport mode; unknown values fall back to SRT. */
    public final TransportMode getTransportMode() {
        String v = prefs.getString("transport_mode", "wellaria");
        if (v == null) v = "wellaria";
        // An absent key reads as "wellaria", but any unrecognised stored string maps to SRT, not
        // to the absent-key default.
        switch (v) {
            case "record_upload": return TransportMode.RECORD_UPLOAD;
            case "srt": return TransportMode.SRT;
            case "udp": return TransportMode.UDP;
            case "rtmp": return TransportMode.RTMP;
            case "wellaria": return TransportMode.WELLARIA;
            default: return TransportMode.SRT;
        }
    }

    public final void setTransportMode(TransportMode value) {
        ke.f("value", value);
        String mode;
        // Each case writes a string that getTransportMode maps back to the same constant, so a set
        // followed by a get round-trips. A constant without a case throws
        // NoWhenBranchMatchedException and nothing is stored.
        switch (value) {
            case SRT: mode = "srt"; break;
            case UDP: mode = "udp"; break;
            case RTMP: mode = "rtmp"; break;
            case WELLARIA: mode = "wellaria"; break;
            case RECORD_UPLOAD: mode = "record_upload"; break;
            default: throw new NoWhenBranchMatchedException();
        }
        a_2.t(prefs, "transport_mode", mode);
    }

    public final void setControlPreferredBondingMode(String value) {
        ke.f("value", value);
        a_2.t(prefs, "control_preferred_bonding_mode", value);
    }

    // WellaRia / MCRbox server configuration.

    public final void setWellariaServerMode(String mode) { a_2.t(prefs, "wellaria_server_mode", mode); }

    public final String getWellariaServerHost() {
        // Default host when the key is unset; getWellariaApiAddress, getWellariaHost and
        // buildStreamConfig all build on this value.
        String v = prefs.getString("wellaria_server_host", "west.relay.example");
        return v == null ? "west.relay.example" : v;
    }

    public final void setWellariaServerHost(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_server_host", value);
    }

    /** Trimmed, lower-cased server host joined with the API port, or null when no host is set. */
    public final String getWellariaApiAddress() {
        // Example: " West.Relay.Example " gives "west.relay.example:28080". The API port key is
        // separate from wellaria_server_port (default 28000).
        String host = StringsKt.trim(getWellariaServerHost()).toString().toLowerCase(Locale.ROOT);
        ke.e("toLowerCase(...)", host);
        // A host of only spaces trims to empty and also yields null, so callers of
        // getCurrentServer and getWellariaApiEndpoint must handle null.
        if (host.length() == 0) return null;
        return host + ":" + prefs.getInt("wellaria_api_port", 28080);
    }

    /** Same as {@link #getWellariaApiAddress()}. */
    public final String getCurrentServer() {
        return getWellariaApiAddress();
    }

    /** Same as {@link #getWellariaApiAddress()}. */
    public final String getWellariaApiEndpoint() {
        return getWellariaApiAddress();
    }

    /** Same as {@link #getWellariaServerHost()}. */
    public final String getWellariaHost() {
        return getWellariaServerHost();
    }

    public final void setWellariaServerRegion(String region) { a_2.t(prefs, "wellaria_server_region", region); }

    public final int getWellariaServerPort() {
        // buildStreamConfig uses this port for the WELLARIA and RECORD_UPLOAD transports; the API
        // address uses the separate wellaria_api_port key.
        return prefs.getInt("wellaria_server_port", 28000);
    }

    public final void setWellariaServerPort(int value) { a_2.s(prefs, "wellaria_server_port", value); }

    public final void setWellariaSocketsPerPath(int v) { a_2.s(prefs, "wellaria_sockets_per_path", v); }

    public final void setWellariaGroupsPerSocketBurst(int v) { a_2.s(prefs, "wellaria_groups_per_socket_burst", v); }

    public final void setWellariaMtu(int value) {
        // Clamped to 1200..1500; for example 1000 becomes 1200 and 9000 becomes 1500.
        prefs.edit().putInt("wellaria_mtu", RangesKt.coerceIn(value, 1200, 1500)).apply();
    }

    public final int getWellariaArqWindowMs() { return prefs.getInt("wellaria_arq_window_ms", 3500); }
    public final void setWellariaArqWindowMs(int v) { a_2.s(prefs, "wellaria_arq_window_ms", v); }

    public final int getWellariaReorderBufferMs() { return prefs.getInt("wellaria_reorder_buffer_ms", 3000); }

    public final int getWellariaEgressLatency() { return prefs.getInt("wellaria_egress_latency", 500); }

    public final void setWellariaEgressLatency(int ms) { a_2.s(prefs, "wellaria_egress_latency", ms); }

    public final void setWellariaMergeBufferMs(int v) { a_2.s(prefs, "wellaria_merge_buffer_ms", v); }

    public final void setWellariaUseServerAbr(boolean value) {
        PrefsUtils.putBoolean(prefs, "wellaria_use_server_abr", value);
    }

    // WiFi simulation.
    public final int getWellariaWifiSimLatency() { return prefs.getInt("wellaria_wifi_sim_latency", 0); }
    /**
     * Like the latency getters beside them, the loss values default to 0 when unset.
     */
    public final int getWellariaWifiSimLoss() { return prefs.getInt("wellaria_wifi_sim_loss", 0); }

    // Cellular simulation.
    public final int getWellariaCellSimLatency() { return prefs.getInt("wellaria_cell_sim_latency", 0); }
    public final int getWellariaCellSimLoss() { return prefs.getInt("wellaria_cell_sim_loss", 0); }

    public final String getWellariaApiKey() {
        String v = prefs.getString("wellaria_api_key", "");
        return v == null ? "" : v;
    }

    public final void setWellariaApiKey(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_api_key", value);
    }

    public final String getWellariaRtmpServer() {
        String v = prefs.getString("wellaria_rtmp_server", "");
        return v == null ? "" : v;
    }

    public final void setWellariaRtmpServer(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_rtmp_server", value);
    }

    public final void setWellariaRtmpPort(int value) {
        a_2.s(prefs, "wellaria_rtmp_port", value);
    }

    public final String getWellariaRtmpApplication() {
        String v = prefs.getString("wellaria_rtmp_application", "");
        return v == null ? "" : v;
    }

    public final void setWellariaRtmpApplication(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_rtmp_application", value);
    }

    public final String getWellariaStreamKey() {
        String v = prefs.getString("wellaria_stream_key", "");
        return v == null ? "" : v;
    }

    public final void setWellariaStreamKey(String value) {
        a_2.t(prefs, "wellaria_stream_key", value);
    }

    public final String getWellariaRtmpPreset() {
        String v = prefs.getString("wellaria_rtmp_preset", "custom");
        return v == null ? "custom" : v;
    }

    public final void setWellariaRtmpPreset(String value) {
        a_2.t(prefs, "wellaria_rtmp_preset", value);
    }

    public final boolean getWellariaTranscode() {
        return prefs.getBoolean("wellaria_transcode", false);
    }

    // Bandwidth probe, egress and NDI HX preferences.

    public final void setWellariaRunBandwidthProbe(boolean value) {
        PrefsUtils.putBoolean(prefs, "wellaria_run_bandwidth_probe", value);
    }

    public final String getWellariaEgressUrl() {
        String v = prefs.getString("wellaria_egress_url", "");
        return v == null ? "" : v;
    }


    public final String getWellariaNdiHxName() {
        String v = prefs.getString("wellaria_ndi_hx_name", "");
        return v == null ? "" : v;
    }

    public final void setWellariaNdiHxName(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_ndi_hx_name", value);
    }

    // Developer settings.

    public final boolean isDebugModeEnabled() {
        return prefs.getBoolean("debug_mode_enabled", false);
    }

    // Multi-phone role.

    public final WellaRiaManager.MultiPhoneRole getMultiPhoneRole() {
        // Returns null whenever multi-phone mode is off, whatever role is stored.
        if (!isWellariaMultiPhoneEnabled()) return null;
        String role = getWellariaMultiPhoneRole();
        // The match is exact and case-sensitive. "streamer" and "booster" map to roles, while the
        // default "none" or any other text, such as "Streamer", gives null.
        return ke.b(role, "streamer") ? WellaRiaManager.MultiPhoneRole.STREAMER
                : (ke.b(role, "booster") ? WellaRiaManager.MultiPhoneRole.BOOSTER : null);
    }

    // Internal migration.

    public final void migrateLegacyControlFields() {
        // Any one of the three legacy keys triggers removal of all three in a single edit. Once
        // they are gone the check fails, so repeat calls do nothing and do not log.
        if (prefs.contains("wellaria_control_host")
                || prefs.contains("wellaria_control_port")
                || prefs.contains("wellaria_control_token")) {
            Log.w(TAG, "Migrating away from legacy wellariaControl* fields (cleared)");
            prefs.edit()
                    .remove("wellaria_control_host")
                    .remove("wellaria_control_port")
                    .remove("wellaria_control_token")
                    .apply();
        }
    }

    public final void setWellariaConfigureOnServer(boolean value) {
        PrefsUtils.putBoolean(prefs, "wellaria_configure_on_server", value);
    }

    public final void setWellariaBondingPreset(String value) {
        ke.f("value", value);
        a_2.t(prefs, "wellaria_bonding_preset", value);
    }

    public final void setWellariaEgressType(String value) {
        a_2.t(prefs, "wellaria_egress_type", value);
    }

    // WellaRia multi-phone configuration.

    public final boolean isWellariaMultiPhoneEnabled() {
        // Gate checked first by getMultiPhoneRole; defaults to off.
        return prefs.getBoolean("wellaria_multi_phone_enabled", false);
    }
    public final void setWellariaMultiPhoneEnabled(boolean enabled) {
        PrefsUtils.putBoolean(prefs, "wellaria_multi_phone_enabled", enabled);
    }

    public final String getWellariaMultiPhoneRole() {
        // The default "none" matches neither role in getMultiPhoneRole, so an unset role reads as
        // no role.
        String v = prefs.getString("wellaria_multi_phone_role", "none");
        return v == null ? "none" : v;
    }
    public final void setWellariaMultiPhoneRole(String value) {
        a_2.t(prefs, "wellaria_multi_phone_role", value);
    }

    // MCRbox.

    public final boolean isMcrboxEnabled() {
        return prefs.getBoolean("mcrbox_enabled", false);
    }

    public final String getMcrboxHost() {
        String v = prefs.getString("mcrbox_host", "");
        return v == null ? "" : v;
    }

    public final String getMcrboxName() {
        String v = prefs.getString("mcrbox_name", "");
        return v == null ? "" : v;
    }

    /** True when MCRbox is enabled and both a host and a token are stored. */
    public final boolean isMcrboxConfigured() {
        // Checks stop at the first failure. isBlank treats a whitespace-only host or token as
        // missing, and the token is read raw, without sanitize.
        if (!isMcrboxEnabled()) return false;
        if (StringsKt.isBlank(getMcrboxHost())) return false;
        String tok = prefs.getString("mcrbox_token", "");
        return !StringsKt.isBlank(tok == null ? "" : tok);
    }

    /**
     * Drop the stored Pro API key together with the cached license fields.
     */
    public final void clearLicenseCache() {
        // Removes the keys instead of storing empty values, so each later read falls back to its
        // getter's default.
        prefs.edit()
                .remove("pro_api_key")
                .remove("last_license_validation")
                .remove("cached_license_id")
                .remove("cached_features")
                .remove("license_product")
                .apply();
    }

    // ------------------------------------------------------------------
    // Stream configuration.
    // ------------------------------------------------------------------

    /** Same as {@link #buildStreamConfig()}. */
    public final StreamConfig loadStreamConfig() {
        return buildStreamConfig();
    }

    /**
     * Build a [StreamConfig] from the current SharedPreferences snapshot plus the active
     * transport mode. Does not validate.
     */
    public final StreamConfig buildStreamConfig() {
        // Dimensions come from getResolutionDimensions, so an unknown resolution name yields
        // 1920x1080 here too.
        Pair<Integer, Integer> dims = getResolutionDimensions();
        int width = dims.getFirst();
        int height = dims.getSecond();

        // Source format is "yuy2" for an external camera set to a 4:2:2 format, else "nv21".
        String sourceFormat = "nv21";
        // The color format affects the source format only when the external camera flag is set.
        // With the flag on, "I422" gives "yuy2"; with the flag off, the same format gives "nv21".
        if (prefs.getBoolean("use_external_camera", false)) {
            String rawFmt = getEncoderColorFormat();
            String lower = rawFmt.toLowerCase(Locale.ROOT);
            ke.e("toLowerCase(...)", lower);
            sourceFormat = (ke.b(lower, "y42b") || ke.b(lower, "i422"))
                    ? "yuy2" : "nv21";
        }
        String desiredEncoderInput;
        if (ke.b(sourceFormat, "p010_10le")) {
            desiredEncoderInput = getEncoderColorFormat().toLowerCase(Locale.ROOT);
            ke.e("toLowerCase(...)", desiredEncoderInput);
            if (ke.b(desiredEncoderInput, "p010_10le")
                    || ke.b(desiredEncoderInput, "i420_10le")) {
                desiredEncoderInput = "p010_10le";
            }
        } else {
            String rawFmt = getEncoderColorFormat();
            String lower = rawFmt.toLowerCase(Locale.ROOT);
            ke.e("toLowerCase(...)", lower);
            // In this branch a stored "p010_10le" is replaced by "auto"; any other format passes
            // through lower-cased, so "NV12" becomes "nv12".
            desiredEncoderInput = ke.b(lower, "p010_10le") ? "auto" : getEncoderColorFormat().toLowerCase(Locale.ROOT);
            ke.e("toLowerCase(...)", desiredEncoderInput);
        }
        int bitDepth = ke.b(sourceFormat, "p010_10le") ? 10 : 8;

        // Per-transport destination.
        String targetHost;
        int targetPort;
        String streamId = null;
        String streamKey = null;

        // Destination fields depend on the transport. streamId and streamKey start null, and only
        // the RTMP and SRT/UDP branches may set them.
        switch (getTransportMode()) {
            case RTMP: {
                targetHost = getRtmpServer();
                targetPort = prefs.getInt("rtmp_port", 1935);
                // An absent application key gives "live2", but a stored blank value gives "live".
                // A blank stream key leaves streamKey null.
                String app = prefs.getString("rtmp_application", "live2");
                String appValue = app == null ? "live2" : app;
                streamId = StringsKt.isBlank(appValue) ? "live" : (appValue);
                String key = prefs.getString("rtmp_stream_key", "");
                String keyValue = key == null ? "" : key;
                streamKey = StringsKt.isBlank(keyValue) ? null : keyValue;
                break;
            }
            case WELLARIA:
            case RECORD_UPLOAD:
                // Both transports use the WellaRia server host and port (default 28000), and both
                // leave streamId and streamKey null.
                targetHost = getWellariaServerHost();
                targetPort = getWellariaServerPort();
                // No stream id or stream key for these transports.
                break;
            // SRT and UDP.
            default: {
                targetHost = getSrtHost();
                // Defaults to port 9000. A blank stream_id leaves streamId null, and streamKey
                // stays null for SRT and UDP.
                targetPort = prefs.getInt("srt_port", 9000);
                String sid = prefs.getString("stream_id", "");
                String sidValue = sid == null ? "" : sid;
                if (!StringsKt.isBlank(sidValue)) streamId = sidValue;
            }
        }

        // Passphrase is read for every transport; blank means none.
        String passphrase = null;
        // Whitespace-only passphrases count as blank too and give null.
        String pp = prefs.getString("passphrase", "");
        String ppValue = pp == null ? "" : pp;
        if (!StringsKt.isBlank(ppValue)) passphrase = ppValue;

        String colorSpace = prefs.getString("encoder_color_space", "auto");
        String extraOptions = prefs.getString("encoder_extra_options", "");

        // Bitrates are scaled here, so the defaults 6000 and 128 become 6000000 and 128000. The
        // frame-rate denominator is raised to at least 1, so a stored 0 or negative value becomes
        // 1. The numerator falls back to frame_rate as in getFrameRateText.
        return new StreamConfig(
                getTransportMode(),
                targetHost,
                targetPort,
                streamId,
                passphrase,
                streamKey,
                width,
                height,
                getVideoBitrate() * 1000,
                getFrameRate(),
                prefs.getInt("frame_rate_numerator", prefs.getInt("frame_rate", 60)),
                Math.max(1, prefs.getInt("frame_rate_denominator", 1)),
                prefs.getInt("audio_bitrate", 128) * 1000,
                prefs.getInt("sample_rate", 48000),
                null,
                0,
                false,
                EncoderPreset.Companion.fromValue(prefs.getInt("encoder_preset", 0)),
                prefs.getInt("keyframe_interval", 2),
                prefs.getInt("b_frames", 0),
                prefs.getBoolean("use_hardware_encoder", true),
                VideoCodec.Companion.fromValue(prefs.getInt("video_codec", 0)),
                prefs.getInt("ts_packets_per_ip_packet", 6),
                sourceFormat,
                desiredEncoderInput,
                colorSpace == null ? "auto" : colorSpace,
                bitDepth,
                extraOptions == null ? "" : extraOptions,
                isDebugModeEnabled());
    }
}
