/*
 * Reply to a request, carrying a result map, an error, or both, plus a timestamp. toMap writes
 * only the parts that are present.
 */
package app.control;

import java.util.Map;

import app.protocol.Message;
import app.protocol.ResultMapper;

import app.ml.ke;

public final class ResponseMessage extends Message {
    public final String id;
    public final Map result;
    public final ControlError error;
    public final long timestamp;
    public final MessageType type;

    public ResponseMessage(String id, Map result, ControlError error, long timestamp) {
        super();
        this.id = id;
        this.result = result;
        this.error = error;
        this.timestamp = timestamp;
        this.type = MessageType.RESPONSE;
    }

    // Bits of mask select defaults: 2 = no result, 4 = no error, 8 = current time as timestamp
    public ResponseMessage(String id, Map result, ControlError error, int mask) {
        // For example, mask 10 (2 plus 8) drops the result, keeps the error and stamps the current
        // time. Mask 0 keeps both as passed, with timestamp 0.
        this(id, (mask & 2) != 0 ? null : result, (mask & 4) != 0 ? null : error, (mask & 8) != 0 ? System.currentTimeMillis() : 0L);
    }

    @Override
    public final r7.c_2 toMap() {
        r7.c_2 jsonObject = new r7.c_2();
        jsonObject.t("type", this.type.value);
        jsonObject.t("id", this.id);
        Map map = this.result;
        if (map != null) {
            // Result values go through ResultMapper.toJson instead of being put in raw.
            jsonObject.t("result", ResultMapper.toJson(map));
        }
        ControlError controlError = this.error;
        if (controlError != null) {
            // The error becomes a nested object with only code and message.
            r7.c_2 jsonObject2 = new r7.c_2();
            jsonObject2.t("code", controlError.code);
            jsonObject2.t("message", controlError.message);
            jsonObject.t("error", jsonObject2);
        }
        // The timestamp is always written; it is 0 when the mask constructor was called without
        // bit 8.
        jsonObject.t("timestamp", this.timestamp);
        return jsonObject;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResponseMessage)) {
            return false;
        }
        ResponseMessage responseMessage = (ResponseMessage) other;
        return ke.b(this.id, responseMessage.id) && ke.b(this.result, responseMessage.result) && ke.b(this.error, responseMessage.error) && this.timestamp == responseMessage.timestamp;
    }

    @Override
    public final int hashCode() {
        // A null result or error contributes 0, so a response with only one of them still hashes;
        // id must be non-null.
        int iHashCode = this.id.hashCode() * 31;
        Map map = this.result;
        int iHashCode2 = (iHashCode + (map == null ? 0 : map.hashCode())) * 31;
        ControlError controlError = this.error;
        return ((iHashCode2 + (controlError != null ? controlError.hashCode() : 0)) * 31) + Long.hashCode(this.timestamp);
    }

    @Override
    public final String toString() {
        return "ResponseMessage(id=" + this.id + ", result=" + this.result + ", error=" + this.error + ", timestamp=" + this.timestamp + ')';
    }
}
