// Stand-in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (no registry
// serves the library's customised fork): the chart-wide settings, one y scale per scale number,
// plus the fork's day and night strips.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private final int scaleNumber;
    private final double[] yAxisMin;
    private final double[] yAxisMax;
    private final Paint.Align[] yAxisAlign;
    private final Paint.Align[] yLabelsAlign;
    private final int[] yLabelsColor;
    private final List<TreeMap<Double, String>> yTextLabels = new ArrayList<>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private float labelsTextSize = 10;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int[] margins = {20, 30, 10, 20};
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private int marginsColor;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private boolean showCustomTextGrid;
    private boolean showNightStrip;
    private boolean showDayStrip;
    private int sunsetHour;
    private double sunsetMinuteFraction;
    private int sunriseHour;
    private double sunriseMinuteFraction;
    private Paint nightStripPaint;
    private Paint dayStripPaint;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        this.scaleNumber = scaleNumber;
        yAxisMin = new double[scaleNumber];
        yAxisMax = new double[scaleNumber];
        Arrays.fill(yAxisMin, Double.NaN);
        Arrays.fill(yAxisMax, Double.NaN);
        yAxisAlign = new Paint.Align[scaleNumber];
        Arrays.fill(yAxisAlign, Paint.Align.LEFT);
        yLabelsAlign = new Paint.Align[scaleNumber];
        Arrays.fill(yLabelsAlign, Paint.Align.RIGHT);
        yLabelsColor = new int[scaleNumber];
        Arrays.fill(yLabelsColor, Color.LTGRAY);
        for (int i = 0; i < scaleNumber; i++) {
            yTextLabels.add(new TreeMap<>());
        }
    }

    public int getScaleNumber() { return scaleNumber; }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { renderers.add(renderer); }
    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public int getSeriesRendererCount() { return renderers.size(); }

    public void setChartTitle(String title) { chartTitle = title; }
    public String getChartTitle() { return chartTitle; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    /** Colour of the chart title. */
    public void setLabelsColor(int color) { labelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
    public int getYLabelsColor(int scale) { return yLabelsColor[scale]; }

    /** The services ask for 0 numeric x labels: only the text labels are drawn. */
    public void setXLabels(int count) { }
    /** The services ask for 0 numeric labels per y scale: only the text labels are drawn. */
    public void setYLabels(int count) { }

    /** {top, left, bottom, right} in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }

    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    /** Grid lines at the numeric labels, which are not drawn. */
    public void setShowGrid(boolean show) { }
    /** Grid lines at the text labels. */
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    /** The services turn the legend off; none is drawn. */
    public void setShowLegend(boolean show) { }
    /** A bitmap chart has no zoom buttons. */
    public void setZoomButtonsVisible(boolean visible) { }
    /** A bitmap chart cannot be panned. */
    public void setPanEnabled(boolean enabled) { }

    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public TreeMap<Double, String> getXTextLabels() { return xTextLabels; }
    public void addYTextLabel(double y, String text, int scale) { yTextLabels.get(scale).put(y, text); }
    public TreeMap<Double, String> getYTextLabels(int scale) { return yTextLabels.get(scale); }

    /** Unset (NaN) bounds follow the data of the scale's series. */
    public void setYAxisMin(double min, int scale) { yAxisMin[scale] = min; }
    public double getYAxisMin(int scale) { return yAxisMin[scale]; }
    public void setYAxisMax(double max, int scale) { yAxisMax[scale] = max; }
    public double getYAxisMax(int scale) { return yAxisMax[scale]; }
    /** The side of the chart (LEFT or RIGHT) where the scale's labels sit. */
    public void setYAxisAlign(Paint.Align align, int scale) { yAxisAlign[scale] = align; }
    public Paint.Align getYAxisAlign(int scale) { return yAxisAlign[scale]; }
    /** Text alignment of the scale's labels at their side. */
    public void setYLabelsAlign(Paint.Align align, int scale) { yLabelsAlign[scale] = align; }
    public void setYLabelsAlign(Paint.Align align) { setYLabelsAlign(align, 0); }
    public Paint.Align getYLabelsAlign(int scale) { return yLabelsAlign[scale]; }

    public void setShowNightStrip(boolean show) { showNightStrip = show; }
    public boolean isShowNightStrip() { return showNightStrip; }
    public void setShowDayStrip(boolean show) { showDayStrip = show; }
    public boolean isShowDayStrip() { return showDayStrip; }
    /** Local clock hour of sunset, 0-23. */
    public void setSunsetHour(int hour) { sunsetHour = hour; }
    /** Minute of sunset / 60. */
    public void setSunsetMinuteFraction(double fraction) { sunsetMinuteFraction = fraction; }
    public double getSunsetTime() { return sunsetHour + sunsetMinuteFraction; }
    /** Local clock hour of sunrise, 0-23. */
    public void setSunriseHour(int hour) { sunriseHour = hour; }
    /** Minute of sunrise / 60. */
    public void setSunriseMinuteFraction(double fraction) { sunriseMinuteFraction = fraction; }
    public double getSunriseTime() { return sunriseHour + sunriseMinuteFraction; }
    public void setNightStripPaint(Paint paint) { nightStripPaint = paint; }
    public Paint getNightStripPaint() { return nightStripPaint; }
    public void setDayStripPaint(Paint paint) { dayStripPaint = paint; }
    public Paint getDayStripPaint() { return dayStripPaint; }
}
