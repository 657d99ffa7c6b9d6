package app.control;

/**
 * State of the Wellaria control connection (WellariaControlClient). reconcileConnection goes by
 * the ordinal: IDLE (0) and RECONNECTING (5) open a socket, 1 to 4 keep the current one.
 */
public enum ControlConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    PENDING,
    ERROR,
    RECONNECTING
}
