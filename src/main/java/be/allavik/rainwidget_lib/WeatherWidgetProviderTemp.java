package be.allavik.rainwidget_lib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import be.allavik.rainwidget_lib.services.UpdateChartServiceBase;

/**
 * The standard meteogram widget (24 or 48 hours). Every update is drawn by
 * UpdateChartServiceBase; the tap zones that the service sets send TOGGLE_24H, REFRESH and
 * meteogram_dummy back here, with the widget id in "toggleAppWidgetId".
 */
public class WeatherWidgetProviderTemp extends AppWidgetProvider {
    private static final String TAG = "WeatherWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            enqueueUpdate(context, appWidgetId, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int appWidgetId = intent.getIntExtra("toggleAppWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        if ("TOGGLE_24H".equals(action)) {
            // NBRPRECIP false shows 24 hours, true 48
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean show48Hours = settings.getBoolean("NBRPRECIP" + appWidgetId, false);
            settings.edit().putBoolean("NBRPRECIP" + appWidgetId, !show48Hours).commit();
            enqueueUpdate(context, appWidgetId, false);
        } else if ("REFRESH".equals(action)) {
            enqueueUpdate(context, appWidgetId, true);
        } else if (!"meteogram_dummy".equals(action)) {
            // meteogram_dummy only swallows taps on the chart between the zones
            super.onReceive(context, intent);
        }
    }

    /**
     * Queues one update of the widget; ignoreUpdateInterval makes the service fetch even when
     * the update interval has not passed.
     */
    protected void enqueueUpdate(Context context, int appWidgetId, boolean ignoreUpdateInterval) {
        Intent work = createUpdateWork(context, appWidgetId);
        work.putExtra("ISBIG", false);
        work.putExtra("WIDGETTYPE", 0);
        work.putExtra("IGNORE_UPDATE_INTERVAL", ignoreUpdateInterval);
        UpdateChartServiceBase.enqueueWork(context, work);
    }

    /**
     * The extras every update service reads: the widget id and, when the widget follows the
     * current location (USECURRENTLOC), the device's last known fix. Without a fix the service
     * uses the stored place.
     */
    protected static Intent createUpdateWork(Context context, int appWidgetId) {
        Intent work = new Intent();
        work.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Location location = settings.getBoolean("USECURRENTLOC" + appWidgetId, false) ? getLastKnownLocation(context) : null;
        if (location != null) {
            work.putExtra("useCurrentLocation", true);
            work.putExtra("currentLatitude", location.getLatitude());
            work.putExtra("currentLongitude", location.getLongitude());
        }
        return work;
    }

    /**
     * The newest last known fix of the enabled providers, or null without one or without the
     * location permission.
     */
    private static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location result = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (result == null || location.getTime() > result.getTime())) {
                    result = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "getLastKnownLocation: no location permission");
        }
        return result;
    }
}
