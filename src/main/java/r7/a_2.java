package r7;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/** The JSON-java {@code JSONArray} under its obfuscated name; {@code d} is its element list. */
public class a_2 {
    public final ArrayList<Object> d = new ArrayList<>();

    public a_2() {
    }

    a_2(JSONArray source) {
        for (int i = 0; i < source.length(); i++) d.add(c_2.wrapIn(source.opt(i)));
    }

    /** put */
    public a_2 o(Object value) {
        d.add(value);
        return this;
    }

    /** getJSONObject */
    public c_2 k(int index) throws JSONException {
        Object v = index >= 0 && index < d.size() ? d.get(index) : null;
        if (v instanceof c_2) return (c_2) v;
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    JSONArray toJSONArray() {
        JSONArray out = new JSONArray();
        for (Object v : d) out.put(c_2.wrapOut(v));
        return out;
    }

    @Override
    public String toString() {
        return toJSONArray().toString();
    }
}
