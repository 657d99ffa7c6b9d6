/*
 * Parsed SRT destination holding a host, a port and three optional parts: stream id, passphrase
 * and latency. equals compares all five fields, and in hashCode each null optional part
 * contributes 0.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.mlkit.internal.ParsedDestination;

import app.ml.ke;

public final class SrtEndpoint extends ParsedDestination {

    public final String host;
    public final Integer latency;
    public final String passphrase;
    public final int port;
    public final String streamId;

    /**
     * Arguments come in the order host, port, streamId, passphrase, latency. Only host is
     * dereferenced later, by hashCode.
     */
    public SrtEndpoint(String str, int i, String str2, String str3, Integer num) {
        this.host = str;
        this.port = i;
        this.streamId = str2;
        this.passphrase = str3;
        this.latency = num;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrtEndpoint srtEndpoint)) {
            return false;
        }
        if (!ke.b(this.host, srtEndpoint.host)) {
            return false;
        }
        if (this.port != srtEndpoint.port) {
            return false;
        }
        if (!ke.b(this.streamId, srtEndpoint.streamId) || !ke.b(this.passphrase, srtEndpoint.passphrase)) {
            return false;
        }
        if (!ke.b(this.latency, srtEndpoint.latency)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines port with host.hashCode() times 31. host must be non-null here or hashCode
        // throws NullPointerException.
        int hash = a_2.D(this.port, this.host.hashCode() * 31, 31);
        String str = this.streamId;
        int fieldHash = 0;
        if (str == null) {
            fieldHash = 0;
        } else {
            fieldHash = str.hashCode();
        }
        // Each optional part is added and the running value multiplied by 31 before the next part
        // is added.
        int i = (hash + fieldHash) * 31;
        String str2 = this.passphrase;
        int latencyHash = 0;
        if (str2 == null) {
            fieldHash = 0;
        } else {
            fieldHash = str2.hashCode();
        }
        int i2 = (i + fieldHash) * 31;
        Integer num = this.latency;
        if (num != null) {
            latencyHash = num.hashCode();
        }
        // Example: with streamId, passphrase and latency all null the result is ((hash + 0) * 31 +
        // 0) * 31 + 0, which is hash * 961, with int overflow wrapping as usual.
        return i2 + latencyHash;
    }

    @Override
    public final String toString() {
        // The text starts with Srt( rather than the class name and prints all five fields in
        // constructor order.
        StringBuilder sb = new StringBuilder("Srt(host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", streamId=");
        sb.append(this.streamId);
        sb.append(", passphrase=");
        sb.append(this.passphrase);
        sb.append(", latency=");
        sb.append(this.latency);
        sb.append(")");
        return sb.toString();
    }
}
