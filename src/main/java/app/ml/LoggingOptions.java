/*
 * Immutable value holding a library name, a logging switch and an event type number. Its equals,
 * hashCode and toString are all derived from those three fields.
 */
package app.ml;

import support.LogWriter;

public final class LoggingOptions {

    public final String libraryName;
    public final boolean enableFirelog;
    public final int firelogEventType;

    public LoggingOptions(String str, boolean z, int i) {
        this.libraryName = str;
        this.enableFirelog = z;
        this.firelogEventType = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LoggingOptions)) {
            return false;
        }
        LoggingOptions options = (LoggingOptions) obj;
        // libraryName must be non-null, here and in hashCode, or these methods throw
        // NullPointerException.
        return this.libraryName.equals(options.libraryName) && this.enableFirelog == options.enableFirelog && this.firelogEventType == options.firelogEventType;
    }

    @Override
    public final int hashCode() {
        // Mixes the three fields with the multiplier 1000003. The boolean contributes 1231 when
        // true and 1237 when false, the same values Boolean.hashCode uses, so equal options always
        // hash alike.
        return ((((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ (true != this.enableFirelog ? 1237 : 1231)) * 1000003) ^ this.firelogEventType;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MLKitLoggingOptions{libraryName=");
        sb.append(this.libraryName);
        sb.append(", enableFirelog=");
        sb.append(this.enableFirelog);
        sb.append(", firelogEventType=");
        // The label text is followed by each field as name=value, and LogWriter.finish closes the
        // string with the event type and a brace.
        return LogWriter.finish(sb, this.firelogEventType, "}");
    }
}
