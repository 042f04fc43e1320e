// Stand-in for AChartEngine's combined XY chart with the customised fork's "Temperature" type (no
// registry serves the fork): draws the series of a dataset, each as "Bar", "Cubic" or
// "Temperature" (a smooth line like "Cubic"), each on the y scale its series names, with text
// labels, grid, title and the fork's day and night strips.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Draws every series itself in one pass, with its own range, bar and smooth-line code; the
 * library's CombinedXYChart extends XYChart and hands each type to a chart of that type. It draws
 * no axis lines, numeric labels or legend, whatever the renderer sets for them, though the library
 * draws them by default. Only the renderer's text labels, their grid, the title and the strips
 * appear.
 */
public class CombinedXYChart {
    private static final double EPSILON = 1e-9;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String[] types;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF plot;
    private double xMin;
    private double xMax;
    private double[] yMin;
    private double[] yMax;

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        int count = dataset.getSeriesCount();
        if (types.length != count || renderer.getSeriesRendererCount() != count) {
            throw new IllegalArgumentException("Dataset, renderers and chart types must be of the same length");
        }
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    /** Draws the chart into a width x height area at the canvas origin. */
    public void draw(Canvas canvas, int width, int height) {
        for (int i = 0; i < types.length; i++) {
            renderer.getSeriesRendererAt(i).getDrawnPoints().clear();
        }
        int[] margins = renderer.getMargins();
        float textSize = renderer.getLabelsTextSize();
        boolean xLabels = false;
        for (String text : renderer.getXTextLabels().values()) {
            xLabels |= !text.isEmpty();
        }
        plot = new RectF(margins[1], margins[0], width - margins[3],
                height - margins[2] - (xLabels ? textSize * 1.5f : 0));
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        computeRanges();

        canvas.save();
        canvas.clipOutRect(plot);
        canvas.drawColor(renderer.getMarginsColor());
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }
        drawStrips(canvas);
        drawLabels(canvas, true);
        canvas.save();
        canvas.clipRect(plot);
        for (int i = 0; i < types.length; i++) {
            drawSeries(canvas, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i), types[i]);
        }
        canvas.restore();
        drawLabels(canvas, false);

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        String title = renderer.getChartTitle();
        if (title != null && !title.isEmpty()) {
            float size = renderer.getChartTitleTextSize();
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, width / 2f, Math.max(size * 0.8f, (margins[0] + size * 0.7f) / 2), paint);
        }
    }

    /** The x range covers every point (bars with half a bar step on each side); y ranges per scale. */
    private void computeRanges() {
        int scales = renderer.getScaleNumber();
        // The x range comes from the data alone: the renderer's x axis minimum and maximum, which
        // the library uses when set, are not read.
        xMin = Double.POSITIVE_INFINITY;
        xMax = Double.NEGATIVE_INFINITY;
        double[] dataMin = new double[scales];
        double[] dataMax = new double[scales];
        Arrays.fill(dataMin, Double.POSITIVE_INFINITY);
        Arrays.fill(dataMax, Double.NEGATIVE_INFINITY);
        for (int i = 0; i < types.length; i++) {
            XYSeries series = dataset.getSeriesAt(i);
            int scale = series.getScaleNumber();
            boolean bar = "Bar".equals(types[i]);
            double pad = bar ? barStep(series) / 2 : 0;
            for (int k = 0; k < series.getItemCount(); k++) {
                xMin = Math.min(xMin, series.getX(k) - pad);
                xMax = Math.max(xMax, series.getX(k) + pad);
                dataMin[scale] = Math.min(dataMin[scale], bar ? Math.min(0, series.getY(k)) : series.getY(k));
                dataMax[scale] = Math.max(dataMax[scale], bar ? Math.max(0, series.getY(k)) : series.getY(k));
            }
        }
        if (xMin > xMax) {
            xMin = 0;
            xMax = 1;
        } else if (xMax - xMin < EPSILON) {
            xMin -= 1;
            xMax += 1;
        }
        yMin = new double[scales];
        yMax = new double[scales];
        for (int s = 0; s < scales; s++) {
            yMin[s] = Double.isNaN(renderer.getYAxisMin(s)) ? dataMin[s] : renderer.getYAxisMin(s);
            yMax[s] = Double.isNaN(renderer.getYAxisMax(s)) ? dataMax[s] : renderer.getYAxisMax(s);
            if (Double.isInfinite(yMin[s]) || Double.isInfinite(yMax[s])) {
                yMin[s] = Double.isInfinite(yMin[s]) ? (Double.isInfinite(yMax[s]) ? 0 : yMax[s] - 1) : yMin[s];
                yMax[s] = Double.isInfinite(yMax[s]) ? yMin[s] + 1 : yMax[s];
            }
            if (Math.abs(yMax[s] - yMin[s]) < EPSILON) {
                yMin[s] -= 1;
                yMax[s] += 1;
            }
        }
    }

    /** The smallest x distance between neighbouring points, 1 for a single point. */
    private static double barStep(XYSeries series) {
        double step = Double.POSITIVE_INFINITY;
        for (int k = 1; k < series.getItemCount(); k++) {
            double d = Math.abs(series.getX(k) - series.getX(k - 1));
            if (d > EPSILON) {
                step = Math.min(step, d);
            }
        }
        return Double.isInfinite(step) ? 1 : step;
    }

    private float toScreenX(double x) {
        return plot.left + (float) ((x - xMin) / (xMax - xMin)) * plot.width();
    }

    private float toScreenY(double y, int scale) {
        return plot.bottom - (float) ((y - yMin[scale]) / (yMax[scale] - yMin[scale])) * plot.height();
    }

    private void drawSeries(Canvas canvas, XYSeries series, SimpleSeriesRenderer seriesRenderer, String type) {
        int scale = series.getScaleNumber();
        int count = series.getItemCount();
        float[] points = new float[count * 2];
        List<Float> drawnPoints = seriesRenderer.getDrawnPoints();
        for (int k = 0; k < count; k++) {
            points[2 * k] = toScreenX(series.getX(k));
            points[2 * k + 1] = toScreenY(series.getY(k), scale);
            drawnPoints.add(points[2 * k]);
            drawnPoints.add(points[2 * k + 1]);
        }
        paint.setColor(seriesRenderer.getColor());
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        if ("Bar".equals(type)) {
            // Each bar is 0.8 of the smallest x step wide, one bar per point. The renderer's bar
            // spacing and bar width, which size bars in the library, are not read.
            float halfWidth = 0.4f * (toScreenX(xMin + barStep(series)) - toScreenX(xMin));
            float base = toScreenY(Math.max(yMin[scale], Math.min(yMax[scale], 0)), scale);
            for (int k = 0; k < count; k++) {
                float x = points[2 * k];
                float y = points[2 * k + 1];
                canvas.drawRect(x - halfWidth, Math.min(y, base), x + halfWidth, Math.max(y, base), paint);
            }
            return;
        }
        Path line = smoothLine(points);
        XYSeriesRenderer lineRenderer = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
        if (lineRenderer != null && count > 1) {
            // A fill's type is never read, so every fill shades down to the chart bottom, even
            // where the library's type would shade only above or below the line.
            for (XYSeriesRenderer.FillOutsideLine fill : lineRenderer.getFillOutsideLines()) {
                // BOUNDS_ALL: the whole area between the line and the chart bottom
                Path area = new Path(line);
                area.lineTo(points[2 * count - 2], plot.bottom);
                area.lineTo(points[0], plot.bottom);
                area.close();
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
        }
        float lineWidth = lineRenderer != null ? lineRenderer.getLineWidth() : 1;
        if (lineWidth > 0) {
            paint.setColor(seriesRenderer.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);
            BasicStroke stroke = seriesRenderer.getStroke();
            (stroke != null ? stroke : BasicStroke.SOLID).applyTo(paint);
            canvas.drawPath(line, paint);
        }
        if (lineRenderer != null && lineRenderer.getPointStyle() != null) {
            paint.setPathEffect(null);
            // Points are always filled; the library strokes only their outline unless the
            // renderer's fill-points flag is set.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(seriesRenderer.getColor());
            for (int k = 0; k < count; k++) {
                drawPoint(canvas, lineRenderer.getPointStyle(), points[2 * k], points[2 * k + 1], lineRenderer.getPointStrokeWidth());
            }
        }
    }

    /** A smooth curve through every point (Catmull-Rom segments as cubic Beziers). */
    private static Path smoothLine(float[] p) {
        Path path = new Path();
        int n = p.length / 2;
        if (n == 0) {
            return path;
        }
        path.moveTo(p[0], p[1]);
        for (int k = 0; k < n - 1; k++) {
            int before = Math.max(k - 1, 0);
            int after = Math.min(k + 2, n - 1);
            path.cubicTo(p[2 * k] + (p[2 * k + 2] - p[2 * before]) / 6, p[2 * k + 1] + (p[2 * k + 3] - p[2 * before + 1]) / 6,
                    p[2 * k + 2] - (p[2 * after] - p[2 * k]) / 6, p[2 * k + 3] - (p[2 * after + 1] - p[2 * k + 1]) / 6,
                    p[2 * k + 2], p[2 * k + 3]);
        }
        return path;
    }

    private void drawPoint(Canvas canvas, PointStyle style, float x, float y, float size) {
        Path shape = new Path();
        switch (style) {
            case POINT:
                canvas.drawCircle(x, y, Math.max(1, size / 2), paint);
                return;
            case CIRCLE:
                canvas.drawCircle(x, y, size, paint);
                return;
            case SQUARE:
                canvas.drawRect(x - size, y - size, x + size, y + size, paint);
                return;
            case DIAMOND:
                shape.moveTo(x, y - size);
                shape.lineTo(x + size, y);
                shape.lineTo(x, y + size);
                shape.lineTo(x - size, y);
                break;
            default:
                shape.moveTo(x, y - size);
                shape.lineTo(x + size * 0.87f, y + size / 2);
                shape.lineTo(x - size * 0.87f, y + size / 2);
                break;
        }
        shape.close();
        canvas.drawPath(shape, paint);
    }

    /** Grid lines (gridPass) or label texts: the text labels of x and of every y scale. */
    private void drawLabels(Canvas canvas, boolean gridPass) {
        float textSize = renderer.getLabelsTextSize();
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            xLabel(canvas, label.getKey(), label.getValue(), gridPass && renderer.isShowCustomTextGrid(), gridPass);
        }
        for (int s = 0; s < renderer.getScaleNumber(); s++) {
            for (Map.Entry<Double, String> label : renderer.getYTextLabels(s).entrySet()) {
                yLabel(canvas, s, label.getKey(), label.getValue(), gridPass && renderer.isShowCustomTextGrid(), gridPass);
            }
        }
    }

    private void xLabel(Canvas canvas, double x, String text, boolean grid, boolean gridPass) {
        if (x < xMin - EPSILON || x > xMax + EPSILON) {
            return;
        }
        float screenX = toScreenX(x);
        if (grid) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(screenX, plot.top, screenX, plot.bottom, paint);
        } else if (!gridPass) {
            paint.setColor(renderer.getXLabelsColor());
            canvas.drawText(text, screenX, plot.bottom + renderer.getLabelsTextSize() * 1.1f, paint);
        }
    }

    private void yLabel(Canvas canvas, int scale, double y, String text, boolean grid, boolean gridPass) {
        if (y < yMin[scale] - EPSILON || y > yMax[scale] + EPSILON) {
            return;
        }
        float screenY = toScreenY(y, scale);
        if (grid) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(plot.left, screenY, plot.right, screenY, paint);
        } else if (!gridPass) {
            // at the scale's side, outside or inside the chart as the text alignment gives
            Paint.Align align = renderer.getYLabelsAlign(scale);
            float gap = align == Paint.Align.RIGHT ? -renderer.getLabelsTextSize() / 4
                    : align == Paint.Align.LEFT ? renderer.getLabelsTextSize() / 4 : 0;
            paint.setColor(renderer.getYLabelsColor(scale));
            paint.setTextAlign(align);
            canvas.drawText(text, (renderer.getYAxisAlign(scale) == Paint.Align.RIGHT ? plot.right : plot.left) + gap,
                    screenY + renderer.getLabelsTextSize() / 3, paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * The fork's strips: the x text labels carry the clock hour at their x ("07", "7a", "12p"),
     * which maps x to hours; the strips shade sunrise to sunset (day) and sunset to sunrise
     * (night).
     */
    private void drawStrips(Canvas canvas) {
        Paint night = renderer.isShowNightStrip() ? renderer.getNightStripPaint() : null;
        Paint day = renderer.isShowDayStrip() ? renderer.getDayStripPaint() : null;
        if (night == null && day == null) {
            return;
        }
        double firstX = Double.NaN;
        double firstHour = 0;
        double lastX = 0;
        double lastHour = 0;
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            int hour = clockHour(label.getValue());
            if (hour < 0) {
                continue;
            }
            if (Double.isNaN(firstX)) {
                firstX = label.getKey();
                firstHour = hour;
                lastHour = hour;
            } else {
                double h = hour;
                while (h <= lastHour) {
                    h += 24;
                }
                lastHour = h;
            }
            lastX = label.getKey();
        }
        if (Double.isNaN(firstX)) {
            return;
        }
        double hoursPerX = lastX > firstX ? (lastHour - firstHour) / (lastX - firstX) : 1;
        double start = firstHour + (xMin - firstX) * hoursPerX;
        double end = firstHour + (xMax - firstX) * hoursPerX;
        double sunrise = renderer.getSunriseTime();
        double dayLength = ((renderer.getSunsetTime() - sunrise) % 24 + 24) % 24;
        for (double dayStart = sunrise + 24 * Math.floor((start - sunrise) / 24); dayStart < end; dayStart += 24) {
            if (day != null) {
                shadeHours(canvas, dayStart, dayStart + dayLength, firstX, firstHour, hoursPerX, day);
            }
            if (night != null) {
                shadeHours(canvas, dayStart + dayLength, dayStart + 24, firstX, firstHour, hoursPerX, night);
            }
        }
    }

    private void shadeHours(Canvas canvas, double from, double to, double firstX, double firstHour, double hoursPerX, Paint stripPaint) {
        float left = Math.max(plot.left, toScreenX(firstX + (from - firstHour) / hoursPerX));
        float right = Math.min(plot.right, toScreenX(firstX + (to - firstHour) / hoursPerX));
        if (right > left) {
            canvas.drawRect(left, plot.top, right, plot.bottom, stripPaint);
        }
    }

    /** 0-23 from "HH", "H", or a 12-hour form such as "7a", "12p"; -1 for any other label. */
    static int clockHour(String label) {
        String text = label.trim();
        boolean am = text.endsWith("a");
        boolean pm = text.endsWith("p");
        if (am || pm) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty() || text.length() > 2 || !Character.isDigit(text.charAt(0))
                || !Character.isDigit(text.charAt(text.length() - 1))) {
            return -1;
        }
        int hour = Integer.parseInt(text);
        if (am || pm) {
            if (hour > 12) {
                return -1;
            }
            hour = hour % 12 + (pm ? 12 : 0);
        }
        return hour < 24 ? hour : -1;
    }
}
