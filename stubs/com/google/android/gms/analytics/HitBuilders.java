/*
 * Stand-in for Google Analytics' HitBuilders: each builder gathers a hit's fields, and build gives
 * them as a map for Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {
    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mFields = new TreeMap<>();

        /**
         * Keys here are plain names such as "type" and "category", unlike Google Analytics, whose
         * builders use parameter keys such as "&t" and "&ec".
         */
        protected HitBuilder(String hitType) {
            set("type", hitType);
        }

        protected T set(String field, String value) {
            mFields.put(field, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new TreeMap<>(mFields);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }
    }
}
