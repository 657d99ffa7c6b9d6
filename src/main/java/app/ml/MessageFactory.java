package app.ml;

import app.control.ResponseMessage;

/** The control message codec under the name WellariaControlClient uses (see MessageCodec). */
public final class MessageFactory {
    private MessageFactory() {}

    public static ResponseMessage error(String id, int code, String message) {
        return MessageCodec.errorResponse(id, code, message);
    }
}
