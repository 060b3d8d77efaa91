package com.example.artc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A String map whose keys match in any letter case: keys are kept upper-cased, and lookups
 * upper-case the key they are given.
 */
public class CaseInsensitiveMap extends HashMap<String, String> {

    public void copyFromMap(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    @Override
    public String put(String key, String value) {
        return super.put(key.toUpperCase(Locale.ENGLISH), value);
    }

    @Override
    public String get(Object key) {
        return super.get(((String) key).toUpperCase(Locale.ENGLISH));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(((String) key).toUpperCase(Locale.ENGLISH));
    }
}
