/*
 * An event message that carries a name, a data map and a timestamp, with type always set to EVENT.
 * a() writes type, event, data and timestamp into a new c_2, and passes data through g1_2.k before
 * storing it. equals and hashCode use event, data and timestamp but not type, because type is the
 * same for every instance.
 */
package app.control;

import java.util.Map;
import java.util.Objects;

import app.mlkit.internal.g1_2;

import app.mlkit.internal.i0_2;

import r7.c_2;

/** Named event with a data payload. */
public final class EventMessage extends i0_2 {

    public final String event;
    public final Map<String, Object> data;
    public final long timestamp;
    public final MessageType type;

    public EventMessage(String event, Map<String, Object> data, long timestamp) {
        this.event = event;
        this.data = data;
        this.timestamp = timestamp;
        this.type = MessageType.EVENT;
    }

    @Override
    public final c_2 a() {
        c_2 map = new c_2();
        map.t("type", type.value);
        map.t("event", event);
        // Stores the result of g1_2.k(data), not the raw map.
        map.t("data", g1_2.k(data));
        map.t("timestamp", timestamp);
        return map;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventMessage)) {
            return false;
        }
        EventMessage other = (EventMessage) o;
        if (!Objects.equals(event, other.event)) {
            return false;
        }
        // Compares the maps by content; two null maps count as equal.
        if (!Objects.equals(data, other.data)) {
            return false;
        }
        return timestamp == other.timestamp;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on event and data directly, so a null in either throws here, even though
        // equals accepts nulls.
        int result = event.hashCode() * 31;
        result = (data.hashCode() + result) * 31;
        return Long.hashCode(timestamp) + result;
    }

    @Override
    public final String toString() {
        return "EventMessage(event=" + event + ", data=" + data + ", timestamp=" + timestamp + ")";
    }
}
