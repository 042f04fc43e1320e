/*
 * Builds the advanced settings screen for a widget from the preference XML and keeps it in step
 * with the AdvancedViewModelData held by an activity-scoped ConfigPreferencesViewModel.
 * setPrefValues copies the current data into fields and preference widgets, then attaches
 * listeners that change that same data object and pass it back through setAdvancedData. Altitude
 * and scaling are edited in AlertDialogs whose button listeners check the input before committing
 * it. The host activity's isBig and isLongTerm flags and the weather data source decide which
 * preferences are enabled, which interval choices are offered and which summaries are shown.
 * onCreatePreferences must run first, because it loads the preferences and sets the model that
 * every listener uses.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.AdvancedViewModelData;

import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Must be hosted by ConfigPreferencesActivity, because setPrefValues casts the activity to that
 * type to read its widget flags.
 */
public class ConfigPreferencesAdvancedFragment extends PreferenceFragmentCompat
{
    private static final String TAG = "CPAF";

    /**
     * Public preference keys. Only the update interval, notify, meteogram and force-portrait keys
     * are used here through these constants. The click zone, fixed width and altitude keys are
     * matched by string literals below, and the "scaling" preference has no constant.
     */
    public static final String KEY_PREF_ISBIGWIDGET = "isBigWidget";
    public static final String KEY_PREF_ISLTWIDGET = "isLTWidget";
    public static final String KEY_CHOSEN_WEATHERPROVIDER =  "weather_provider";
    public static final String KEY_PREF_UPDATEINTERVAL = "updateInterval";
    public static final String KEY_PREF_NOTIFYNEW = "notifyNew";
    public static final String KEY_PREF_EXPANDMETEOGRAM = "expandMeteogram";
    public static final String KEY_PREF_ACTIVATE_CLICK_ZONES = "activateClickZones";
    public static final String KEY_PREF_ACTIVATE_FORECAST_DETAIL_CLICK_ZONE = "activateForecastDetailClickZones";
    public static final String KEY_PREF_FIXEDWIDTH = "fixedWidth";
    public static final String KEY_PREF_USEDEFAULTLOCATIONALTITUDE = "useDefaultLocationAltitude";
    public static final String KEY_PREF_LOCATIONALTITUDE = "locationAltitude";
    public static final String KEY_PREF_PORTRAITWIDTH = "portraitWidth";
    public static final String KEY_PREF_PORTRAITHEIGHT = "portraitHeight";
    public static final String KEY_PREF_LANDSCAPEWIDTH = "landscapeWidth";
    public static final String KEY_PREF_LANDSCAPEHEIGHT = "landscapeHeight";
    public static final String KEY_PREF_CUSTOMRATIO = "customRatio";
    public static final String KEY_PREF_USECUSTOMRATIO = "useCustomRatio";
    public static final String KEY_PREF_SCALINGFORCEPORTRAIT = "scalingForcePortraitUpdate";

    /**
     * These fields hold local copies of the view model values, set in setPrefValues. The list and
     * dialog listeners update some of them so that summaries and reopened dialogs show the latest
     * committed value.
     */
    private boolean isBigWidget;
    private boolean isLongTermWidget;
    /**
     * The value 1 selects the second set of update interval arrays and disables the altitude
     * preference.
     */
    private int weatherDataSource;
    private int prefUpdateInterval;
    private boolean prefNotifyNew;
    private boolean prefExpandMeteogram;
    private boolean prefActivateClickZones;
    private boolean prefActivateForecastDetailClickZone;
    private int prefFixedWidth;
    private boolean prefUseDefaultLocationAltitude;
    /**
     * -1 stands for "use the default altitude": it is stored when the default box is checked and
     * shown as an empty field in the dialog.
     */
    private int prefLocationAltitude;
    private int prefPortraitWidth;
    private int prefPortraitHeight;
    private int prefLandscapeWidth;
    private int prefLandscapeHeight;
    private float prefCustomRatio;
    private boolean prefUseCustomRatio;
    private boolean prefForcePortraitModeUpdate;

    /**
     * Set in onCreatePreferences. Every listener in this class reads and writes through it, so
     * none of them may run before that.
     */
    private ConfigPreferencesViewModel model;

    /**
     * Handles the Set and Cancel buttons of the altitude dialog. It keeps the inflated dialog view
     * so it can read the checkbox and text field when a button is clicked.
     */
    private class LocationAltitudeListener implements DialogInterface.OnClickListener
    {
        private static final String TAG_LISTENER = "PromptListener";
        private View dialogView;

        public LocationAltitudeListener(View dialogView)
        {
            this.dialogView = dialogView;
        }

        /**
         * Only an upper bound is checked: 7000 passes, 7001 fails, and no lower limit is applied.
         */
        private boolean isValidLocationAltitude(int altitude)
        {
            if (altitude <= 7000)
                return true;

            return false;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                Log.d(TAG_LISTENER, "Positive button clicked");
                CheckBox prefUseDefaultLocationAltitudeCheckBox = dialogView.findViewById(R.id.useDefaultLocationAltitudeCheckBox);
                EditText prefLocationAltitudeEditText = dialogView.findViewById(R.id.locationAltitudeEditText);

                boolean useDefaultLocationAltitude = prefUseDefaultLocationAltitudeCheckBox.isChecked();
                String sLocationAltitude = prefLocationAltitudeEditText.getText().toString();
                // The field and its 7000 limit are only checked when the default is off, so with
                // the default on a typed value is ignored and an empty field is accepted.
                if(!useDefaultLocationAltitude && (sLocationAltitude.compareTo("") == 0 || !isValidLocationAltitude(Integer.parseInt(sLocationAltitude))))
                {
                    // On error nothing is stored. The AlertDialog button still closes the dialog,
                    // so the user must open it again to retry.
                    Toast altitudeError = Toast.makeText(dialogView.getContext(), R.string.altitudedialog_error_altitude, Toast.LENGTH_SHORT);
                    altitudeError.show();
                }
                else
                {
                    prefUseDefaultLocationAltitude = useDefaultLocationAltitude;
                    // Example: with the default box checked this stores -1; with the box unchecked
                    // and "350" typed it stores 350.
                    prefLocationAltitude = prefUseDefaultLocationAltitude ? -1 : Integer.parseInt(sLocationAltitude);
                    // The current data object is changed in place and then published again through
                    // setAdvancedData, which is how every listener in this class commits a change.
                    AdvancedViewModelData advancedViewModelData = model.getAdvancedData().getValue();
                    advancedViewModelData.setPrefUseDefaultLocationAltitude(useDefaultLocationAltitude);
                    advancedViewModelData.setPrefLocationAltitude(prefUseDefaultLocationAltitude ? -1 : Integer.parseInt(sLocationAltitude));
                    model.setAdvancedData(advancedViewModelData);
                }
            }
            else if(which == DialogInterface.BUTTON_NEGATIVE)
            {
                // Cancel changes nothing; the dialog closes without reading the fields.
                Log.d(TAG_LISTENER, "Negative button clicked");
            }
        }
    }

    /**
     * Handles Set, Cancel and Reset for the scaling dialog. Set checks the five values before
     * storing them, and Reset writes the defaults 4x1, 4x1 and ratio 3.5 with no checks.
     */
    private class ScalingListener implements DialogInterface.OnClickListener
    {
        private static final String TAG_LISTENER = "ScalingListener";
        private View dialogView;

        public ScalingListener(View dialogView)
        {
            this.dialogView = dialogView;
        }

        private boolean isValidCellWidthOrHeight(int value)
        {
            // Only 0 and values of 20 or more fail: 19 passes, 20 fails, 0 fails, and a negative
            // number passes.
            return value < 20 && value != 0;
        }

        private boolean isValidCustomRatio(float ratio)
        {
            // Both bounds are exclusive: 3.5 passes, while 2.0 and 5.0 fail.
            return ratio > 2.0f && ratio < 5.0f;
        }

        private boolean isValidScale(int scale, int maxWidth)
        {
            return scale <= maxWidth;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                Log.d(TAG_LISTENER, "Positive button clicked");

                EditText prefPortraitWidthText = dialogView.findViewById(R.id.portrait_width);
                EditText prefPortraitHeightText = dialogView.findViewById(R.id.portrait_height);
                EditText prefLandscapeWidthText = dialogView.findViewById(R.id.landscape_width);
                EditText prefLandscapeHeightText = dialogView.findViewById(R.id.landscape_height);
                EditText prefCustomRatioText = dialogView.findViewById(R.id.custom_ratio);
                CheckBox prefUseCustomRatioCheckBox = dialogView.findViewById(R.id.use_custom_ratio);

                // All five text fields are parsed before any range check, so the checks below see
                // numbers, not text. A field that holds no number, such as an emptied one, gets the
                // same error as a value out of range.
                int tempPrefPortraitWidth, tempPrefPortraitHeight, tempPrefLandscapeWidth, tempPrefLandscapeHeight;
                float tempPrefCustomRatio;
                try
                {
                    tempPrefPortraitWidth = Integer.parseInt(prefPortraitWidthText.getText().toString());
                    tempPrefPortraitHeight = Integer.parseInt(prefPortraitHeightText.getText().toString());
                    tempPrefLandscapeWidth = Integer.parseInt(prefLandscapeWidthText.getText().toString());
                    tempPrefLandscapeHeight = Integer.parseInt(prefLandscapeHeightText.getText().toString());
                    tempPrefCustomRatio = Float.parseFloat(prefCustomRatioText.getText().toString());
                }
                catch (NumberFormatException e)
                {
                    // Returning here leaves the fields, the model and the summary unchanged.
                    Toast.makeText(dialogView.getContext(), R.string.scalingdialog_error_dimension, Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean tempPrefUseCustomRatio = prefUseCustomRatioCheckBox.isChecked();

                // The ratio must be in range even when the custom ratio box is unchecked. An
                // out-of-range ratio therefore blocks saving valid cell sizes.
                if(!isValidCellWidthOrHeight(tempPrefPortraitWidth) || !isValidCellWidthOrHeight(tempPrefPortraitHeight) ||
                        !isValidCellWidthOrHeight(tempPrefLandscapeWidth) || !isValidCellWidthOrHeight(tempPrefLandscapeHeight) ||
                        !isValidCustomRatio(tempPrefCustomRatio))
                {
                    Toast scalingError = Toast.makeText(dialogView.getContext(),R.string.scalingdialog_error_dimension, Toast.LENGTH_SHORT);
                    scalingError.show();
                }
                else
                {
                    // The fields are updated along with the model so that the next dialog opens
                    // with these values.
                    prefPortraitWidth = tempPrefPortraitWidth;
                    prefPortraitHeight = tempPrefPortraitHeight;
                    prefLandscapeWidth = tempPrefLandscapeWidth;
                    prefLandscapeHeight = tempPrefLandscapeHeight;
                    prefCustomRatio = tempPrefCustomRatio;
                    prefUseCustomRatio = tempPrefUseCustomRatio;

                    AdvancedViewModelData advancedViewModelData = model.getAdvancedData().getValue();
                    advancedViewModelData.setPrefPortraitWidth(tempPrefPortraitWidth);
                    advancedViewModelData.setPrefPortraitHeight(tempPrefPortraitHeight);
                    advancedViewModelData.setPrefLandscapeWidth(tempPrefLandscapeWidth);
                    advancedViewModelData.setPrefLandscapeHeight(tempPrefLandscapeHeight);
                    advancedViewModelData.setPrefCustomRatio(tempPrefCustomRatio);
                    advancedViewModelData.setPrefUseCustomRatio(tempPrefUseCustomRatio);

                    model.setAdvancedData(advancedViewModelData);

                    // The summary shows the values that were stored.
                    findPreference("scaling").setSummary(getScalingSummary(tempPrefUseCustomRatio, tempPrefPortraitWidth,
                            tempPrefPortraitHeight, tempPrefLandscapeWidth, tempPrefLandscapeHeight, tempPrefCustomRatio));
                }
            }
            else if(which == DialogInterface.BUTTON_NEGATIVE)
            {
                Log.d(TAG_LISTENER, "Negative button clicked");
            }
            else if(which == DialogInterface.BUTTON_NEUTRAL)
            {
                // Reset stores the defaults straight away without needing Set. These values match
                // the default case in getScalingSummary, so the summary becomes the default
                // settings text.
                Log.d(TAG_LISTENER, "Neutral button clicked");

                EditText prefPortraitWidthText = dialogView.findViewById(R.id.portrait_width);
                EditText prefPortraitHeightText = dialogView.findViewById(R.id.portrait_height);
                EditText prefLandscapeWidthText = dialogView.findViewById(R.id.landscape_width);
                EditText prefLandscapeHeightText = dialogView.findViewById(R.id.landscape_height);
                EditText prefCustomRatioText = dialogView.findViewById(R.id.custom_ratio);
                CheckBox prefUseCustomRatioCheckBox = dialogView.findViewById(R.id.use_custom_ratio);

                prefPortraitWidthText.setText("4");
                prefPortraitHeightText.setText("1");
                prefLandscapeWidthText.setText("4");
                prefLandscapeHeightText.setText("1");
                prefCustomRatioText.setText("3.5");
                prefUseCustomRatioCheckBox.setChecked(false);

                prefPortraitWidth = 4;
                prefPortraitHeight = 1;
                prefLandscapeWidth = 4;
                prefLandscapeHeight = 1;
                prefCustomRatio = 3.5f;
                prefUseCustomRatio = false;
                AdvancedViewModelData advancedViewModelData = model.getAdvancedData().getValue();
                advancedViewModelData.setPrefPortraitWidth(prefPortraitWidth);
                advancedViewModelData.setPrefPortraitHeight(prefPortraitHeight);
                advancedViewModelData.setPrefLandscapeWidth(prefLandscapeWidth);
                advancedViewModelData.setPrefLandscapeHeight(prefLandscapeHeight);
                advancedViewModelData.setPrefCustomRatio(prefCustomRatio);
                advancedViewModelData.setPrefUseCustomRatio(prefUseCustomRatio);

                model.setAdvancedData(advancedViewModelData);

                findPreference("scaling").setSummary(getScalingSummary(prefUseCustomRatio, prefPortraitWidth,
                        prefPortraitHeight, prefLandscapeWidth, prefLandscapeHeight, prefCustomRatio));
            }
        }
    }

    /**
     * Gives empty creation extras to view models that use this fragment as their owner. The shared
     * model below is requested with the activity as owner instead.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * The XML must be loaded before setPrefValues, because that method looks up each preference by
     * key. The model is scoped to the activity, so its data is shared with anything else that asks
     * that activity for it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.widget_preferences_advanced, rootKey);
        model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);
        // The current advanced data must already be non-null, because setPrefValues reads from it
        // at once.
        setPrefValues(model.getAdvancedData().getValue());
    }

    /**
     * Copies the data into the fields, initialises each preference from them and attaches the
     * change listeners. The listeners capture this same data object and change it directly, so
     * every later edit goes to one shared instance.
     */
    private void setPrefValues(AdvancedViewModelData data)
    {
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        ConfigPreferencesActivity configPreferencesActivity = (ConfigPreferencesActivity) getActivity();
        isBigWidget = configPreferencesActivity.isBig;
        isLongTermWidget = configPreferencesActivity.isLongTerm;

        // get the stored prefs
        weatherDataSource = data.getPrefWeatherDataSource();

        prefUpdateInterval = data.getPrefUpdateInterval();
        prefNotifyNew = data.isPrefNotifyNew();
        prefExpandMeteogram = data.isPrefExpandMeteogram();
        prefActivateClickZones = data.isPrefActivateClickZones();
        prefActivateForecastDetailClickZone = data.isPrefActivateForecastDetailClickZone();
        prefFixedWidth = data.getPrefFixedWidth();
        prefUseDefaultLocationAltitude = data.isPrefUseDefaultLocationAltitude();
        prefLocationAltitude = data.getPrefLocationAltitude();
        prefPortraitWidth = data.getPrefPortraitWidth();
        prefPortraitHeight = data.getPrefPortraitHeight();
        prefLandscapeWidth = data.getPrefLandscapeWidth();
        prefLandscapeHeight = data.getPrefLandscapeHeight();
        prefCustomRatio = data.getPrefCustomRatio();
        prefUseCustomRatio = data.isPrefUseCustomRatio();
        prefForcePortraitModeUpdate = data.isPrefForcePortraitModeUpdate();

        // ListPreference holds string values, so the int is turned into text. The summary is built
        // from the field and not from the entries, so setting the entries after the value does not
        // change it.
        ListPreference listPref = findPreference(KEY_PREF_UPDATEINTERVAL);
        listPref.setValue(prefUpdateInterval+"");
        listPref.setSummary(getUpdateIntervalSummary());
        // data source 1 has its own update interval choices
        listPref.setEntries(weatherDataSource == 1 ? R.array.updateEntriesForecastIO : R.array.updateEntries);
        listPref.setEntryValues(weatherDataSource == 1 ? R.array.updateValuesForecastIO : R.array.updateValues);
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                String newValue = (String)o;
                // The field must change before getUpdateIntervalSummary runs, because that method
                // reads the field rather than the new value.
                prefUpdateInterval = Integer.parseInt(newValue);
                ListPreference listPref = (ListPreference)preference;
                listPref.setSummary(getUpdateIntervalSummary());

                data.setPrefUpdateInterval(Integer.parseInt(newValue));
                model.setAdvancedData(data);
                return true;
            }
        });

        // The plain checkbox listeners return true so the checkbox takes the new state. Each one
        // writes the new value into the shared data and republishes it.
        CheckBoxPreference checkBoxPref = findPreference(KEY_PREF_NOTIFYNEW);
        checkBoxPref.setChecked(prefNotifyNew);
        checkBoxPref.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefNotifyNew((Boolean) newValue);
            model.setAdvancedData(data);
            return true;
        });

        checkBoxPref = findPreference(KEY_PREF_EXPANDMETEOGRAM);
        checkBoxPref.setChecked(prefExpandMeteogram);
        checkBoxPref.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefExpandMeteogram((Boolean) newValue);
            model.setAdvancedData(data);
            return true;
        });

        checkBoxPref = findPreference(KEY_PREF_SCALINGFORCEPORTRAIT);
        checkBoxPref.setChecked(prefForcePortraitModeUpdate);
        checkBoxPref.setOnPreferenceChangeListener((preference, o) -> {
            data.setPrefForcePortraitModeUpdate((Boolean) o);
            model.setAdvancedData(data);
            return true;
        });

        checkBoxPref = findPreference("activateClickZones");
        checkBoxPref.setChecked(prefActivateClickZones);
        checkBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                Boolean newValue = (Boolean) o;
                // Turning click zones off also disables and unchecks the forecast detail option
                // and clears it in the data. Turning them on only re-enables that option and
                // leaves it unchecked.
                if (newValue)
                {
                    findPreference("activateForecastDetailClickZones").setEnabled(true);
                }
                else
                {
                    findPreference("activateForecastDetailClickZones").setEnabled(false);
                    CheckBoxPreference checkBoxPref = findPreference("activateForecastDetailClickZones");
                    // Setting the checkbox from code does not call its change listener, so the
                    // data is cleared on the next line by hand.
                    checkBoxPref.setChecked(false);
                    data.setPrefActivateForecastDetailClickZone(false);
                }

                data.setPrefActivateClickZones(newValue);
                model.setAdvancedData(data);

                return true;
            }
        });

        // Only the checked state comes from the data here. The enabled state changes only when the
        // click zone option is toggled.
        checkBoxPref = findPreference("activateForecastDetailClickZones");
        checkBoxPref.setChecked(prefActivateForecastDetailClickZone);
        checkBoxPref.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefActivateForecastDetailClickZone((Boolean) newValue);
            model.setAdvancedData(data);
            return true;
        });

        listPref = findPreference("fixedWidth");
        listPref.setValue(prefFixedWidth+"");
        listPref.setSummary(getFixedWidthSummary());
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                String newValue = (String) o;
                // As with the interval, the field is updated first because getFixedWidthSummary
                // reads it.
                prefFixedWidth = Integer.parseInt(newValue);
                ListPreference listPref = (ListPreference)preference;
                listPref.setSummary(getFixedWidthSummary());

                data.setPrefFixedWidth(Integer.parseInt(newValue));
                model.setAdvancedData(data);
                return true;
            }
        });


        // For data source 1 the altitude preference is disabled, so its click listener below
        // cannot be reached from the screen.
        Preference pref = findPreference("locationAltitude");
        if (weatherDataSource == 1)
            pref.setEnabled(false);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A fresh dialog view is inflated on every click, so each dialog starts from the
                // current field values rather than from an earlier dialog's input.
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View altitudeDialog = inflater.inflate(R.layout.dialog_changealtitude, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.altitudedialog_title);
                builder.setView(altitudeDialog);

                CheckBox prefUseDefaultLocationAltitudeCheckBox = altitudeDialog.findViewById(R.id.useDefaultLocationAltitudeCheckBox);
                EditText prefLocationAltitudeEditText = altitudeDialog.findViewById(R.id.locationAltitudeEditText);
                prefUseDefaultLocationAltitudeCheckBox.setChecked(prefUseDefaultLocationAltitude);
                // -1 is shown as an empty field. Any other value is shown as its number.
                prefLocationAltitudeEditText.setText(prefLocationAltitude == -1 ? "" : prefLocationAltitude+"");

                // One listener serves both buttons and tells them apart by the which argument.
                LocationAltitudeListener listener = new LocationAltitudeListener(altitudeDialog);

                builder.setPositiveButton(R.string.common_set, listener);
                builder.setNegativeButton(R.string.common_cancel, listener);

                builder.create().show();
                return false;
            }
        });

        // For big widgets scaling is only disabled: no summary or click listener is set.
        pref = findPreference("scaling");
        if (isBigWidget)
            pref.setEnabled(false);
        else
        {
            pref.setSummary(getScalingSummary(prefUseCustomRatio, prefPortraitWidth, prefPortraitHeight, prefLandscapeWidth, prefLandscapeHeight, prefCustomRatio));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View scalingDialog = inflater.inflate(R.layout.dialog_changescaling, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.scalingdialog_title);
                    builder.setView(scalingDialog);

                    EditText prefPortraitWidthText = scalingDialog.findViewById(R.id.portrait_width);
                    EditText prefPortraitHeightText = scalingDialog.findViewById(R.id.portrait_height);
                    EditText prefLandscapeWidthText = scalingDialog.findViewById(R.id.landscape_width);
                    EditText prefLandscapeHeightText = scalingDialog.findViewById(R.id.landscape_height);
                    EditText prefCustomRatioText = scalingDialog.findViewById(R.id.custom_ratio);
                    CheckBox prefUseCustomRatioCheckBox = scalingDialog.findViewById(R.id.use_custom_ratio);

                    // The numbers are turned into text for the fields; a ratio of 3.5f shows as
                    // "3.5".
                    prefPortraitWidthText.setText("" + prefPortraitWidth);
                    prefPortraitHeightText.setText("" + prefPortraitHeight);
                    prefLandscapeWidthText.setText("" + prefLandscapeWidth);
                    prefLandscapeHeightText.setText("" + prefLandscapeHeight);
                    prefCustomRatioText.setText("" + prefCustomRatio);
                    prefUseCustomRatioCheckBox.setChecked(prefUseCustomRatio);

                    // Set, Cancel and Reset all go to this one listener, which works out the
                    // button from the which argument.
                    ScalingListener listener = new ScalingListener(scalingDialog);

                    builder.setPositiveButton(R.string.common_set, listener);
                    builder.setNegativeButton(R.string.common_cancel, listener);
                    builder.setNeutralButton(R.string.common_reset, listener);

                    builder.create().show();
                    return false;
                }
            });
        }

        // Long-term widgets get a different summary for the click zone option; other widgets keep
        // the summary from the XML.
        if (isLongTermWidget)
            findPreference("activateClickZones").setSummary(R.string.settings_tapzones_summary_lt);
    }

    /**
     * Example: 0 gives the "set interval" description, and 3 gives "3 " followed by the hour text.
     */
    private String getUpdateIntervalSummary()
    {
        if (prefUpdateInterval == 0)
            return getString(R.string.setting_setinterval_description);
        else
            return prefUpdateInterval + " " + getString(R.string.common_longhour_description);
    }

    /**
     * Only the 320dp constant from ConfigPreferencesFragment picks the fixed width text; any other
     * stored value shows the default width text.
     */
    private String getFixedWidthSummary()
    {
        if (prefFixedWidth == ConfigPreferencesFragment.WIDGET_FIXED_WIDTH_320DP)
            return getString(R.string.fixedWidth320dp);
        else
            return getString(R.string.defaultWidth);
    }

    /**
     * The custom ratio case wins whatever the cell sizes are: true with 3.5 gives the custom ratio
     * label, ": " and 3.5. Otherwise 4x1 in both orientations gives the default settings text. Any
     * other sizes, for example 5x2 and 4x1, give the portrait label, ":5x2 - ", the landscape
     * label and ": 4x1".
     */
    private CharSequence getScalingSummary(boolean prefUseCustomRatio, int prefPortraitWidth, int prefPortraitHeigth, int prefLandscapeWidth, int prefLandscapeHeight, float prefCustomRatio) {
        return prefUseCustomRatio?
                getString(R.string.custom_ratio) + ": " + prefCustomRatio :
                prefPortraitWidth == 4 && prefPortraitHeigth == 1 && prefLandscapeWidth == 4 && prefLandscapeHeight == 1?
                        getString(R.string.default_settings) :
                        getString(R.string.common_portrait) + ":" + prefPortraitWidth + "x" + prefPortraitHeigth + " - " + getString(R.string.common_landscape) + ": " + prefLandscapeWidth + "x" + prefLandscapeHeight;
    }
}
