// Stand-in for Capacitor's com.getcapacitor.JSObject: a JSON object whose puts and gets throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    /** A null value removes the key, as in JSONObject. */
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return this;
    }

    /** The string under key, or null when there is none. */
    @Override
    public String getString(String key) {
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }

    /** The number under key as an Integer, or null when there is none. */
    public Integer getInteger(String key) {
        Object value = opt(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }
}
