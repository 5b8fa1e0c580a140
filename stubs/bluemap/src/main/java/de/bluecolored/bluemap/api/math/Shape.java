// Stand-in for BlueMap's 2D shape (x/z points).
package de.bluecolored.bluemap.api.math;

import java.util.Locale;

/**
 * Bare x and z arrays with no accessors; BlueMap's shape holds Vector2d points that it exposes.
 */
public class Shape {

    private final double[] xs, zs;

    private Shape(double[] xs, double[] zs) {
        this.xs = xs;
        this.zs = zs;
    }

    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(new double[]{x1, x2, x2, x1}, new double[]{z1, z1, z2, z2});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.length; i++) sb.append(String.format(Locale.ROOT, "%s(%.1f,%.1f)", i == 0 ? "" : " ", xs[i], zs[i]));
        return sb.toString();
    }
}
