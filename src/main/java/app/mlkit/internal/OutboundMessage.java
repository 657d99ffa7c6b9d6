package app.mlkit.internal;

/** A control message (app.protocol.Message) under the name the control clients' send methods use. */
public interface OutboundMessage {

    r7.c_2 toJson();
}
