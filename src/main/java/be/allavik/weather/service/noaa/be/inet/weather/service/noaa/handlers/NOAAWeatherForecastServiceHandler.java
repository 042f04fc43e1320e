package be.allavik.weather.service.noaa.be.inet.weather.service.noaa.handlers;

import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the NDFD time-series XML. It depends on element order: the first time-layout
 * supplies the forecast times, and the second supplies only the start of the first precipitation
 * period. Each later data block resets forecastIndex to 0 and writes its nth value into the nth
 * forecast, matched by position only.
 */
public class NOAAWeatherForecastServiceHandler extends DefaultHandler {
    private boolean hourlyForecastTriggered = false;

    private boolean storeFirstForecastTime = true;

    private boolean firstPrecipitationForecastTimeMatchesToFirstForecastTime = false;

    private String firstForecastTime;

    private int forecastIndex = 0;

    private boolean bForecastTime = false;

    private boolean errorOccured = false;

    private boolean parseTemperature = false;

    private boolean bTemperature = false;

    private boolean parseWindspeed = false;

    private boolean bWindspeed = false;

    private boolean parseWinddirection = false;

    private boolean bWinddirection = false;

    private boolean parseCloudiness = false;

    private boolean bCloudiness = false;

    private boolean parseDewpoint = false;

    private boolean bDewpoint = false;

    private boolean parsePrecipitation = false;

    private boolean bPrecipitation = false;

    private boolean parseFirstPrecipitationTime = false;

    private boolean bFirstPrecipitation = false;

    private boolean parseConditionsIcon = false;

    private boolean bConditionsIcon = false;

    private boolean skipFirstPrecipitation = false;

    private boolean firstPrecipitationTimeFallsCompletelyBeforeForecastTime = false;

    private ArrayList<WeatherForecastYR> forecasts;

    private WeatherForecast weatherForecast;

    private final StringBuilder text = new StringBuilder();

    /**
     * Reads fixed positions of an ISO-like timestamp. For example, "2015-01-01T06:00:00-05:00"
     * gives year 2015, month 0, day 1 and hour 6. These are set as GMT fields, to the hour; any
     * offset after the hour is ignored.
     */
    private Calendar getTimeFromString(String string) {
        Calendar forecastTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        forecastTime.clear();
        forecastTime.set(Calendar.YEAR, Integer.parseInt(string.substring(0, 4)));
        forecastTime.set(Calendar.MONTH, Integer.parseInt(string.substring(5, 7)) - 1);
        forecastTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(string.substring(8, 10)));
        forecastTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(string.substring(11, 13)));
        forecastTime.set(Calendar.MINUTE, 0);

        return forecastTime;
    }

    /**
     * Retrieve weather symbol based on icon link of NOAA API
     */

    private String getWeatherSymbolBasedOnNOAAIconLink(String iconLink) {
        // Prefixes are tested in order, so longer or more specific ones must stay above shorter
        // ones. "raip" and "rasn" would otherwise match "ra", and "ra1" and "nra" must precede
        // "ra". Night variants starting with "n" are not matched by their day prefix.
        String weatherSymbol = "04"; // fall back, see default case at end of this method

        if (iconLink.startsWith("skc")) {
            weatherSymbol = "01d";
        } else if (iconLink.startsWith("nskc")) {
            weatherSymbol = "01n";
        } else if (iconLink.startsWith("bkn")) {
            weatherSymbol = "03d";
        } else if (iconLink.startsWith("nbkn")) {
            weatherSymbol = "03n";
        } else if (iconLink.startsWith("few") || iconLink.startsWith("wind")) {
            weatherSymbol = "02d";
        } else if (iconLink.startsWith("nfew") || iconLink.startsWith("nwind")) {
            weatherSymbol = "02n";
        } else if (iconLink.startsWith("sct")) {
            weatherSymbol = "02d";
        } else if (iconLink.startsWith("nsct")) {
            weatherSymbol = "02n";
        } else if (iconLink.startsWith("ovc") || iconLink.startsWith("novc") || iconLink.startsWith("fg") || iconLink.startsWith("nfg")
                || iconLink.startsWith("smoke")) {
            weatherSymbol = "04";
        } else if (iconLink.startsWith("fzrara") || iconLink.startsWith("fzra") || iconLink.startsWith("mix") || iconLink.startsWith("nmix")
                || iconLink.startsWith("raip") || iconLink.startsWith("rasn") || iconLink.startsWith("nrasn")) {
            weatherSymbol = "12";
        } else if (iconLink.startsWith("ip")) {
            weatherSymbol = "13";
        } else if (iconLink.startsWith("shra")) {
            weatherSymbol = "09";
        } else if (iconLink.startsWith("tsra") || iconLink.startsWith("ntsra")) {
            weatherSymbol = "22";
        } else if (iconLink.startsWith("sn") || iconLink.startsWith("nsn")) {
            weatherSymbol = "13";
        } else if (iconLink.startsWith("hi_shwrs")) {
            weatherSymbol = "05d";
        } else if (iconLink.startsWith("hi_nshwrs")) {
            weatherSymbol = "05n";
        } else if (iconLink.startsWith("hi_tsra") || iconLink.startsWith("nsvrtsra")) {
            weatherSymbol = "06d";
        } else if (iconLink.startsWith("hi_ntsra")) {
            weatherSymbol = "06n";
        } else if (iconLink.startsWith("ra1") || iconLink.startsWith("nra")) {
            weatherSymbol = "09";
        } else if (iconLink.startsWith("ra")) {
            weatherSymbol = "10";
        } else if (iconLink.startsWith("dust") || iconLink.startsWith("mist")) {
            weatherSymbol = "16";
        } else {
            weatherSymbol = "04";
        }

        return weatherSymbol;
    }

    @Override
    public void characters(char buffer[], int start, int length) throws SAXException {
        // The parser may hand an element's text over in several chunks: they are joined here and
        // used whole at the end tag.
        text.append(buffer, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        String value = text.toString();
        text.setLength(0);
        if (value.isEmpty() && (bTemperature || bWindspeed || bWinddirection || bCloudiness || bDewpoint)) {
            // An empty value (xsi:nil) keeps its place: its forecast keeps the value unset.
            forecastIndex++;
            bTemperature = bWindspeed = bWinddirection = bCloudiness = bDewpoint = false;
        } else {
            // An empty precipitation value stores no amount, the forecasts' default.
            value = value.isEmpty() && bPrecipitation ? "0" : value;
            storeText(value.toCharArray(), 0, value.length());
        }
    }

    /** Stores the whole text of the element that ends, as the flag set at its start tag says. */
    private void storeText(char buffer[], int start, int length) throws SAXException {
        // Once a <pre> element has been seen, its text is thrown as the exception message. The
        // service inspects that message for "NDFD grid".
        if (errorOccured) {
            throw new SAXException(new String(buffer, start, length));
        }

        // Each flag is set at a start tag and cleared once its value is stored.
        if (bForecastTime) {
            WeatherForecastYR forecast = new WeatherForecastYR();
            forecast.setForecastTime(getTimeFromString(new String(buffer, start, length)));
            forecasts.add(forecast);
            bForecastTime = false;
            // The raw text is kept for the exact comparison against the first precipitation time.
            if (storeFirstForecastTime) {
                firstForecastTime = new String(buffer, start, length);
                storeFirstForecastTime = false;
            }
        } else if (bTemperature) {
            double temperature = Double.parseDouble(new String(buffer, start, length));

            // Here we have to convert the temperature from Fahrenheit degrees to Celsius degrees.
            temperature = ((temperature - 32) * 5) / 9;

            // We only want 1 digit after the comma.
            temperature = ((double) Math.round(temperature * 10)) / 10;
            // forecastIndex is post-incremented, so values land in forecast order. A block with
            // more values than forecast times throws IndexOutOfBoundsException.
            forecasts.get(forecastIndex++).setTemperature(temperature);

            bTemperature = false;
        } else if (bWindspeed) {
            // Windspeed is in knots, the NOAA API provides us here with the windspeed in knots so we need to change this to meters per second.
            double windSpeed = Double.parseDouble(new String(buffer, start, length));
            // Example: 10 knots becomes 5.1444 m/s, rounded to 5.1.
            windSpeed = windSpeed * 0.514444444;
            windSpeed = ((double) Math.round(windSpeed * 10)) / 10;

            // The Beaufort value is derived from the already rounded speed.
            int windSpeedBeaufortScale = WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(windSpeed);

            forecasts.get(forecastIndex).setWindSpeed(windSpeed);
            forecasts.get(forecastIndex++).setWindSpeedBeaufort(windSpeedBeaufortScale);

            bWindspeed = false;
        } else if (bWinddirection) {
            forecasts.get(forecastIndex++).setWindDirection(Double.parseDouble(new String(buffer, start, length)));

            bWinddirection = false;
        } else if (bCloudiness) {
            forecasts.get(forecastIndex++).setCloudiness(Double.parseDouble(new String(buffer, start, length)));

            bCloudiness = false;
        } else if (bDewpoint) {
            double dewPoint = Double.parseDouble(new String(buffer, start, length));

            // Here we have to convert the temperature from Fahrenheit degrees to Celcius degrees.
            dewPoint = ((dewPoint - 32) * 5) / 9;
            dewPoint = ((double) Math.round(dewPoint * 10)) / 10;

            forecasts.get(forecastIndex++).setDewpoint(dewPoint);

            bDewpoint = false;
        } else if (bFirstPrecipitation) {
            String firstPrecipitationTime = new String(buffer, start, length);

            // Check if first precipitation time = first forecast time
            if (firstForecastTime.compareTo(firstPrecipitationTime) == 0) {
                firstPrecipitationForecastTimeMatchesToFirstForecastTime = true;
            } else {
                Calendar firstForecastCalendar = getTimeFromString(firstForecastTime);
                Calendar firstPrecipitationTimeCalendar = getTimeFromString(firstPrecipitationTime);
                long diff = firstForecastCalendar.getTimeInMillis() - firstPrecipitationTimeCalendar.getTimeInMillis();
                // Integer division truncates partial hours.
                long hrs = diff / 3600000;

                // Start of first precipitation time data range doesn't coincide with first forecast time
                if (hrs % 24 == 6) {
                    skipFirstPrecipitation = true;
                    firstPrecipitationTimeFallsCompletelyBeforeForecastTime = true;
                }
            }

            bFirstPrecipitation = false;
        } else if (bPrecipitation) {
            // Precipitation is given in inches, convert it to millimeters (1 inch = 25.4 mm).

            if (skipFirstPrecipitation) {
                // The skipped value consumes no forecast slot; forecastIndex stays at 0.
                skipFirstPrecipitation = false;
                bPrecipitation = false;
            } else {
                double precipitation = Double.parseDouble(new String(buffer, start, length));
                precipitation *= 25.4;
                // divide the precipitation value by 2 to have a value per forecast hour
                if (forecastIndex == 0 && !firstPrecipitationForecastTimeMatchesToFirstForecastTime && !firstPrecipitationTimeFallsCompletelyBeforeForecastTime) {
                    forecasts.get(forecastIndex++).setPrecip(precipitation / (double) 2);
                } else {
                    forecasts.get(forecastIndex++).setPrecip(precipitation / (double) 2); // normal case: the precipitation value covers two forecast hours in a row
                    forecasts.get(forecastIndex++).setPrecip(precipitation / (double) 2);
                }

                bPrecipitation = false;
            }
        } else if (bConditionsIcon) {
            String iconLink = new String(buffer, start, length);
            // Removing the fixed URL prefix leaves the file name for prefix matching. Links with
            // any other prefix fall through to "04".
            iconLink = iconLink.replace("http://forecast.weather.gov/images/wtf/", "");

            forecasts.get(forecastIndex++).setWeatherSymbolVar(getWeatherSymbolBasedOnNOAAIconLink(iconLink));

            bConditionsIcon = false;
        }
    }

        /**
         * Returns null until startDocument has run.
         */
        public WeatherForecast getWeatherForecast() {
        return weatherForecast;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Only the result containers are reset here; the parsing flags keep their values. The
        // service creates a new handler for each parse.
        weatherForecast = new WeatherForecast();
        forecasts = new ArrayList<WeatherForecastYR>();
        weatherForecast.setForecasts(forecasts);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        // only the text of the element that starts here is kept
        text.setLength(0);

        if (qName.equalsIgnoreCase("pre")) {
            errorOccured = true;
        } else if (qName.equalsIgnoreCase("time-layout") && !hourlyForecastTriggered && storeFirstForecastTime) { // Set this flag here and don't do the actions below it. We're only interested in the first occurrence
            // of this element (and thus ignore the later time-layouts we find).
            hourlyForecastTriggered = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("start-valid-time") && hourlyForecastTriggered) {
            bForecastTime = true;
        } else if (qName.equalsIgnoreCase("time-layout") && hourlyForecastTriggered) {
            parseFirstPrecipitationTime = true;
            hourlyForecastTriggered = false;
        } else if (qName.equalsIgnoreCase("start-valid-time") && parseFirstPrecipitationTime) {
            bFirstPrecipitation = true;
            parseFirstPrecipitationTime = false;
        } else if (qName.equalsIgnoreCase("temperature") && atts.getValue("type").compareToIgnoreCase("hourly") == 0) {
            parseFirstPrecipitationTime = false;
            parseTemperature = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("value") && parseTemperature) {
            bTemperature = true;
        } else if (qName.equalsIgnoreCase("temperature") && atts.getValue("type").compareToIgnoreCase("dew point") == 0) {
            parseTemperature = false;
            parseDewpoint = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("value") && parseDewpoint) {
            bDewpoint = true;
        } else if (qName.equalsIgnoreCase("precipitation")) {
            parseTemperature = false;
            parseDewpoint = false;
            parsePrecipitation = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("value") && parsePrecipitation) {
            bPrecipitation = true;
        } else if (qName.equalsIgnoreCase("wind-speed")) {
            parsePrecipitation = false;
            parseWindspeed = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("value") && parseWindspeed) {
            bWindspeed = true;
        } else if (qName.equalsIgnoreCase("direction")) {
            parseWindspeed = false;
            parseWinddirection = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("value") && parseWinddirection) {
            bWinddirection = true;
        } else if (qName.equalsIgnoreCase("cloud-amount")) {
            parseWinddirection = false;
            parseCloudiness = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("value") && parseCloudiness) {
            bCloudiness = true;
        } else if (qName.equalsIgnoreCase("conditions-icon")) {
            parseCloudiness = false;
            parseConditionsIcon = true;
            forecastIndex = 0;
        } else if (qName.equalsIgnoreCase("icon-link") && parseConditionsIcon) {
            bConditionsIcon = true;
        }
    }
}
