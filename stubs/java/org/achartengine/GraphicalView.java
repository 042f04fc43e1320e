// Stand-in for AChartEngine's org.achartengine.GraphicalView (no registry serves the library's
// customised fork): the view that draws a chart on its canvas and into a bitmap.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.CombinedXYChart;

public class GraphicalView extends View {
    private final CombinedXYChart chart;

    GraphicalView(Context context, CombinedXYChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight());
    }

    /** A new mutable bitmap of the view's size with the chart drawn into it; null when the view has no size. */
    public Bitmap toBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
