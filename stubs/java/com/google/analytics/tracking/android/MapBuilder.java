/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android): builds the parameter
 * map of one hit. Analytics is not served here.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builder of one hit's parameters. */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set(Fields.HIT_TYPE, "event")
                .set(Fields.EVENT_CATEGORY, category)
                .set(Fields.EVENT_ACTION, action)
                .set(Fields.EVENT_LABEL, label)
                .set(Fields.EVENT_VALUE, value == null ? null : Long.toString(value));
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set(Fields.HIT_TYPE, "appview");
    }

    /** A null value leaves the parameter out. */
    public MapBuilder set(String name, String value) {
        if (value != null) {
            map.put(name, value);
        } else {
            map.remove(name);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
