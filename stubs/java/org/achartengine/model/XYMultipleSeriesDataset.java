// Stand-in for AChartEngine's org.achartengine.model.XYMultipleSeriesDataset (no registry serves
// the library's customised fork): the series of one chart, in drawing order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    /** Used by the stand-in's own drawing. */
    public int getSeriesCount() {
        return series.size();
    }

    /** Used by the stand-in's own drawing. */
    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
