/*
 * Checks how LongTermForecastAnalyzer folds time-stamped forecasts into one LongTermForecast per
 * local day at a given hour offset. For each day it reports the minimum and maximum temperature,
 * the precipitation sum and a symbol taken after noon. Forecasts are built in GMT, and the
 * analyzer shifts each one's own Calendar to local time. An empty list must throw.
 */
package be.allavik.weather.service.yr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import be.allavik.weather.business.yr.LongTermForecast;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class LongTermForecastAnalyzerTest {

    /**
     * The calendar is cleared before set, so minutes, seconds and milliseconds are 0 and the time
     * is exactly hourGMT on the given day.
     */
    private static WeatherForecastYR forecast(int day, int hourGMT, double temperature, double precip, String symbol) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.clear();
        time.set(2024, Calendar.MAY, day, hourGMT, 0);
        WeatherForecastYR forecast = new WeatherForecastYR();
        forecast.setForecastTime(time);
        forecast.setTemperature(temperature);
        forecast.setPrecip(precip);
        forecast.setWeatherSymbolVar(symbol);
        return forecast;
    }

    @Test
    public void forecastsAreGroupedIntoLocalDays() throws Exception {
        List<WeatherForecastYR> forecasts = new ArrayList<WeatherForecastYR>();
        // local times at UTC+2: 1 May 06, 12, 18; 2 May 00, 06, 18; 3 May 06
        forecasts.add(forecast(1, 4, 8.0, 0.5, "03n"));
        forecasts.add(forecast(1, 10, 14.0, 1.0, "01d"));
        forecasts.add(forecast(1, 16, 16.0, 0.0, "02n"));
        forecasts.add(forecast(1, 22, 10.0, 2.0, "01n"));
        forecasts.add(forecast(2, 4, 5.0, 0.0, "04"));
        forecasts.add(forecast(2, 16, 11.0, 3.0, "10"));
        forecasts.add(forecast(3, 4, 7.0, 0.2, "09"));

        // The offset 2 shifts every GMT hour to UTC+2, so GMT 22:00 on 1 May becomes 2 May 00:00.
        List<LongTermForecast> days = LongTermForecastAnalyzer.analyzeForecastsYR(forecasts, 2);

        assertEquals(2, days.size());
        LongTermForecast first = days.get(0);
        // the forecast's own Calendar, shifted in place to local time
        assertSame(forecasts.get(0).getForecastTime(), first.getCal());
        assertEquals(6, first.getCal().get(Calendar.HOUR_OF_DAY));
        assertEquals(8.0, first.getMinTemperature(), 1e-9);
        assertEquals(16.0, first.getMaxTemperature(), 1e-9);
        // midnight closes the day it ends
        assertEquals(3.5, first.getPrecipSum(), 1e-9);
        // the first symbol after 12:00, as a day symbol
        assertEquals("02d", first.getWeatherSymbolVar());
        LongTermForecast second = days.get(1);
        // The second day opens at the midnight forecast, which also closed the first day. Its 2.0
        // is counted only there: 0.0 + 3.0 + 0.2 = 3.2.
        assertEquals(2, second.getCal().get(Calendar.DAY_OF_MONTH));
        assertEquals(0, second.getCal().get(Calendar.HOUR_OF_DAY));
        assertEquals(5.0, second.getMinTemperature(), 1e-9);
        assertEquals(11.0, second.getMaxTemperature(), 1e-9);
        assertEquals("10", second.getWeatherSymbolVar());
        // 3 May 06:00 lies further from its midnight than 18:00 before it: it closes 2 May, and no
        // empty 3 May follows
        assertEquals(3.2, second.getPrecipSum(), 1e-9);
    }

    @Test(expected = Exception.class)
    public void noForecastsIsAnError() throws Exception {
        // There are no forecasts to start a day from.
        LongTermForecastAnalyzer.analyzeForecastsYR(new ArrayList<WeatherForecastYR>(), 2);
    }
}
