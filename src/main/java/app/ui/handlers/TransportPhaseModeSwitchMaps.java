/*
 * Static tables that turn enum constants into small case numbers starting at 1, built once when
 * the class is first initialized. Only the TransportMode table and the ConnectionPhase table are
 * published through the two public fields. A slot left at 0 matches no numbered case.
 */
package app.ui.handlers;

import com.evdavio.streaming.SrtConnectionState;
import com.evdavio.streaming.TransportMode;

/* Lookup tables from enum ordinals to switch case numbers. */
public abstract class TransportPhaseModeSwitchMaps {
    public static final int[] $SwitchMap$com$evdavio$streaming$TransportMode;
    public static final int[] $SwitchMap$app$ui$handlers$ConnectionPhase;

    static {
        // The table is sized by the enum at runtime, so a constant added later keeps 0 here: UDP
        // 1, SRT 2, RTMP 3, WELLARIA 4, RECORD_UPLOAD 5.
        int[] transportModes = new int[TransportMode.values().length];
        // Each store sits in its own try, so a constant missing from the enum at runtime raises
        // NoSuchFieldError only for that store. Its slot stays 0 while the others still fill in.
        try {
            transportModes[TransportMode.UDP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportModes[TransportMode.SRT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportModes[TransportMode.RTMP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportModes[TransportMode.WELLARIA.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportModes[TransportMode.RECORD_UPLOAD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$evdavio$streaming$TransportMode = transportModes;
        // This table is filled by fixed position, not by ordinal(): the first ConnectionPhase
        // constant maps to 1, the second to 2, and so on up to the fourth, which maps to 4. With
        // fewer than four constants a store throws ArrayIndexOutOfBoundsException, which the catch
        // does not handle, so class initialization fails.
        int[] phases = new int[ConnectionPhase.values().length];
        try {
            phases[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.CONNECTING;
            phases[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.CONNECTING;
            phases[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ConnectionPhase phase = ConnectionPhase.CONNECTING;
            phases[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        // Filled in the same positional way, with positions 0 to 5 mapping to 1 to 6, so
        // ModeSetting needs at least six constants for initialization to complete.
        int[] modes = new int[ModeSetting.values().length];
        try {
            modes[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSetting mode = ModeSetting.OFF;
            modes[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSetting mode = ModeSetting.OFF;
            modes[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSetting mode = ModeSetting.OFF;
            modes[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSetting mode = ModeSetting.OFF;
            modes[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSetting mode = ModeSetting.OFF;
            modes[5] = 6;
        } catch (NoSuchFieldError e) {
        }
        // Keyed by ordinal: DISCONNECTED 1, CONNECTING 2, CONNECTED 3, BROKEN 4.
        int[] srtStates = new int[SrtConnectionState.values().length];
        try {
            srtStates[SrtConnectionState.DISCONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            srtStates[SrtConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            srtStates[SrtConnectionState.CONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            srtStates[SrtConnectionState.BROKEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$ui$handlers$ConnectionPhase = phases;
    }
}
