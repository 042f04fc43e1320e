/*
 * Robolectric tests that open DetailsActivity with the same extras the widget update services
 * send, then read what its list shows. Each test builds WeatherForecastYR steps and wraps them in
 * an intent, adjusting extras as needed. It opens the screen, forces a tall layout so every row
 * binds, and reads texts, icon resource ids and colours from the bound rows. The tests cover which
 * steps are kept, unit formatting, the day or night card look, and which clock the weekday
 * follows. The weekday test changes the JVM default time zone, and it is restored after every
 * test.
 */
package be.allavik.rainwidget_lib.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.TemperatureColorUtils;
import be.allavik.weather.business.yr.WeatherForecastYR;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** The details screen as a widget's details zone opens it: the extras the update services send. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /**
     * JUnit creates a new instance for each test, so this holds the default zone as it was before
     * the current test changed it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        // Without this, the GMT or GMT+2 default set in the weekday test would leak into later
        // tests, including those in other classes sharing the JVM.
        TimeZone.setDefault(deviceZone);
    }

    /** A step on 6 May 2024 (a Monday) plus dayOffset days, at the given GMT hour. */
    private static WeatherForecastYR step(int dayOffset, int hour, double temperature, double precip, String symbol) {
        WeatherForecastYR forecast = new WeatherForecastYR();
        // Using a GMT calendar makes the set fields UTC, and clear() zeroes seconds and
        // milliseconds, so each step falls on an exact hour.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.clear();
        time.set(2024, Calendar.MAY, 6 + dayOffset, hour, 0);
        forecast.setForecastTime(time);
        forecast.setTemperature(temperature);
        forecast.setPrecip(precip);
        forecast.setWeatherSymbolVar(symbol);
        // Pressure, wind speed and direction are the same for every step unless a test overrides
        // them; a direction of 225 degrees is what the cards show as "SW".
        forecast.setPressure(1013.2);
        forecast.setWindSpeed(4.0);
        forecast.setWindDirection(225);
        return forecast;
    }

    /**
     * Hours count from midnight GMT of the base Monday, so 28 becomes day 1 at 04:00; every step
     * is 12.5 degrees, dry, with symbol "03d".
     */
    private static ArrayList<WeatherForecastYR> hourly(int... hours) {
        ArrayList<WeatherForecastYR> list = new ArrayList<>();
        for (int hour : hours) {
            list.add(step(hour / 24, hour % 24, 12.5, 0, "03d"));
        }
        return list;
    }

    /** The standard widget's extras (UpdateChartServiceBase): metric, 24 h, sun from 6 to 20. */
    private static Intent standardWidgetIntent(ArrayList<WeatherForecastYR> forecasts) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class);
        intent.putExtra("forecast", forecasts);
        intent.putExtra("forecastLocation", "Gent");
        // With an offset of 0, the hours on the cards equal the GMT fields of the steps.
        intent.putExtra("utcOffset", 0);
        // Sunrise at 6 and sunset at 20 define the night span that the card-look test relies on.
        intent.putExtra("sunriseHour", 6);
        intent.putExtra("sunsetHour", 20);
        intent.putExtra("useMetrics", true);
        intent.putExtra("useMM", true);
        intent.putExtra("windspeedUnit", 0);
        intent.putExtra("pressureUnit", 0);
        intent.putExtra("theme", 0);
        intent.putExtra("show24H", true);
        intent.putExtra("isLongTermWidget", false);
        return intent;
    }

    /** Opens the screen and lays the list out tall enough to bind every row. */
    private static RecyclerView open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the list and its adapter
        // exist before measuring.
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.forecastRecyclerView);
        // A 6000-pixel exact height lets the RecyclerView bind every row in one layout pass;
        // otherwise rows past the screen have no view holder and row() fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Icons are compared by the resource id Robolectric recorded when the drawable was loaded,
        // not by pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int cardColour(View row) {
        return ((CardView) row.findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor();
    }

    private static int swatch(View row) {
        // The cast requires the temperature swatch background to be a plain ColorDrawable.
        return ((ColorDrawable) row.findViewById(R.id.forecastTemperatureColor).getBackground()).getColor();
    }

    private static int colour(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void standardWidgetKeepsTheStepsUpToTheFirstGapOverFourHours() {
        // The gaps between steps are 1, 1, 4, 6 and 1 hours. The four-hour gap from 2 to 6 is
        // kept, and the six-hour gap cuts the list, leaving 4 rows whose last shows 06:00.
        RecyclerView list = open(standardWidgetIntent(hourly(0, 1, 2, 6, 12, 13)));

        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("06:00", text(row(list, 3), R.id.forecastHour));
        assertEquals("Gent", ((TextView) list.getRootView().findViewById(R.id.toolbar_summary)).getText().toString());
    }

    @Test
    public void longTermWidgetDropsOnlyTheLastStep() {
        // All five steps are six hours apart, which would cut a standard widget's list after one
        // row; the long-term flag ignores gaps and only removes the final step.
        Intent intent = standardWidgetIntent(hourly(0, 6, 12, 18, 24));
        intent.putExtra("isLongTermWidget", true);

        RecyclerView list = open(intent);

        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("18:00", text(row(list, 3), R.id.forecastHour));
    }

    @Test
    public void cardsShowTheValuesInTheChosenUnits() {
        // The services convert before sending: 68 °F, 0.26 in, 8.9 mi/h, 29.9213 inHg.
        ArrayList<WeatherForecastYR> imperial = new ArrayList<>();
        // This single step exercises imperial formatting: 68 shows without decimals, 13:00 becomes
        // "01 pm", 0.26 rounds to "0.3 in" and symbol "13" gives the snow icon.
        imperial.add(step(0, 13, 68.0, 0.26, "13"));
        imperial.add(step(1, 0, 50.0, 0, "01n"));
        imperial.add(step(1, 6, 50.0, 0, "01d"));
        imperial.get(0).setWindSpeed(8.94);
        imperial.get(0).setPressure(29.9213);
        Intent intent = standardWidgetIntent(imperial);
        intent.putExtra("useMetrics", false);
        intent.putExtra("useMM", false);
        intent.putExtra("windspeedUnit", 1);
        intent.putExtra("pressureUnit", 1);
        intent.putExtra("show24H", false);
        // The steps are 11 and 6 hours apart, so without the long-term flag the gap rule would
        // leave one row and row 1 would not exist.
        intent.putExtra("isLongTermWidget", true);
        RecyclerView list = open(intent);

        View card = row(list, 0);
        assertEquals("68", text(card, R.id.forecastTemperature));
        assertEquals("°F", text(card, R.id.forecastTemperatureUnit));
        assertEquals("01 pm", text(card, R.id.forecastHour));
        assertEquals("12 am", text(row(list, 1), R.id.forecastHour));
        assertEquals("0.3 in", text(card, R.id.forecastRain));
        assertEquals(R.drawable.snow_1, icon(card, R.id.forecastRainIcon));
        // Row 1 has no precipitation, so its whole precipitation view is hidden rather than
        // showing "0.0 in".
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.forecastPrecip).getVisibility());
        assertEquals("SW 8.9 mi/h", text(card, R.id.forecastWind));
        assertEquals("29.92 inHg", text(card, R.id.forecastPressure));
        int fahrenheitSwatch = swatch(card);

        // In metric mode, temperatures keep one decimal, the 13:00 step shows as "13:00", and
        // precipitation uses mm.
        ArrayList<WeatherForecastYR> metric = new ArrayList<>();
        metric.add(step(0, 13, 20.0, 0.26, "09"));
        // With wind unit 4, the value sent is shown as a whole number followed by "Bft", so 3.0
        // here becomes "SW 3 Bft".
        metric.get(0).setWindSpeed(3.0);
        // OpenWeatherMap's Kelvin to Celsius: 285.45 K is 12.300000000000011
        metric.add(step(0, 14, 285.45 - 273.15, 0, "04"));
        intent = standardWidgetIntent(metric);
        intent.putExtra("windspeedUnit", 4);
        list = open(intent);
        card = row(list, 0);

        assertEquals("20.0", text(card, R.id.forecastTemperature));
        assertEquals("°C", text(card, R.id.forecastTemperatureUnit));
        // The long binary tail of 285.45 - 273.15 must not show, so the card rounds to one
        // decimal.
        assertEquals("12.3", text(row(list, 1), R.id.forecastTemperature));
        assertEquals("13:00", text(card, R.id.forecastHour));
        assertEquals("0.3 mm", text(card, R.id.forecastRain));
        assertEquals(R.drawable.rain_blue_4, icon(card, R.id.forecastRainIcon));
        assertEquals("SW 3 Bft", text(card, R.id.forecastWind));
        assertEquals("1013.2 hPa", text(card, R.id.forecastPressure));
        // 68 °F and 20 °C sit at the same place on the heat map
        assertEquals(TemperatureColorUtils.getHeatmapColor(TemperatureColorUtils.getNormalizedValueForTemperature(20.0, true), 255),
                swatch(card));
        // The heat map colour for 68 degrees F equals the one for 20 degrees C, so the swatch is
        // placed by the same normalised temperature whatever unit is shown.
        assertEquals(fahrenheitSwatch, swatch(card));
    }

    @Test
    public void cardsBetweenSunsetAndSunriseHaveTheNightLook() {
        ArrayList<WeatherForecastYR> forecasts = new ArrayList<>();
        // The symbols carry the opposite day or night letter from the hour. The assertions show
        // the card look and icon follow the step's hour against sunrise and sunset, not the
        // symbol's suffix.
        forecasts.add(step(0, 3, 10, 0, "01d"));
        forecasts.add(step(0, 12, 10, 0, "01n"));
        // A step at exactly the sunset hour, 20, gets the dark card, so the night span includes
        // the sunset hour itself.
        forecasts.add(step(0, 20, 10, 0, "02d"));
        // This fourth step is never shown, since the long-term flag removes the last step; it only
        // keeps the 20:00 step in the list.
        forecasts.add(step(1, 2, 10, 0, "02n"));
        Intent intent = standardWidgetIntent(forecasts);
        intent.putExtra("isLongTermWidget", true);
        RecyclerView list = open(intent);

        assertEquals(colour(R.color.darker_transparent), cardColour(row(list, 0)));
        assertEquals(R.drawable.weather_moon_gray, icon(row(list, 0), R.id.forecastSymbol));
        assertEquals(colour(R.color.cardview_light_background), cardColour(row(list, 1)));
        assertEquals(R.drawable.weather_sun, icon(row(list, 1), R.id.forecastSymbol));
        assertEquals(colour(R.color.darker_transparent), cardColour(row(list, 2)));

        // At UTC-7 the step at 01:00 GMT is 18:00 local: still day.
        forecasts = new ArrayList<>();
        forecasts.add(step(0, 1, 10, 0, "01n"));
        intent = standardWidgetIntent(forecasts);
        // 01:00 GMT shifted by -7 hours is 18:00, which lies between sunrise 6 and sunset 20, so
        // the card is light despite the "01n" symbol.
        intent.putExtra("utcOffset", -7);
        View card = row(open(intent), 0);

        assertEquals("18:00", text(card, R.id.forecastHour));
        assertEquals(colour(R.color.cardview_light_background), cardColour(card));
        assertEquals(R.drawable.weather_sun, icon(card, R.id.forecastSymbol));
    }

    @Test
    public void weekdayIsTheOneOfTheLocationsClock() {
        // Long-term path: the times were shifted to local digits and utcOffset is 0; the device
        // is in the location's zone (UTC+2). Local Monday 22:00 stays Monday.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Only the 22:00 step is shown, because the long-term flag removes the 04:00 step that
        // comes after it.
        Intent intent = standardWidgetIntent(hourly(22, 28));
        intent.putExtra("isLongTermWidget", true);
        View card = row(open(intent), 0);
        assertEquals("22:00", text(card, R.id.forecastHour));
        assertEquals("Mon", text(card, R.id.forecastDate));

        // Standard path, device elsewhere: 20:00 GMT Monday at UTC+8 is Tuesday 04:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        intent = standardWidgetIntent(hourly(20));
        // 20 + 8 = 28 hours wraps to 04:00 on the next day, so both the hour and the weekday move
        // forward.
        intent.putExtra("utcOffset", 8);
        card = row(open(intent), 0);
        assertEquals("04:00", text(card, R.id.forecastHour));
        assertEquals("Tue", text(card, R.id.forecastDate));
    }
}
