/*
 * Value type for the RTMP destination parts scheme, host, port, application and stream key, one of
 * the ParsedDestination forms. equals requires all five fields to match, and hashCode combines the
 * same five starting from scheme.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.mlkit.internal.ParsedDestination;

import app.ml.ke;

/* An RTMP destination parsed from user input. */
public final class StreamDetails extends ParsedDestination {

    public final String application;
    public final String host;
    public final int port;
    public final String scheme;
    public final String streamKey;

    /**
     * Arguments come in the order scheme, host, port, application, streamKey.
     */
    public StreamDetails(String str, String str2, int i, String str3, String str4) {
        this.scheme = str;
        this.host = str2;
        this.port = i;
        this.application = str3;
        this.streamKey = str4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamDetails streamDetails)) {
            return false;
        }
        if (!ke.b(this.scheme, streamDetails.scheme) || !ke.b(this.host, streamDetails.host)) {
            return false;
        }
        if (this.port != streamDetails.port) {
            return false;
        }
        if (!ke.b(this.application, streamDetails.application) || !ke.b(this.streamKey, streamDetails.streamKey)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = a_2.i(this.host, this.scheme.hashCode() * 31, 31);
        // scheme.hashCode() and streamKey.hashCode() are called directly, so both must be non-null
        // for hashCode to succeed.
        return this.streamKey.hashCode() + a_2.i(this.application, a_2.D(this.port, hash, 31), 31);
    }

    @Override
    public final String toString() {
        // The text begins with Rtmp( rather than the class name and lists all five fields in
        // constructor order.
        StringBuilder sb = new StringBuilder("Rtmp(scheme=");
        sb.append(this.scheme);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", application=");
        sb.append(this.application);
        sb.append(", streamKey=");
        return a_2.p(sb, this.streamKey, ")");
    }
}
