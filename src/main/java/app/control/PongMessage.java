/*
 * A pong message that holds only a timestamp, with type fixed to PONG. a() writes type and
 * timestamp into a new c_2. equals and hashCode use only the timestamp, because type is the same
 * for every instance.
 */
package app.control;

import app.mlkit.internal.i0_2;

import r7.c_2;

/** Heartbeat pong message. */
public final class PongMessage extends i0_2 {

    public final long timestamp;
    public final MessageType type;

    public PongMessage(long timestamp) {
        this.timestamp = timestamp;
        this.type = MessageType.PONG;
    }

    @Override
    public final c_2 a() {
        c_2 map = new c_2();
        // Stores the enum's value field, not the enum constant itself.
        map.t("type", type.value);
        map.t("timestamp", timestamp);
        return map;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PongMessage)) {
            return false;
        }
        PongMessage other = (PongMessage) o;
        // Two pongs are equal exactly when their timestamps match; a ping with the same timestamp
        // is never equal, because of the instanceof check.
        return timestamp == other.timestamp;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(timestamp);
    }

    @Override
    public final String toString() {
        return "PongMessage(timestamp=" + timestamp + ")";
    }
}
