package r7;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The bundled JSON-java JSONObject under the short name the decompiled files use, on org.json. */
public class c_2 extends JSONObject {

    public c_2() {
        super();
    }

    public c_2(Map map) {
        super(map);
    }

    public c_2(String json) throws JSONException {
        super(json);
    }

    /** put(key, value). */
    public c_2 t(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /** put(key, boolean). */
    public c_2 u(String key, boolean value) {
        return t(key, value);
    }

    /** optJSONObject(key). */
    public c_2 n(String key) {
        Object value = opt(key);
        if (value instanceof c_2) {
            return (c_2) value;
        }
        if (value instanceof JSONObject) {
            try {
                return new c_2(value.toString());
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /** optJSONArray(key). */
    public a_2 m(String key) {
        Object value = opt(key);
        if (value instanceof a_2) {
            return (a_2) value;
        }
        if (value instanceof JSONArray) {
            try {
                return new a_2(value.toString());
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
}
