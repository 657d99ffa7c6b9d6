package app.util;

import app.control.ResponseMessage;
import app.ml.MessageCodec;
import app.protocol.Message;

/** The control message codec under the name MCRBox's message handler uses (see app.ml.MessageCodec). */
public final class MessageParser {
    private MessageParser() {}

    public static Message parse(String text) {
        return (Message) MessageCodec.parse(text);
    }

    public static ResponseMessage errorResponse(String id, int code, String message) {
        return MessageCodec.errorResponse(id, code, message);
    }
}
