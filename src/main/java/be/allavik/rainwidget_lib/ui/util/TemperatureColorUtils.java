package be.allavik.rainwidget_lib.ui.util;

import android.graphics.Color;

/**
 * Temperature colours on a heat map: blue for cold, through cyan, green and yellow, to red for hot.
 */
public class TemperatureColorUtils {

    /** The scale runs from -20 °C (0) to 40 °C (1). */
    private static final double MIN_CELSIUS = -20.0;
    private static final double MAX_CELSIUS = 40.0;

    /**
     * The temperature's place on the heat scale, 0..1 (clamped); the temperature is in °C, or in °F
     * when useMetrics is false.
     */
    public static double getNormalizedValueForTemperature(double temperature, boolean useMetrics) {
        double celsius = useMetrics ? temperature : (temperature - 32.0) * 5.0 / 9.0;
        double normalized = (celsius - MIN_CELSIUS) / (MAX_CELSIUS - MIN_CELSIUS);
        return Math.max(0.0, Math.min(1.0, normalized));
    }

    /** The heat-map colour of a value 0..1 with the given alpha (0..255). */
    public static int getHeatmapColor(double value, int alpha) {
        // blue, cyan, green, yellow, red at 0, 0.25, 0.5, 0.75, 1
        int[][] stops = {{0, 0, 255}, {0, 255, 255}, {0, 255, 0}, {255, 255, 0}, {255, 0, 0}};
        double position = Math.max(0.0, Math.min(1.0, value)) * (stops.length - 1);
        int index = Math.min((int) position, stops.length - 2);
        double fraction = position - index;
        int[] from = stops[index];
        int[] to = stops[index + 1];
        return Color.argb(alpha,
                (int) Math.round(from[0] + (to[0] - from[0]) * fraction),
                (int) Math.round(from[1] + (to[1] - from[1]) * fraction),
                (int) Math.round(from[2] + (to[2] - from[2]) * fraction));
    }
}
