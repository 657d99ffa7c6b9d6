package app.protocol;

import app.mlkit.internal.ControlMessage;
import app.mlkit.internal.OutboundMessage;

/**
 * Base of the control messages (request, response, ping, pong, event). The files name it
 * app.protocol.Message (toMap), app.mlkit.internal.i0_2 (a), ControlMessage and OutboundMessage
 * (toJson); all of these are this class.
 */
public abstract class Message implements ControlMessage, OutboundMessage {

    /** The message as its JSON object. */
    public abstract r7.c_2 toMap();

    @Override
    public final r7.c_2 toJson() {
        return toMap();
    }
}
