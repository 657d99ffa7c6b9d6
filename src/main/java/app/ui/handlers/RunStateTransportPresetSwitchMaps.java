/*
 * Builds static lookup tables that turn an enum constant's ordinal into a dense case number (1, 2,
 * 3, ...) for switch statements elsewhere. Each table is sized to the enum's values() length at
 * run time. Each slot is filled in its own try block that swallows NoSuchFieldError, so a constant
 * missing at run time leaves its slot at 0 instead of failing class initialization. All the tables
 * are built once, in the static block, the first time the class is used, and they are read through
 * the public static fields.
 */
package app.ui.handlers;

import app.state.RunState;
import com.evdavio.billing.SubscriptionTier;
import com.evdavio.streaming.EncoderPreset;
import com.evdavio.streaming.TransportMode;

public abstract class RunStateTransportPresetSwitchMaps {
    /**
     * Indexed by RunState ordinal; a slot holding 0 means no case number was assigned to that
     * constant.
     */
    public static final int[] $SwitchMap$app$state$RunState;
    public static final int[] $SwitchMap$com$evdavio$streaming$TransportMode;
    public static final int[] $SwitchMap$com$evdavio$streaming$EncoderPreset;

    static {
        // RunState slots are written by fixed index 0 to 5 rather than looked up through
        // ordinal(), so slot k gets case k+1; for example, the constant with ordinal 2 maps to
        // case 3.
        int[] runStateMap = new int[RunState.values().length];
        try {
            runStateMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            RunState state = RunState.IDLE;
            runStateMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            RunState state = RunState.IDLE;
            runStateMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            RunState state = RunState.IDLE;
            runStateMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            RunState state = RunState.IDLE;
            runStateMap[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            RunState state = RunState.IDLE;
            runStateMap[5] = 6;
        } catch (NoSuchFieldError e) {
        }
        int[] tierMap = new int[SubscriptionTier.values().length];
        try {
            tierMap[SubscriptionTier.FREE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            tierMap[SubscriptionTier.PRO_PLAY_STORE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            tierMap[SubscriptionTier.PRO_API_KEY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // this field receives the RunState mapping
        $SwitchMap$app$state$RunState = runStateMap;
        // TransportMode cases follow the order written here, SRT 1 through RECORD_UPLOAD 5. A
        // switch on this table must use these numbers, not the raw ordinals.
        int[] transportMap = new int[TransportMode.values().length];
        try {
            transportMap[TransportMode.SRT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportMap[TransportMode.UDP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportMap[TransportMode.RTMP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportMap[TransportMode.WELLARIA.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            transportMap[TransportMode.RECORD_UPLOAD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$evdavio$streaming$TransportMode = transportMap;
        // EncoderPreset cases run from ULTRAFAST 1 to VERYSLOW 9 in the order written. Each slot
        // is found through ordinal(), so reordering the enum moves the slots but keeps each
        // constant's case number.
        int[] presetMap = new int[EncoderPreset.values().length];
        try {
            presetMap[EncoderPreset.ULTRAFAST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.SUPERFAST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.VERYFAST.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.FASTER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.FAST.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.MEDIUM.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.SLOW.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.SLOWER.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            presetMap[EncoderPreset.VERYSLOW.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$evdavio$streaming$EncoderPreset = presetMap;
        int[] routingMap = new int[RoutingMode.values().length];
        try {
            routingMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            RoutingMode mode = RoutingMode.DIRECT;
            routingMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
