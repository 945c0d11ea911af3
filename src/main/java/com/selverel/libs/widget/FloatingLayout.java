package com.selverel.libs.widget;

import android.view.View;
import android.view.ViewParent;

import com.selverel.math.Polygon;

/**
 * Outlines of views as polygons, and their mapping between the coordinates of a view and one of
 * its ancestors.
 */
public class FloatingLayout {

    /**
     * The view's outline in its own coordinates: vertices 0 to 3 are its top-left, top-right,
     * bottom-right and bottom-left corners.
     */
    public static Polygon viewPolygon(View view) {
        Polygon polygon = new Polygon(4);
        polygon.set(0, 0, 0);
        polygon.set(1, view.getWidth(), 0);
        polygon.set(2, view.getWidth(), view.getHeight());
        polygon.set(3, 0, view.getHeight());
        return polygon;
    }

    /**
     * Maps the polygon, given in the coordinates of view, into the coordinates of ancestor (in
     * place), through each view's transform, position and its parent's scroll.
     *
     * @throws IllegalArgumentException when ancestor is not an ancestor of view (or view itself)
     */
    public static void polygonInView(View view, View ancestor, Polygon polygon) {
        float[] pts = new float[polygon.size() * 2];
        for (int i = 0; i < polygon.size(); i++) {
            pts[2 * i] = (float) polygon.getX(i);
            pts[2 * i + 1] = (float) polygon.getY(i);
        }
        View v = view;
        while (v != ancestor) {
            ViewParent parent = v.getParent();
            if (!(parent instanceof View)) {
                throw new IllegalArgumentException("not an ancestor of the view: " + ancestor);
            }
            View p = (View) parent;
            if (!v.getMatrix().isIdentity()) {
                v.getMatrix().mapPoints(pts);
            }
            float dx = v.getLeft() - p.getScrollX();
            float dy = v.getTop() - p.getScrollY();
            for (int i = 0; i < pts.length; i += 2) {
                pts[i] += dx;
                pts[i + 1] += dy;
            }
            v = p;
        }
        for (int i = 0; i < polygon.size(); i++) {
            polygon.set(i, pts[2 * i], pts[2 * i + 1]);
        }
    }
}
