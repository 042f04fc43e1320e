/*
 * Shows a scrolling list of forecast entries handed over in the launching intent. It reads the
 * list and display settings from extras, trims the list depending on whether it came from a
 * long-term widget, and passes everything to a ForecastAdapter in a RecyclerView. The card colour
 * theme is the only value read from default shared preferences.
 */
package be.allavik.rainwidget_lib.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import be.allavik.rainwidget_lib.R;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.util.List;

public class DetailsActivity extends AppCompatActivity {

    /**
     * Shared-preferences key for the detail list theme; 0 is used when it is unset.
     */
    public static final String PREF_DETAIL_FORECAST_THEME="DETAIL_FORECAST_THEME";

    /**
     * Keeps the leading run of entries whose consecutive forecast times are at most four hours
     * (14,400,000 ms) apart and drops everything from the first larger gap on. For times 00:00,
     * 01:00, 02:00, 08:00 and 09:00 the loop stops at index 3, so only the first three remain. The
     * list must be non-empty, since get(0) throws otherwise, and it is changed in place.
     */
    private void removeLongTermForecast(List<WeatherForecastYR> forecast) {
        WeatherForecastYR lastKeptForecast = forecast.get(0);
        int index = 1;
        while (index < forecast.size() && forecast.get(index).getForecastTime().getTimeInMillis() - lastKeptForecast.getForecastTime().getTimeInMillis() <= 4 * 3600 * 1000) {
            lastKeptForecast = forecast.get(index);
            index++;

        }
        forecast.subList(index, forecast.size()).clear();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_activity);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_DETAIL_FORECAST_THEME, 0);
        final TextView toolbarSummary = findViewById(R.id.toolbar_summary);
        toolbarSummary.setText(getIntent().getStringExtra("forecastLocation"));

        // Both trimming branches below change this list, so the extra must deserialize to a
        // modifiable List.
        List<WeatherForecastYR> forecast = (List<WeatherForecastYR>) getIntent().getSerializableExtra("forecast");
        int offset = getIntent().getIntExtra("utcOffset", 0);
        int sunriseHour = getIntent().getIntExtra("sunriseHour", 0);
        int sunsetHour = getIntent().getIntExtra("sunsetHour", 0);
        boolean useMetrics = getIntent().getBooleanExtra("useMetrics", false);
        boolean useMM = getIntent().getBooleanExtra("useMM", true);
        int windspeedUnit = getIntent().getIntExtra("windspeedUnit", 0);
        int pressureUnit = getIntent().getIntExtra("pressureUnit", 0);
        int weatherIconTheme = getIntent().getIntExtra("theme", 0);
        boolean show24H = getIntent().getBooleanExtra("show24H", true);

        // The flag defaults to true, so the last entry is dropped when the extra is absent; that
        // branch throws on an empty list.
        if (!getIntent().getBooleanExtra("isLongTermWidget", true)) {
            removeLongTermForecast(forecast);
        } else {
            forecast.remove(forecast.size()-1);
        }
        RecyclerView recList = findViewById(R.id.forecastRecyclerView);
        recList.setLayoutManager(new LinearLayoutManager(this));

        recList.setAdapter(new ForecastAdapter(this, forecast, offset, sunriseHour, sunsetHour, useMetrics, useMM, windspeedUnit, weatherIconTheme, show24H, theme, pressureUnit));
    }


}
