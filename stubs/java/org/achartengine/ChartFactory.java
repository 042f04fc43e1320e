// Stand-in for AChartEngine's org.achartengine.ChartFactory (no registry serves the library's
// customised fork): builds the view of a combined chart.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    /**
     * types[i] ("Bar", "Cubic" or "Temperature") draws series i with renderer i; the three counts
     * must match, or IllegalArgumentException.
     */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, new CombinedXYChart(dataset, renderer, types));
    }
}
