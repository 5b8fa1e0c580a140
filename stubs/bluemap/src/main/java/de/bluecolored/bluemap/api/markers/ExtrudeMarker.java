// Stand-in for BlueMap's extrude marker (a shape extruded between two heights) and its builder.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

/**
 * No position, line width or getters here; BlueMap's extrude marker has all three, and its builder
 * can set the line width.
 */
public class ExtrudeMarker extends Marker {

    private final Shape shape;
    private final float shapeMinY, shapeMaxY;
    private boolean depthTest = true;
    private Color lineColor = new Color(255, 0, 0, 1f), fillColor = new Color(200, 0, 0, 0.3f);

    public ExtrudeMarker(String label, Shape shape, float shapeMinY, float shapeMaxY) {
        super("extrude", label);
        this.shape = shape;
        this.shapeMinY = shapeMinY;
        this.shapeMaxY = shapeMaxY;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return super.toString() + " corners=" + shape + " y=" + shapeMinY + ".." + shapeMaxY
                + " fill=" + fillColor + " line=" + lineColor + " depthTest=" + depthTest;
    }

    public static class Builder {
        private String label;
        private Shape shape;
        private float minY, maxY;
        private Color lineColor, fillColor;
        private Boolean depthTest;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder shape(Shape shape, float minY, float maxY) {
            this.shape = shape;
            this.minY = minY;
            this.maxY = maxY;
            return this;
        }

        public Builder lineColor(Color color) {
            this.lineColor = color;
            return this;
        }

        public Builder fillColor(Color color) {
            this.fillColor = color;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            this.depthTest = enabled;
            return this;
        }

        public ExtrudeMarker build() {
            if (label == null || shape == null) throw new IllegalStateException("label and shape are required");
            ExtrudeMarker m = new ExtrudeMarker(label, shape, minY, maxY);
            if (lineColor != null) m.lineColor = lineColor;
            if (fillColor != null) m.fillColor = fillColor;
            if (depthTest != null) m.depthTest = depthTest;
            return m;
        }
    }
}
