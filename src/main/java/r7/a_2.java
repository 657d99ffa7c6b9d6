package r7;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** The JSON-java {@code JSONArray} under its obfuscated name, built on Android's org.json. */
public class a_2 extends JSONArray {

    /** JSON-java's element list, as a live read view of this array. */
    public final List<Object> d = new AbstractList<Object>() {
        @Override
        public Object get(int index) {
            return wrapAt(index);
        }

        @Override
        public int size() {
            return length();
        }
    };

    public a_2() {
        super();
    }

    public a_2(Collection collection) {
        super(collection);
    }

    public a_2(String json) throws JSONException {
        super(json);
    }

    private Object wrapAt(int index) {
        Object raw = opt(index);
        Object v = c_2.wrapIn(raw);
        if (v != raw) {
            try {
                put(index, v);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    /** put */
    public a_2 o(Object value) {
        put(value);
        return this;
    }

    /** getJSONObject */
    public c_2 k(int index) throws JSONException {
        Object v = wrapAt(index);
        if (v instanceof c_2) return (c_2) v;
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }
}
