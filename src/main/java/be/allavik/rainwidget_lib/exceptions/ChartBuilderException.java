package be.allavik.rainwidget_lib.exceptions;

/**
 * Thrown when the chart view gives no bitmap to draw on; the update then goes out without a new
 * chart.
 */
public class ChartBuilderException extends Exception {
}
