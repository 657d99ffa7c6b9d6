/*
 * Holds host, port, token and name for one connection, with equals, hashCode and toString over all
 * four fields.
 */
package app.control;

import java.util.Objects;

/** Connection details for an MCR Box. */
public final class McrBoxConnectionInfo {
    public final String host;
    public final int port;
    public final String token;
    public final String name;

    public McrBoxConnectionInfo(String host, int port, String token, String name) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof McrBoxConnectionInfo)) {
            return false;
        }
        McrBoxConnectionInfo other = (McrBoxConnectionInfo) o;
        // Objects.equals lets null strings match null strings.
        if (!Objects.equals(host, other.host)) {
            return false;
        }
        // Port is compared as a plain int, so 80 and 8080 differ even when every string matches.
        if (port != other.port) {
            return false;
        }
        if (!Objects.equals(token, other.token)) {
            return false;
        }
        if (!Objects.equals(name, other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on host, token and name directly, so any null field throws here, even
        // though equals accepts nulls. The same fields give the same hash by the multiply-by-31
        // chain.
        int result = host.hashCode() * 31;
        result = (Integer.hashCode(port) + result) * 31;
        result = (token.hashCode() + result) * 31;
        return name.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The prefix is spelled MCRBoxConnectionInfo, unlike the class name, so text that searches
        // logs needs that spelling.
        return "MCRBoxConnectionInfo(host=" + host + ", port=" + port + ", token=" + token + ", name=" + name + ")";
    }
}
