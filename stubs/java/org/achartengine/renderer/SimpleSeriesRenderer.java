// Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (no registry serves
// the library's customised fork): colour and stroke of one series, plus the fork's attached
// series and the screen points of the last draw.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.model.XYSeries;

import java.util.ArrayList;
import java.util.List;

public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private BasicStroke stroke;
    private XYSeries attachedSeries;
    private final List<Float> drawnPoints = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /** A series kept with this renderer for the caller (the wind directions of a wind speed line). */
    public void setAttachedSeries(XYSeries series) {
        this.attachedSeries = series;
    }

    public XYSeries getAttachedSeries() {
        return attachedSeries;
    }

    /**
     * Screen coordinates of this series' points from the last draw, flat as x0, y0, x1, y1, ...
     * The chart refills this list each time it draws.
     */
    public List<Float> getDrawnPoints() {
        return drawnPoints;
    }
}
