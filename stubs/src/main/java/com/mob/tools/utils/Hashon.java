/* Stand-in for the helper SDK's JSON helper (no registry serves that SDK), over org.json. */
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {

    public String fromHashMap(HashMap<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /** Nested objects become HashMaps and arrays ArrayLists; whole numbers are Integer where they fit.
     * Text that is no JSON object gives null. */
    public <T> HashMap<String, T> fromJson(String json) {
        try {
            return (HashMap<String, T>) toJava(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJava(obj.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
