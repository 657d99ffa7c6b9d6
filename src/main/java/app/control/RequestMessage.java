/*
 * Immutable request holding an id, a method name, a params map and a creation timestamp. toMap
 * serializes it with type set to the REQUEST value.
 */
package app.control;

import java.util.Map;

import app.protocol.Message;

import app.ml.ke;

public final class RequestMessage extends Message {
    public final String id;
    public final String method;
    public final Map params;
    public final long timestamp;
    public final MessageType type;

    public RequestMessage(String id, String method, Map params, long timestamp) {
        this.id = id;
        this.method = method;
        this.params = params;
        this.timestamp = timestamp;
        this.type = MessageType.REQUEST;
    }

    /**
     * Stamps the request with the current time in milliseconds.
     */
    public RequestMessage(String id, String method, Map params) {
        this(id, method, params, System.currentTimeMillis());
    }

    @Override
    public final r7.c_2 toMap() {
        r7.c_2 jsonObject = new r7.c_2();
        jsonObject.t("type", this.type.value);
        jsonObject.t("id", this.id);
        jsonObject.t("method", this.method);
        // Params are wrapped in a nested JSON object rather than added as top-level keys.
        jsonObject.t("params", new r7.c_2(this.params));
        jsonObject.t("timestamp", this.timestamp);
        return jsonObject;
    }

    public final String getId() {
        return this.id;
    }

    public final String getMethod() {
        return this.method;
    }

    public final Map getParams() {
        return this.params;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RequestMessage)) {
            return false;
        }
        RequestMessage requestMessage = (RequestMessage) other;
        // The timestamp takes part, so two requests alike in id, method and params but built in
        // different milliseconds are not equal.
        return ke.b(this.id, requestMessage.id) && ke.b(this.method, requestMessage.method) && ke.b(this.params, requestMessage.params) && this.timestamp == requestMessage.timestamp;
    }

    @Override
    public final int hashCode() {
        // id, method and params must be non-null here, or hashCode throws; type is left out, as it
        // is in equals.
        return (((((this.id.hashCode() * 31) + this.method.hashCode()) * 31) + this.params.hashCode()) * 31) + Long.hashCode(this.timestamp);
    }

    @Override
    public final String toString() {
        return "RequestMessage(id=" + this.id + ", method=" + this.method + ", params=" + this.params + ", timestamp=" + this.timestamp + ')';
    }
}
