// Stand-in for BlueMap's marker set: its markers and the builder BluemapBridge uses.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * There are no getters or setters for the label and flags, and no put, get or remove shortcuts,
 * all of which BlueMap's marker set has.
 */
public class MarkerSet {

    private final String label;
    private final boolean toggleable, defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "\"" + label + "\" toggleable=" + toggleable + " hidden=" + defaultHidden + " markers=" + markers.size();
    }

    public static class Builder {
        private String label;
        private Boolean toggleable, defaultHidden;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(Boolean toggleable) {
            this.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(Boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public MarkerSet build() {
            if (label == null) throw new IllegalStateException("label missing");
            return new MarkerSet(label, toggleable == null || toggleable, defaultHidden != null && defaultHidden);
        }
    }
}
