// Stand-in for BlueMap's marker base class: its label.
package de.bluecolored.bluemap.api.markers;

/**
 * Only type and label here; BlueMap's marker also has a position.
 */
public abstract class Marker {

    private final String type;
    private String label;

    protected Marker(String type, String label) {
        this.type = type;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return type + " \"" + label + "\"";
    }
}
