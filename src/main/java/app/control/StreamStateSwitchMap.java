/*
 * When the class loads, builds a table from each StreamState ordinal to a case number from 1 to 7,
 * for switch statements on StreamState. Each constant is written in its own try block, so a
 * constant missing at runtime is skipped and its slot keeps 0, which sends it to a switch's
 * default branch.
 */
package app.control;

import com.evdavio.streaming.StreamState;

/** Maps StreamState constants to switch case indices. */
public abstract class StreamStateSwitchMap {
    public static final int[] $SwitchMap$com$evdavio$streaming$StreamState;

    static {
        // Sized to the runtime count of StreamState values, so the lookup for every ordinal stays
        // in bounds; for example, STOPPED's slot holds 6.
        int[] table = new int[StreamState.values().length];
        try {
            table[StreamState.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            table[StreamState.STARTING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            table[StreamState.RECONNECTING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            table[StreamState.STREAMING.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            table[StreamState.STOPPING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            table[StreamState.STOPPED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            table[StreamState.ERROR.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$evdavio$streaming$StreamState = table;
    }
}
