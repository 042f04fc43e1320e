package be.allavik.rainwidget_lib;

import android.content.Context;
import android.content.Intent;

import be.allavik.rainwidget_lib.services.UpdateChartServiceBig;

/**
 * The big widget: the standard meteogram plus a five-day row, drawn by UpdateChartServiceBig.
 * ISBIG must be true, or the service picks the small layouts.
 */
public class WeatherWidgetProviderTempBig extends WeatherWidgetProviderTemp {

    @Override
    protected void enqueueUpdate(Context context, int appWidgetId, boolean ignoreUpdateInterval) {
        Intent work = createUpdateWork(context, appWidgetId);
        work.putExtra("ISBIG", true);
        work.putExtra("WIDGETTYPE", 1);
        work.putExtra("IGNORE_UPDATE_INTERVAL", ignoreUpdateInterval);
        UpdateChartServiceBig.enqueueWork(context, work);
    }
}
