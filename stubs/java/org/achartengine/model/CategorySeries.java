// Stand-in for AChartEngine's org.achartengine.model.CategorySeries (no registry serves the
// library's customised fork): a titled list of values that becomes an XYSeries with x = 1, 2, ...
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public void add(double value) {
        values.add(value);
    }

    /** The values as points on scale 0, the first at x = 1. */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(title, 0);
        for (int i = 0; i < values.size(); i++) {
            series.add(i + 1, values.get(i));
        }
        return series;
    }
}
