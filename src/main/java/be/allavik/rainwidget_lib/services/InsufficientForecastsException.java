package be.allavik.rainwidget_lib.services;

/**
 * Thrown when the forecasts cannot fill the chart's span; the update is then retried once with a
 * forced fetch.
 */
public class InsufficientForecastsException extends Exception {
}
