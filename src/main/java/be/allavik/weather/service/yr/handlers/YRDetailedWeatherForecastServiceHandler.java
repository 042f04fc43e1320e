/*
 * Builds a WeatherForecast from a SAX parse of an XML forecast document. startDocument creates the
 * result and its forecast list. startElement matches element names without regard to case: a
 * temperature element opens a new WeatherForecastYR in currentForecast and raises
 * continueParsingTime, later elements fill that object, and the end of the next symbol element
 * appends it to the list and lowers the flag. Sun times given to the constructor are rounded to
 * whole hours and expanded into a list of daylight hours, which decides each forecast's night flag
 * and the day or night letter of its symbol code.
 */
package be.allavik.weather.service.yr.handlers;

import be.allavik.location.business.sunrise.SunMoonData;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastModelRun;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class handles the events that occur during the parsing of the XML document
 * containing the weather forecasts */
public class YRDetailedWeatherForecastServiceHandler extends DefaultHandler
{
    /**
     * Two-digit pattern with Locale.ROOT symbols, so ASCII digits are used whatever the default
     * locale: symbol 3 becomes "03" and 21 stays "21".
     */
    private static final DecimalFormat format = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private ArrayList<WeatherForecastYR> forecasts;
    private SunMoonData sunMoonData;
    /**
     * True from the start of a temperature element until the end of the next symbol element; time,
     * location, symbol and precipitation elements are handled only while it is set.
     */
    private boolean continueParsingTime = false;
    /**
     * The forecast being filled, created by the last temperature element; it joins the forecasts
     * list only when a symbol element ends.
     */
    private WeatherForecastYR currentForecast;
    private WeatherForecast weatherForecast;
    private List<Integer> sunLightHours;
    /**
     * Set to true once two consecutive time elements read while continueParsingTime is set have
     * "to" values exactly 6 hours apart.
     */
    private boolean longTermForecast;

    /* the previous and current forecast time,
     * used in the calculation of the difference between the 2 dates
     */
    private Calendar previousTime;
    private Calendar currentTime;

    /* rounded hours for sunrise and sunset */
    private int sunriseHour;
    private int sunsetHour;

    public YRDetailedWeatherForecastServiceHandler(SunMoonData sunMoonData)
    {
        this.sunMoonData = sunMoonData;
        longTermForecast = false;

        // Daylight hours are worked out only when sun data is given; otherwise sunLightHours stays
        // null.
        if (this.sunMoonData != null)
        {
            calculateHoursSunriseAndSunset();
            sunLightHours = getSunLightHours(sunriseHour, sunsetHour);
        }
    }

    /**
     * Rounds each sun time to the nearest hour in its own calendar's time zone, with a minute of
     * exactly 30 rounding down: 06:45 gives 7 and 06:30 gives 6.
     */
    private void calculateHoursSunriseAndSunset()
    {
        sunriseHour = sunMoonData.getSunrise().get(Calendar.HOUR_OF_DAY);
        if (sunMoonData.getSunrise().get(Calendar.MINUTE) > 30)
        {
            sunriseHour++;
        }

        sunsetHour = sunMoonData.getSunset().get(Calendar.HOUR_OF_DAY);
        if (sunMoonData.getSunset().get(Calendar.MINUTE) > 30)
        {
            sunsetHour++;
        }
    }

    /**
     * The result is previous minus current, truncated toward zero by integer division. With
     * previous 06:00 and current 12:00 it gives -6, which is why the caller compares the absolute
     * value.
     */
    private long getDifferenceBetweenTimeSteps(Calendar currentTime, Calendar previousTime)
    {
        long currentTimeMillis  = currentTime.getTimeInMillis();
        long previousTimeMillis = previousTime.getTimeInMillis();

        long difference = previousTimeMillis - currentTimeMillis;

        long differenceInHours = difference / (3600 * 1000);

        return differenceInHours;
    }

    /**
     * Hours from "from" up to but excluding "to". For 7 and 21 it gives 7 to 20. A span past
     * midnight wraps: 22 and 3 give 22, 23, 0, 1, 2. Equal bounds give an empty list, so every
     * hour then counts as night.
     */
    private List<Integer> getSunLightHours(int from, int to)
    {
        List<Integer> hours = new ArrayList();

        if (from > to)
            to = to + 24;

        for (int i = from; i < to; i++)
        {
            hours.add(i % 24);
        }

        return hours;
    }

    private Calendar getTimeFromString(String str)
    {
        // Parsed as GMT, to the minute: seconds and milliseconds are zero. A string shorter than
        // 16 characters, or with non-digits at these positions, throws.
        Calendar homogeneousTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        homogeneousTime.clear();

        /* expected format: yyyy-MM-ddTHH:mm... */

        /* year */
        int year = Integer.parseInt(str.substring(0,4));
        homogeneousTime.set(Calendar.YEAR, year);

        /* month, 0 based count in Calendar class */
        int month = Integer.parseInt(str.substring(5,7));
        homogeneousTime.set(Calendar.MONTH, month - 1);

        /* date */
        int date = Integer.parseInt(str.substring(8,10));
        homogeneousTime.set(Calendar.DAY_OF_MONTH, date);

        /* hour, NOTICE: in 24-hr format */
        int hour = Integer.parseInt(str.substring(11,13));
        homogeneousTime.set(Calendar.HOUR_OF_DAY, hour);

        /* minute */
        int minute = Integer.parseInt(str.substring(14,16));
        homogeneousTime.set(Calendar.MINUTE, minute);

        return homogeneousTime;
    }

    /**
     * Returns the two-digit code with "d" or "n" appended for the listed codes that have separate
     * day and night forms, such as 3 at 14:00 in daylight giving "03d". Any other code is returned
     * bare, such as "04".
     */
    private String getWeatherSymbolVar(int weatherSymbol, Calendar currentForecastTime)
    {
        String varSymbol;
        String baseSymbol;
        String identifier;

        baseSymbol = format.format(weatherSymbol);

         /* check if the weather symbol exists separately for day and night, try to find the forecast time in the
         * hours of sunlight */
        if (weatherSymbol == 1 || weatherSymbol == 2
            || weatherSymbol == 3 || weatherSymbol == 5
            || weatherSymbol == 6 || weatherSymbol == 7
            || weatherSymbol == 8 || weatherSymbol == 20
            || weatherSymbol == 21 || weatherSymbol == 41
            || weatherSymbol == 25 || weatherSymbol == 26
            || weatherSymbol == 27 || weatherSymbol == 44
            || weatherSymbol == 45)
        {
            // The hour is tested in the sun times' zone, the same test isNight makes.
            if (sunLightHours.contains(getHourAtLocation(currentForecastTime)))
            {
                identifier = "d";
            }
            else
            {
                identifier = "n";
            }

            varSymbol = baseSymbol + identifier;
        }
        else
        {
            /* the symbols for day and night are the same */
            varSymbol = baseSymbol;
        }

        return varSymbol;
    }

    private boolean isNight(Calendar forecastTime)
    {
        return !sunLightHours.contains(getHourAtLocation(forecastTime));
    }

    /** The hour of the given time in the time zone of the sun times, the location's own. */
    private int getHourAtLocation(Calendar time)
    {
        // Forecast times are parsed as GMT, so this converts them. For example, 12:00 GMT with sun
        // times in a zone two hours ahead gives hour 14.
        Calendar localTime = Calendar.getInstance(sunMoonData.getSunrise().getTimeZone());
        localTime.setTimeInMillis(time.getTimeInMillis());
        return localTime.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);


    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        /* store the current forecast once its first symbol has been read */

        if (qName.equalsIgnoreCase("SYMBOL"))
        {
            if (continueParsingTime)
            {
                forecasts.add(currentForecast);
                continueParsingTime = false;
            }
        }
    }

    /** returns the complete weather forecast using the YR service */
    public WeatherForecast getWeatherForecast()
    {
        // Null until a document has started parsing; a new parse replaces it.
        return weatherForecast;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        weatherForecast = new WeatherForecast();

        // This same list is passed to setForecasts and is the one endElement appends to during the
        // parse.
        forecasts = new ArrayList<>();
        weatherForecast.setForecasts(forecasts);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equalsIgnoreCase("MODEL"))
        {
            String name = attributes.getValue("name");

            // The runended attribute must match the layout getTimeFromString reads; if it is
            // missing, substring on null throws.
            Calendar runTime = getTimeFromString(attributes.getValue("runended"));

            WeatherForecastModelRun weatherForecastModelRun = new WeatherForecastModelRun(name, runTime);

            weatherForecast.addForecastModelRun(weatherForecastModelRun);
        }
        else if (qName.equalsIgnoreCase("TEMPERATURE"))
        {
            // A missing value attribute makes parseDouble throw, which aborts the parse.
            currentForecast = new WeatherForecastYR();

            currentForecast.setTemperature(Double.parseDouble(attributes.getValue("value")));

            continueParsingTime = true;
        }
        else if (qName.equalsIgnoreCase("SYMBOL"))
        {
            // The symbol is written to the last stored forecast. currentForecast is appended only
            // when this symbol element ends, so that is the forecast stored before it, and the
            // first symbol of a document is skipped.
            if (continueParsingTime)
            {
                /* get obtained forecast from list */
                int currentForecastIndex = forecasts.size() - 1;
                if (currentForecastIndex >= 0)
                {
                    WeatherForecastYR forecast = forecasts.get(currentForecastIndex);
                    forecast.setWeatherSymbol(Integer.parseInt(attributes.getValue("number")));

                    int weatherSymbolNumber = Integer.parseInt(attributes.getValue("number"));
                    // The day or night letter is taken from the stored forecast's own time.
                    forecast.setWeatherSymbolVar(getWeatherSymbolVar(weatherSymbolNumber, forecast.getForecastTime()));
                }
            }
        }
        else if (qName.equalsIgnoreCase("PRECIPITATION"))
        {
            // Like symbols, precipitation goes to the last forecast already in the list, and
            // nothing is written while the list is empty.
            if (continueParsingTime)
            {
                int currentForecastIndex = forecasts.size() - 1;
                if (currentForecastIndex >= 0)
                {
                    WeatherForecastYR forecast = forecasts.get(currentForecastIndex);
                    forecast.setPrecip(Double.parseDouble(attributes.getValue("value")));

                    String precipMinValue = attributes.getValue("minvalue");
                    String precipMaxValue = attributes.getValue("maxvalue");

                    // minvalue and maxvalue are optional, while value is required.
                    if (precipMinValue != null)
                    {
                        forecast.setPrecipMin(Double.parseDouble(precipMinValue));
                    }

                    if (precipMaxValue != null)
                    {
                        forecast.setPrecipMax(Double.parseDouble(precipMaxValue));
                    }
                }
            }
        }
        else if (qName.equalsIgnoreCase("WINDDIRECTION"))
        {
            // The wind, pressure, cloudiness, dew point and humidity branches ignore
            // continueParsingTime and write to whichever forecast the last temperature element
            // created.
            currentForecast.setWindDirection(Double.parseDouble(attributes.getValue("deg")));
        }
        else if (qName.equalsIgnoreCase("WINDSPEED"))
        {
            currentForecast.setWindSpeed(Double.parseDouble(attributes.getValue("mps")));
            currentForecast.setWindSpeedBeaufort(Integer.parseInt(attributes.getValue("beaufort")));
        }
        else if (qName.equalsIgnoreCase("PRESSURE"))
        {
            currentForecast.setPressure(Double.parseDouble(attributes.getValue("value")));
        }
        else if (qName.equalsIgnoreCase("CLOUDINESS"))
        {
            currentForecast.setCloudiness(Double.parseDouble(attributes.getValue("percent")));
        }
        else if (qName.equalsIgnoreCase("dewpointTemperature"))
        {
            currentForecast.setDewpoint(Double.parseDouble(attributes.getValue("value")));
        }
        else if (qName.equalsIgnoreCase("humidity"))
        {
            currentForecast.setHumidity(Double.parseDouble(attributes.getValue("value")));
        }
        else if (qName.equalsIgnoreCase("TIME"))
        {
            if (continueParsingTime)
            {
                String toVal = attributes.getValue("to");

                // The previous step time is kept only after a first time has been read, so the
                // 6-hour check starts from the second time element.
                if (currentTime != null)
                {
                    previousTime = currentTime;
                }

                // Only the "to" end of the interval is used as the forecast time.
                currentTime = getTimeFromString(toVal);

                if (currentTime != null && previousTime != null)
                {
                    /* check for 6 hours difference */
                    if (Math.abs(getDifferenceBetweenTimeSteps(currentTime, previousTime)) == 6)
                    {
                        longTermForecast = true;
                    }
                }

                currentForecast.setForecastTime(currentTime);
                // The hour is read in the location's time zone, as the sun times are.
                currentForecast.setNight(isNight(currentForecast.getForecastTime()));
            }
        }
        else if (qName.equalsIgnoreCase("LOCATION"))
        {
            if (continueParsingTime)
            {
                // A missing or non-integer altitude attribute makes parseInt throw.
                currentForecast.setAltitude(Integer.parseInt(attributes.getValue("altitude")));
            }
        }
    }
}
