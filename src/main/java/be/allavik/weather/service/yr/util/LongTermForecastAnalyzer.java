package be.allavik.weather.service.yr.util;

import be.allavik.weather.business.yr.LongTermForecast;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LongTermForecastAnalyzer
{
    /** forecasts for each day, after shifting the forecast times by the given number of hours */
    public static List<LongTermForecast> analyzeForecastsYR(List<WeatherForecastYR> weatherForecastsLocal, int offsetFromGMT) throws Exception
    {
        // The value is added as whole hours. The returned list is
        // the one passed in.
        List<WeatherForecastYR> weatherForecastsInLocaleTime = getForecastsInLocaleTime(weatherForecastsLocal, offsetFromGMT);

        /* put weather forecasts in buckets per day */

        return getLongTermForecast(weatherForecastsInLocaleTime);
    }

    /** Shifts the time of each forecast by the given number of hours */
    private static List<WeatherForecastYR> getForecastsInLocaleTime(List<WeatherForecastYR> currentWeatherForecast, int offsetFromGMT)
    {
        for (WeatherForecastYR weatherForecast : currentWeatherForecast)
        {
            // Adds the offset to the calendar the getter returns, e.g. 23:00 GMT plus 2 becomes
            // 01:00 the next day, which moves the forecast into another day bucket.
            Calendar forecastTime = weatherForecast.getForecastTime();
            /* YR's (yr.no) default is GMT */
            forecastTime.add(Calendar.HOUR_OF_DAY, offsetFromGMT);
        }

        return currentWeatherForecast;
    }

    public static List<LongTermForecast> getLongTermForecast(List<WeatherForecastYR> weatherForecasts) throws Exception
    {
        // Empty input throws rather than returning an empty list.
        if (weatherForecasts.size() == 0)
        {
            throw new Exception("List of forecasts cannot be empty");
        }

        List<LongTermForecast> longTermForecastList = new ArrayList();

        /* setup */
        Calendar previousForecastTime = weatherForecasts.get(0).getForecastTime();
        previousForecastTime = weatherForecasts.get(0).getForecastTime();

        /* to get the initial date right */
        Calendar currentForecastTime = weatherForecasts.get(0).getForecastTime();

        // Min starts at 999 and max at -999 so the first temperature replaces both.
        LongTermForecast currentLongTermForecast =
                new LongTermForecast(currentForecastTime, 999.0d, -999.0d, 0d);

        // The first forecast is compared with its own time, so it always lands in the first
        // bucket.
        for(WeatherForecastYR weatherForecast : weatherForecasts)
        {
            currentForecastTime = weatherForecast.getForecastTime();

            /* the day changed since the previous forecast */
            if (currentForecastTime.get(Calendar.DAY_OF_MONTH) != previousForecastTime.get(Calendar.DAY_OF_MONTH))
            {
                // A forecast at 00:00 counts toward the day it closes, and the new bucket starts
                // empty.
                if (currentForecastTime.get(Calendar.HOUR_OF_DAY) == 0)
                {
                    updateLongTermForecast(currentLongTermForecast, weatherForecast);
                    longTermForecastList.add(currentLongTermForecast);

                    currentLongTermForecast = new LongTermForecast(weatherForecast.getForecastTime(), 999.0d, -999.0d, 0d);
                }
                else if (24 - previousForecastTime.get(Calendar.HOUR_OF_DAY) < currentForecastTime.get(Calendar.HOUR_OF_DAY))
                {
                    /* difference between the previous hour of day and 24 < difference between current hour and next day */
                    longTermForecastList.add(currentLongTermForecast);

                    // Closer to the new day, so the forecast opens the new bucket, e.g. previous
                    // 22 and current 03 gives 2 < 3. Previous 18 and current 03 (6 > 3) falls to
                    // the else branch and stays with the old day, and so do ties.
                    currentLongTermForecast = new LongTermForecast(weatherForecast.getForecastTime(), 999.0d, -999.0d, 0d);
                    updateLongTermForecast(currentLongTermForecast, weatherForecast);
                }
                else
                {
                    updateLongTermForecast(currentLongTermForecast, weatherForecast);
                    longTermForecastList.add(currentLongTermForecast);

                    currentLongTermForecast = new LongTermForecast(weatherForecast.getForecastTime(), 999.0d, -999.0d, 0d);
                }
            }
            else
            {
                updateLongTermForecast(currentLongTermForecast, weatherForecast);
            }

            previousForecastTime = currentForecastTime;
        }

        // Appends the open bucket, unless the last forecast closed a day and left it without data
        // (min still 999).
        if (currentLongTermForecast.getMinTemperature() != 999.0d)
        {
            longTermForecastList.add(currentLongTermForecast);
        }

        return longTermForecastList;
    }

    private static void updateLongTermForecast(LongTermForecast longTermForecast, WeatherForecastYR weatherForecast)
    {
        /* precipitation */
        longTermForecast.setPrecipSum(longTermForecast.getPrecipSum() + weatherForecast.getPrecip());

        /* weather symbol */
        /* only set the symbol variable if this is not set yet */

        if (longTermForecast.getWeatherSymbolVar() == null && weatherForecast.getWeatherSymbolVar() != null)
        {
            /* only take the symbol of a forecast after 12:00, as a day symbol */
            if (weatherForecast.getForecastTime().get(Calendar.HOUR_OF_DAY) > 12)
            {
                // Only hours 13 and later give the day symbol. The first one wins, with "n" forced
                // to "d", e.g. "03n" becomes "03d". A day with only earlier forecasts keeps a null
                // symbol.
                longTermForecast.setWeatherSymbolVar(weatherForecast.getWeatherSymbolVar().replace("n", "d"));
            }
        }

        /* min and max */
        double temp = weatherForecast.getTemperature();

        if (temp < longTermForecast.getMinTemperature())
        {
            longTermForecast.setMinTemperature(temp);
        }

        if (temp > longTermForecast.getMaxTemperature())
        {
            longTermForecast.setMaxTemperature(temp);
        }
    }
}
