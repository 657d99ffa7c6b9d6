/*
 * Holds two lookup arrays that map each SubscriptionTier and TransportMode ordinal to a fixed case
 * number starting at 1, so switches get a stable number per constant. The static initialiser fills
 * both arrays once, when the class loads.
 */
package app.ui.handlers;

import com.evdavio.billing.SubscriptionTier;
import com.evdavio.streaming.TransportMode;

// Ordinal lookup tables for switches over SubscriptionTier and TransportMode.
public abstract class TierTransportSwitchMaps {
    /**
     * Indexed by SubscriptionTier ordinal; each entry holds the case number for that tier.
     */
    public static final int[] $SwitchMap$com$evdavio$billing$SubscriptionTier;
    public static final int[] $SwitchMap$com$evdavio$streaming$TransportMode;

    static {
        // Sized from values(), so every ordinal has a slot. A constant not listed below keeps 0,
        // which no case uses.
        int[] tierMap = new int[SubscriptionTier.values().length];
        try {
            // Each entry is guarded by its own NoSuchFieldError catch. If a constant is absent at
            // runtime, its slot stays 0 and the later entries still load.
            tierMap[SubscriptionTier.FREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            tierMap[SubscriptionTier.PRO_PLAY_STORE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            tierMap[SubscriptionTier.PRO_API_KEY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$evdavio$billing$SubscriptionTier = tierMap;
        // The same scheme for TransportMode. For example, the slot at SRT.ordinal() holds 2.
        int[] transportMap = new int[TransportMode.values().length];
        try {
            transportMap[TransportMode.UDP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            transportMap[TransportMode.SRT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            transportMap[TransportMode.RTMP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            transportMap[TransportMode.WELLARIA.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            transportMap[TransportMode.RECORD_UPLOAD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$evdavio$streaming$TransportMode = transportMap;
    }
}
