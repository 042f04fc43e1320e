// Stand-in for AChartEngine's org.achartengine.model.XYSeries (no registry serves the library's
// customised fork): a titled list of (x, y) points drawn on one y scale.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final int scaleNumber;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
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

    /** Used by the stand-in's own legend. */
    public String getTitle() {
        return title;
    }
}
