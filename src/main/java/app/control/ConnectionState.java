package app.control;

/** State of the MCRBox control connection (MCRBoxClient). */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
