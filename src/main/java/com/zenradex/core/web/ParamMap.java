/*
 * Request parameter map with a chainable add; WebService serializes it with Gson as the JSON
 * request body.
 */
package com.zenradex.core.web;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {

    public static ParamMap create() {
        return new ParamMap();
    }

    public ParamMap add(String key, Object value) {
        put(key, value);
        return this;
    }
}
