package be.allavik.rainwidget_lib.ui.util;

import android.content.Context;
import android.content.res.Resources;

import be.allavik.rainwidget_lib.R;

/**
 * Names of the weather data sources: 0 met.no, 1 Apple WeatherKit, 2 OpenWeatherMap, 3 NOAA.
 */
public class WeatherConstants {

    /**
     * The display name of a data source, taken from the list that offers every source. An unknown
     * number gets the name of source 0, the source the update services fall back to.
     */
    public static String getDataSourceSummary(Context context, int dataSource) {
        Resources resources = context.getResources();
        String[] entries = resources.getStringArray(R.array.dataEntriesUnlocked);
        String[] values = resources.getStringArray(R.array.dataValuesUnlocked);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(String.valueOf(dataSource))) {
                return entries[i];
            }
        }
        return entries[0];
    }
}
