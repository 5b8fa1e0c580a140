// Stand-in for BlueMap's RGBA colour.
package de.bluecolored.bluemap.api.math;

import java.util.Locale;

/**
 * BlueMap's colour has getters for its channels, which this stub lacks.
 */
public class Color {

    private final int r, g, b;
    private final float a;

    public Color(int r, int g, int b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "#%02x%02x%02x@%.2f", r, g, b, a);
    }
}
