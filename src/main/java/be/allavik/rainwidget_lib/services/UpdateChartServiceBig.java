/*
 * Fills the five-day forecast row of the large rain widget after the base service's update has
 * run. onHandleWork lets UpdateChartServiceBase do its work first. updateLongTermForecast then
 * picks daily summaries: the prebuilt longTermForecasts list (data model 1, after unit
 * conversion), or summaries derived from the forecasts list. For each day it writes the icon,
 * date, min/max temperature and precipitation into the shared updateViews, then colours the
 * labels. Units, data model, UTC offset, theme, text colour and the views are inherited fields
 * that this class reads but never sets.
 */
package be.allavik.rainwidget_lib.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherIconMapper;
import be.allavik.rainwidget_lib.WeatherIconMapperHelper;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivityBig;
import be.allavik.weather.business.yr.LongTermForecast;
import be.allavik.weather.business.yr.WeatherForecastYR;
import be.allavik.weather.service.yr.util.LongTermForecastAnalyzer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class UpdateChartServiceBig extends UpdateChartServiceBase {
    private static final String TAG = "UpdateChartServiceBig";

    public UpdateChartServiceBig() {
        super(true, ConfigWidgetActivityBig.class);
        Log.d(TAG, "Constructor");
    }

    /**
     * Converts the data model 1 daily summaries in place. Temperatures go from Celsius to
     * Fahrenheit when useMetrics is off (20 becomes 20*1.8+32 = 68), and precipitation sums are
     * multiplied by 25.4 when useMM is on (0.5 becomes 12.7). The objects in the list are changed
     * directly, so each call applies the factor again to values that were already converted.
     */
    private void convertDarkSkyLongTermForecastInFunctionOfMetrics(List<LongTermForecast> forecasts) {
        if(!useMetrics) {
            // Convert the temperatures
            for (LongTermForecast l : forecasts) {
                double minTemp = (l.getMinTemperature() * 1.8) + 32;
                double maxTemp = (l.getMaxTemperature() * 1.8) + 32;
                l.setMinTemperature(minTemp);
                l.setMaxTemperature(maxTemp);
            }
        }

        // Convert precipitation
        if(useMM) {
            // Convert to MM
            for (LongTermForecast l : forecasts) {
                l.setPrecipSum(l.getPrecipSum() * 25.4);
            }
        }
    }

    /**
     * Hands the intent to JobIntentService under a fixed job ID; JobIntentService expects the same
     * ID for every enqueue of a given service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context,
                UpdateChartServiceBig.class, 72133, work);
    }

    /**
     * Builds the abbreviated weekday name in the default locale, followed by the day of month
     * formatted with decimalHourformat. The weekday is formatted in GMT, while the day number
     * comes from the Calendar's own time zone. For data model 1 it first adds locationUTCOffset
     * hours to the passed Calendar itself, truncating fractions (5.5 becomes 5). The caller's
     * object is therefore shifted: 22:00 with offset 3 rolls to 01:00 on the next day and weekday.
     */
    private String getDateDescriptionForForecast(Calendar dateOfForecast) {
        DateFormat dfDay = new SimpleDateFormat("EEE"); //$NON-NLS-1$
        dfDay.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$

        // Add the forecast UTC data
        if (forecastDataModel == 1) {
            dateOfForecast.add(Calendar.HOUR_OF_DAY, (int) locationUTCOffset);
        }

        return dfDay.format(dateOfForecast.getTime()) + " " + decimalHourformat.format(dateOfForecast.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * For example, -2.5 gives ceil(-3.0) = -3, 2.5 gives floor(3.0) = 3, and -2.4 gives ceil(-2.9)
     * = -2, so negative and positive halves round symmetrically.
     */
    private int roundDecimalTemperature(double temperatureVar) {
        // Round half away from zero
        return (int) ((temperatureVar < 0.0d) ? Math.ceil(temperatureVar - 0.5) : Math.floor(temperatureVar + 0.5));
    }

    private void updateLongTermForecast() {
        // A null forecasts list ends the method before anything is drawn or coloured, even for
        // data model 1, which draws from longTermForecasts instead.
        if (forecasts == null) return;

        try {
            List<LongTermForecast> longTermForecasts;
            if (forecastDataModel == 1) {
                longTermForecasts = this.longTermForecasts;
                convertDarkSkyLongTermForecastInFunctionOfMetrics(longTermForecasts);
            } else {
                // Other data models get daily summaries built from the forecasts list by
                // LongTermForecastAnalyzer, with the UTC offset truncated to whole hours. These
                // values get no unit conversion here.
                longTermForecasts = LongTermForecastAnalyzer.analyzeForecastsYR(forecasts, (int) (forecastDataModel == 3 ?
                        locationUTCOffset : locationUTCOffset));
            }
            WeatherIconMapper weatherIconMapper = WeatherIconMapperHelper.getWeatherIconMapper(theme, showGrayMoonIcons);
            // The first day shown is index 1 in the 24-hour precipitation mode and index 2
            // otherwise, so index 0 is never displayed. The five days read indices 1 to 5 or 2 to
            // 6, which needs a list of at least 6 or 7 entries.
            int idx = 1;
            if (numberOfPrecip == NUMBER_OF_PRECIP_24H) {
                idx = 1;
            } else {
                idx = 2;
            }

            // The unit label follows useMM only.
            String usedPrecipUnit = useMM ? "mm" : "in";

            // Day 1 forecast
            LongTermForecast LFD1 = longTermForecasts.get(idx++);
            // Each day block reads the entry at idx and then advances it. The mapper's icon
            // resource is decoded to a bitmap, and the temperature shows as rounded min | max, so
            // 3.6 and 11.4 become 4° | 11°.
            updateViews.setImageViewBitmap(R.id.forecastImageDay1, BitmapFactory.decodeResource(getResources(), weatherIconMapper.getWeatherIcon(LFD1.getWeatherSymbolVar(), true, false)));
            updateViews.setTextViewText(R.id.forecastDateDay1, getDateDescriptionForForecast(LFD1.getCal()));
            updateViews.setTextViewText(R.id.forecastTemperatureDay1, roundDecimalTemperature(LFD1.getMinTemperature()) + "° | " + roundDecimalTemperature(LFD1.getMaxTemperature()) + "°");
            updateViews.setTextViewText(R.id.forecastPrecipDay1, decimalPrecipformat.format(LFD1.getPrecipSum()) + " " + usedPrecipUnit);

            // Day 2 forecast
            LongTermForecast LFD2 = longTermForecasts.get(idx++);
            updateViews.setImageViewBitmap(R.id.forecastImageDay2, BitmapFactory.decodeResource(getResources(), weatherIconMapper.getWeatherIcon(LFD2.getWeatherSymbolVar(), true, false)));
            updateViews.setTextViewText(R.id.forecastDateDay2, getDateDescriptionForForecast(LFD2.getCal()));
            updateViews.setTextViewText(R.id.forecastTemperatureDay2, roundDecimalTemperature(LFD2.getMinTemperature()) + "° | " + roundDecimalTemperature(LFD2.getMaxTemperature()) + "°");
            updateViews.setTextViewText(R.id.forecastPrecipDay2, decimalPrecipformat.format(LFD2.getPrecipSum()) + " " + usedPrecipUnit);

            // Day 3 forecast
            LongTermForecast LFD3 = longTermForecasts.get(idx++);
            updateViews.setImageViewBitmap(R.id.forecastImageDay3, BitmapFactory.decodeResource(getResources(), weatherIconMapper.getWeatherIcon(LFD3.getWeatherSymbolVar(), true, false)));
            updateViews.setTextViewText(R.id.forecastDateDay3, getDateDescriptionForForecast(LFD3.getCal()));
            updateViews.setTextViewText(R.id.forecastTemperatureDay3, roundDecimalTemperature(LFD3.getMinTemperature()) + "° | " + roundDecimalTemperature(LFD3.getMaxTemperature()) + "°");
            updateViews.setTextViewText(R.id.forecastPrecipDay3, decimalPrecipformat.format(LFD3.getPrecipSum()) + " " + usedPrecipUnit);

            // Day 4 forecast
            LongTermForecast LFD4 = longTermForecasts.get(idx++);
            updateViews.setImageViewBitmap(R.id.forecastImageDay4, BitmapFactory.decodeResource(getResources(), weatherIconMapper.getWeatherIcon(LFD4.getWeatherSymbolVar(), true, false)));
            updateViews.setTextViewText(R.id.forecastDateDay4, getDateDescriptionForForecast(LFD4.getCal()));
            updateViews.setTextViewText(R.id.forecastTemperatureDay4, roundDecimalTemperature(LFD4.getMinTemperature()) + "° | " + roundDecimalTemperature(LFD4.getMaxTemperature()) + "°");
            updateViews.setTextViewText(R.id.forecastPrecipDay4, decimalPrecipformat.format(LFD4.getPrecipSum()) + " " + usedPrecipUnit);

            // Day 5 forecast
            LongTermForecast LFD5 = longTermForecasts.get(idx++);
            updateViews.setImageViewBitmap(R.id.forecastImageDay5, BitmapFactory.decodeResource(getResources(), weatherIconMapper.getWeatherIcon(LFD5.getWeatherSymbolVar(), true, false)));
            updateViews.setTextViewText(R.id.forecastDateDay5, getDateDescriptionForForecast(LFD5.getCal()));
            updateViews.setTextViewText(R.id.forecastTemperatureDay5, roundDecimalTemperature(LFD5.getMinTemperature()) + "° | " + roundDecimalTemperature(LFD5.getMaxTemperature()) + "°");
            updateViews.setTextViewText(R.id.forecastPrecipDay5, decimalPrecipformat.format(LFD5.getPrecipSum()) + " " + usedPrecipUnit);


        } catch (Exception e) {
            // Any failure, such as a list too short for five days, is only printed. Days set
            // before the failure stay in updateViews, and the label colours below are still
            // applied.
            e.printStackTrace();
        }

        updateLongTermLabelColors(updateViews);
    }

    /**
     * Sets textColor on the date, temperature and precipitation label of each of the five days;
     * the icon image views keep their own look.
     */
    private void updateLongTermLabelColors(RemoteViews updateViews) {
        updateViews.setTextColor(R.id.forecastDateDay1, textColor);
        updateViews.setTextColor(R.id.forecastTemperatureDay1, textColor);
        updateViews.setTextColor(R.id.forecastPrecipDay1, textColor);
        updateViews.setTextColor(R.id.forecastDateDay2, textColor);
        updateViews.setTextColor(R.id.forecastTemperatureDay2, textColor);
        updateViews.setTextColor(R.id.forecastPrecipDay2, textColor);
        updateViews.setTextColor(R.id.forecastDateDay3, textColor);
        updateViews.setTextColor(R.id.forecastTemperatureDay3, textColor);
        updateViews.setTextColor(R.id.forecastPrecipDay3, textColor);
        updateViews.setTextColor(R.id.forecastDateDay4, textColor);
        updateViews.setTextColor(R.id.forecastTemperatureDay4, textColor);
        updateViews.setTextColor(R.id.forecastPrecipDay4, textColor);
        updateViews.setTextColor(R.id.forecastDateDay5, textColor);
        updateViews.setTextColor(R.id.forecastTemperatureDay5, textColor);
        updateViews.setTextColor(R.id.forecastPrecipDay5, textColor);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork: onHandleWork");
        // The flag is read before the base run because super.onHandleWork may set it on this same
        // intent; comparing the two values afterwards detects the nested forced run.
        boolean forcedFetch = intent.getBooleanExtra("IGNORE_UPDATE_INTERVAL", false);
        super.onHandleWork(intent);
        // A base run that retried with a forced fetch did so through this method, which has
        // filled the days already; a second pass would shift the forecast times again.
        if (!forcedFetch && intent.getBooleanExtra("IGNORE_UPDATE_INTERVAL", false)) return;

        // Days are written into updateViews before super.refreshWidget() so the refresh includes
        // them.
        updateLongTermForecast();

        super.refreshWidget();
    }
}
