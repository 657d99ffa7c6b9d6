package r7;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

/** The bundled JSON-java JSONArray under the short name the decompiled files use, on org.json. */
public class a_2 extends JSONArray {

    /** myArrayList: a live view of the elements. */
    public final List<Object> d = new AbstractList<Object>() {
        @Override
        public Object get(int index) {
            return opt(index);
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

    /** put(value). */
    public a_2 o(Object value) {
        put(value);
        return this;
    }
}
