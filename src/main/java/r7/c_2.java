package r7;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON-java {@code JSONObject} under its obfuscated name, built on Android's org.json.
 * Nested objects and arrays are handed out as {@code c_2} / {@link a_2}.
 */
public class c_2 extends JSONObject {

    /** JSON-java's backing map, as a read view of this object's members. */
    public final Map<String, Object> a = new java.util.AbstractMap<String, Object>() {
        @Override
        public boolean containsKey(Object key) {
            return key instanceof String && has((String) key);
        }

        @Override
        public Object get(Object key) {
            return key instanceof String ? c_2.this.a((String) key) : null;
        }

        @Override
        public java.util.Set<Entry<String, Object>> entrySet() {
            java.util.Set<Entry<String, Object>> out = new java.util.LinkedHashSet<>();
            java.util.Iterator<String> it = keys();
            while (it.hasNext()) {
                String k = it.next();
                out.add(new java.util.AbstractMap.SimpleImmutableEntry<>(k, c_2.this.a(k)));
            }
            return out;
        }
    };

    public c_2() {
        super();
    }

    public c_2(Map map) {
        super(map);
    }

    public c_2(String source) throws JSONException {
        super(source);
    }

    static Object wrapIn(Object value) {
        if (value instanceof c_2 || value instanceof a_2) return value;
        try {
            if (value instanceof JSONObject) return new c_2(value.toString());
            if (value instanceof JSONArray) return new a_2(value.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return value;
    }

    private Object wrapAt(String key) {
        Object raw = opt(key);
        Object v = wrapIn(raw);
        if (v != raw) t(key, v);
        return v;
    }

    /** optJSONObject */
    public c_2 n(String key) {
        Object v = wrapAt(key);
        return v instanceof c_2 ? (c_2) v : null;
    }

    /** optJSONArray */
    public a_2 m(String key) {
        Object v = wrapAt(key);
        return v instanceof a_2 ? (a_2) v : null;
    }

    /** put */
    public c_2 t(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** put(boolean) */
    public c_2 u(String key, boolean value) {
        return t(key, value);
    }

    /** optString */
    public String q(String key, String defaultValue) {
        Object v = opt(key);
        return v == null || v == JSONObject.NULL ? defaultValue : v.toString();
    }

    /** optInt (arguments in R8's order: default first) */
    public int l(int defaultValue, String key) {
        return optInt(key, defaultValue);
    }

    /** optBoolean */
    public boolean k(String key, boolean defaultValue) {
        return optBoolean(key, defaultValue);
    }

    /** optLong */
    public long o(String key, long defaultValue) {
        return optLong(key, defaultValue);
    }

    /** getString */
    public String h(String key) throws JSONException {
        return getString(key);
    }

    /** getInt */
    public int e(String key) throws JSONException {
        return getInt(key);
    }

    /** getLong */
    public long g(String key) throws JSONException {
        return getLong(key);
    }

    /** getBoolean */
    public boolean d(String key) throws JSONException {
        return getBoolean(key);
    }

    /** getJSONArray */
    public a_2 f(String key) throws JSONException {
        getJSONArray(key);
        return m(key);
    }

    /** opt */
    public Object a(String key) {
        return wrapAt(key);
    }

    /** optNumber: a number, or a string that parses as one; null otherwise. */
    public Number p(String key) {
        Object v = opt(key);
        if (v instanceof Number) return (Number) v;
        if (v instanceof String) {
            try {
                return Double.valueOf((String) v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** write(writer, indentFactor, indent) */
    public Writer B(Writer writer, int indentFactor, int indent) throws JSONException {
        try {
            writer.write(indentFactor > 0 ? toString(indentFactor) : toString());
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
        return writer;
    }

    /** wrongValueFormatException */
    public static JSONException D(String key, String valueType, Object value, Throwable cause) {
        JSONException e = new JSONException(
                "JSONObject[" + quote(key) + "] is not a " + valueType + " (" + value + ").");
        if (cause != null) e.initCause(cause);
        return e;
    }
}
