package app.control;

import app.ml.MessageCodec;

/** Kind of a control message, with its wire string (read as value, wire and wireName). */
public enum MessageType {
    PING("ping"),
    PONG("pong"),
    EVENT("event"),
    REQUEST("request"),
    RESPONSE("response");

    /** The codec of these messages. */
    public static final MessageCodec Companion = new MessageCodec();

    public final String value;
    public final String wire;
    public final String wireName;

    MessageType(String value) {
        this.value = value;
        this.wire = value;
        this.wireName = value;
    }

    /** The type with this wire string, or null. */
    public static MessageType fromWire(String wire) {
        for (MessageType type : values()) {
            if (type.value.equals(wire)) {
                return type;
            }
        }
        return null;
    }
}
