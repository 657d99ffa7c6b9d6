/*
 * Static table that maps each StreamState constant's ordinal to a case number in the order
 * written, STARTING 1 through STOPPED 5. Slots for other constants stay 0. A constant missing at
 * run time is skipped through the NoSuchFieldError catch instead of failing class initialization.
 */
package app.ui.handlers;

import com.evdavio.streaming.StreamState;

public abstract class StreamStateSwitchMap {
    public static final int[] $SwitchMap$com$evdavio$streaming$StreamState;

    static {
        int[] stateMap = new int[StreamState.values().length];
        try {
            stateMap[StreamState.STARTING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            stateMap[StreamState.STREAMING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            stateMap[StreamState.RECONNECTING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            stateMap[StreamState.ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            stateMap[StreamState.STOPPED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$evdavio$streaming$StreamState = stateMap;
    }
}
