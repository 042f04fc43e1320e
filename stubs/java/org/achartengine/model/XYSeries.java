// Stand-in for AChartEngine's org.achartengine.model.XYSeries (no registry serves the library's
// customised fork): a list of (x, y) points drawn on one y scale; the title is not drawn.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final int scaleNumber;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title, int scaleNumber) {
        this.scaleNumber = scaleNumber;
    }

    public void add(double x, double y) {
        points.add(new double[] {x, y});
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    /** Used by the stand-in's own drawing. */
    public double getX(int index) {
        return points.get(index)[0];
    }

    /** Used by the stand-in's own drawing. */
    public int getItemCount() {
        return points.size();
    }

    /** Used by the stand-in's own drawing. */
    public int getScaleNumber() {
        return scaleNumber;
    }
}
