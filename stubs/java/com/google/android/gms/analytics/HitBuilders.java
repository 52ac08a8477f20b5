// Stand-in for Google Analytics' HitBuilders: builders for the hits the app sends. Tracker records
// nothing, so a built hit is an empty map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Every setter here ignores its argument and each build returns a new empty map, unlike the Google
 * Analytics builders, which put each field set into the hit they build.
 */
public final class HitBuilders {
    private HitBuilders() {
    }

    public static class EventBuilder {
        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public EventBuilder setValue(long value) {
            return this;
        }

        public EventBuilder setCampaignParamsFromUrl(String url) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }

    public static class TimingBuilder {
        public TimingBuilder setCategory(String category) {
            return this;
        }

        public TimingBuilder setValue(long value) {
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            return this;
        }

        public TimingBuilder setLabel(String label) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }

    public static class ExceptionBuilder {
        public ExceptionBuilder setDescription(String description) {
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
