package app.ml;

import app.control.ControlError;
import app.control.EventMessage;
import app.control.MessageType;
import app.control.PingMessage;
import app.control.PongMessage;
import app.control.RequestMessage;
import app.control.ResponseMessage;
import app.mlkit.internal.ControlMessage;
import app.protocol.Message;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Reads and builds the control messages' JSON: {"type": ..., ...}. */
public final class MessageCodec {

    /** The message in this text, or null when it is no JSON object or has no known type. */
    public static ControlMessage parse(String text) {
        return decode(text);
    }

    static Message decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            MessageType type = MessageType.fromWire(json.optString("type", ""));
            if (type == null) {
                return null;
            }
            long timestamp = json.optLong("timestamp", System.currentTimeMillis());
            switch (type) {
                case PING:
                    return new PingMessage(timestamp);
                case PONG:
                    return new PongMessage(timestamp);
                case EVENT:
                    return new EventMessage(json.getString("event"), toMap(json.optJSONObject("data")), timestamp);
                case REQUEST:
                    return new RequestMessage(json.getString("id"), json.getString("method"), toMap(json.optJSONObject("params")), timestamp);
                default: {
                    JSONObject result = json.optJSONObject("result");
                    JSONObject error = json.optJSONObject("error");
                    ControlError controlError = error == null ? null : new ControlError(error.optInt("code"), error.optString("message", ""));
                    return new ResponseMessage(json.optString("id", ""), result == null ? null : toMap(result), controlError, timestamp);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** An event whose data carries the level and the message. */
    public static ControlMessage buildEvent(String event, int level, String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("level", level);
        data.put("message", message);
        return new EventMessage(event, data, System.currentTimeMillis());
    }

    /** An error response: {"error": {code, message}} and no result. */
    public static ResponseMessage errorResponse(String id, int code, String message) {
        return new ResponseMessage(id, null, new ControlError(code, message), 10);
    }

    /** A JSON object as a Map, nested objects and arrays as Maps and Lists; null gives an empty map. */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
