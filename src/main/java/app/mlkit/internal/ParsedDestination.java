package app.mlkit.internal;

/** A streaming destination parsed from a pasted URL: an SRT endpoint or an RTMP stream (app.ui.handlers). */
public abstract class ParsedDestination {
}
