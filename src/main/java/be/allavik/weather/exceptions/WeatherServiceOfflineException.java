package be.allavik.weather.exceptions;

/** A weather service could not be reached or gave no usable answer. */
public class WeatherServiceOfflineException extends Exception {
    private static final long serialVersionUID = 1L;

    public WeatherServiceOfflineException(String message) {
        super(message);
    }
}
