package network;

/** Kotlin {@code Pair} as the decompiled files use it: public {@code first}/{@code second}. */
public final class NetworkCallbackEntry {
    public final Object first;
    public final Object second;

    public NetworkCallbackEntry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object component1() {
        return first;
    }

    public Object component2() {
        return second;
    }
}
