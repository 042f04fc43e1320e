package be.allavik.rainwidget_lib;

import android.content.Context;
import android.preference.PreferenceManager;

import be.allavik.rainwidget_lib.services.UpdateChartServiceLongTerm;

import java.util.Calendar;

/**
 * The long-term widget (6-hour steps over about eight days), drawn by
 * UpdateChartServiceLongTerm. Both its toggle and refresh zones send REFRESH.
 */
public class WeatherWidgetProviderTempLongTerm extends WeatherWidgetProviderTemp {

    @Override
    protected void enqueueUpdate(Context context, int appWidgetId, boolean ignoreUpdateInterval) {
        if (ignoreUpdateInterval) {
            // The long-term service fetches only when the interval has passed: a forced refresh
            // moves the last update back to 1 January 1900, as the configuration screens do.
            Calendar calendar = Calendar.getInstance();
            calendar.set(1900, 0, 1);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong("UPDATETIME" + appWidgetId, calendar.getTimeInMillis()).commit();
        }
        UpdateChartServiceLongTerm.enqueueWork(context, createUpdateWork(context, appWidgetId));
    }
}
