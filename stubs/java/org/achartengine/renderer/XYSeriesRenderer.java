// Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer with FillOutsideLine (no
// registry serves the library's customised fork): line width, point markers and fills of one
// line series, plus the fork's temperature-line settings, which the drawing does not use.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private final List<FillOutsideLine> fills = new ArrayList<>();
    private float lineWidth = 1;
    private float pointStrokeWidth = 1;
    private PointStyle pointStyle;

    /** Fills the area between the line and the chart bottom. */
    public static class FillOutsideLine {
        public enum Type { BOUNDS_ALL }

        private int color;

        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return fills;
    }

    /** 0 draws no line (markers and fills still show). */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** The marker size: the radius of a circle, half the side of a square. */
    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    /** No marker is drawn until a style is set. */
    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    /** Fork setting, not used: the lowest plotted temperature in degrees Celsius. */
    public void setMinTemperatureCelsius(double minTemperatureCelsius) {
    }

    /** Fork setting, not used: the highest plotted temperature in degrees Celsius. */
    public void setMaxTemperatureCelsius(double maxTemperatureCelsius) {
    }

    /** Fork setting, not used: true on the long-term chart. */
    public void setLongTermMode(boolean longTermMode) {
    }
}
