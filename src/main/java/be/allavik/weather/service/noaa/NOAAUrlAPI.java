/*
 * Builds the NOAA forecast request URL for a coordinate.
 */
package be.allavik.weather.service.noaa;

public final class NOAAUrlAPI {
    final private static String FORECAST_URL_BASIS = "https://graphical.weather.gov/xml/sample_products/browser_interface/ndfdXMLclient.php?";

    public static String buildForecastUrl(float latitude, float longitude) {
        // The coordinates go in as Java float text; the other query parameters are fixed and ask
        // for an hourly time series.
        return FORECAST_URL_BASIS + "lat=" + latitude + "&lon=" + longitude + "&product=time-series&" + "begin=2015-01-01T00:00:00&end=2030-01-01T00:00:00&" + "temp=temp&sky=sky&wdir=wdir&wspd=wspd&qpf=qpf&icons=icons";
    }
}
