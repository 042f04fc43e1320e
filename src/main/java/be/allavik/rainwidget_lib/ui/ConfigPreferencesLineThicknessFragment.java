/*
 * Builds the settings screen for each chart series' line thickness, line style and point marker
 * and for the temperature badge options, and maps the stored numeric codes to chart strokes and
 * markers. When the screen is created, the preference XML is inflated and the view model is
 * fetched from the host activity. setPrefValues then copies the current LineThicknessViewModelData
 * into every control and attaches change listeners. Each listener writes the new value into that
 * same data object and hands it back to the model with setLineThicknessData, so the model receives
 * every edit as it happens. The integer constants are the codes that the list preferences hold as
 * strings.
 */
package be.allavik.rainwidget_lib.ui;

import android.graphics.Paint;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.PreferenceFragmentCompat;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.LineThicknessViewModelData;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.BasicStroke;

/**
 * Extends the AndroidX preference fragment, so every control is found by its key in the inflated
 * XML rather than through views.
 */
public class ConfigPreferencesLineThicknessFragment extends PreferenceFragmentCompat {

    private static final String TAG = "CPDNF";

    /**
     * Default thickness as a fraction; at the scale of 20 slider steps per unit used in
     * setPrefValues, it sits at slider position 5.
     */
    public static final float DEFAULT_THICKNESS_CONFIG = 0.25f;


    /**
     * Keys of the thickness sliders. They must match the keys in the preference XML, because
     * setPrefValues looks each one up with findPreference and uses the result at once without a
     * null check.
     */
    public static final String KEY_PREF_TEMP_THICKNESS = "tempThicknessV2";
    public static final String KEY_PREF_PRESSURE_THICKNESS = "pressureThicknessV2";
    public static final String KEY_PREF_WINDDIRECTION_THICKNESS = "winddirectionThicknessV2";
    public static final String KEY_PREF_WINDSPEED_THICKNESS = "windspeedThicknessV2";
    public static final String KEY_PREF_HUMIDITY_THICKNESS = "humidityThicknessV2";

    /**
     * Keys of the temperature badge controls: the on/off checkbox, the no-decimals checkbox, the
     * colour list and the size slider. The last three are editable only while the first is
     * checked.
     */
    public static final String KEY_PREF_TEMP_BADGES = "tempLineBadges";
    public static final String KEY_PREF_TEMP_BADGES_NO_DECIMALS = "tempLineBadgesNoDecimals";
    public static final String KEY_PREF_TEMP_BADGES_COLOR = "tempLineBadgesColor";
    public static final String KEY_PREF_TEMP_BADGES_SIZE = "tempLineBadgesSizeV2";

    /**
     * Keys of the line style lists, one per series; their values are LINE_STYLE_* codes held as
     * strings.
     */
    public static final String KEY_PREF_TEMP_LINE_STYLE = "tempLineStyle";
    public static final String KEY_PREF_PRESSURE_LINE_STYLE = "pressureLineStyle";
    public static final String KEY_PREF_WINDDIRECTION_LINE_STYLE = "winddirectionLineStyle";
    public static final String KEY_PREF_WINDSPEED_LINE_STYLE = "windspeedLineStyle";
    public static final String KEY_PREF_HUMIDITY_LINE_STYLE = "humidityLineStyle";

    /**
     * Keys of the point marker lists, one per series; their values are LINE_STYLE_POINT_* codes
     * held as strings.
     */
    public static final String KEY_PREF_TEMP_LINE_STYLE_POINT = "tempLineStylePoint";
    public static final String KEY_PREF_PRESSURE_LINE_STYLE_POINT = "pressureLineStylePoint";
    public static final String KEY_PREF_WINDDIRECTION_LINE_STYLE_POINT = "winddirectionLineStylePoint";
    public static final String KEY_PREF_WINDSPEED_LINE_STYLE_POINT = "windspeedLineStylePoint";
    public static final String KEY_PREF_HUMIDITY_LINE_STYLE_POINT = "humidityLineStylePoint";

    /**
     * Point marker codes; they share no values with the line style codes below, which start at 10.
     */
    public static final int LINE_STYLE_POINT_NOTHING = 0;
    public static final int LINE_STYLE_POINT_CIRCLE = 1;
    public static final int LINE_STYLE_POINT_SQUARE = 2;
    public static final int LINE_STYLE_POINT_DIAMOND = 3;
    public static final int LINE_STYLE_POINT_TRIANGLE = 4;

    /**
     * Line style codes, read back from list entries with Integer.parseInt, so each list entry
     * value should be one of these numbers written in decimal. getLineStyleDescription and
     * getStroke treat any other number as solid.
     */
    public static final int LINE_STYLE_SOLID = 10;
    public static final int LINE_STYLE_DASHED = 20;
    public static final int LINE_STYLE_DOTTED = 30;
    public static final int LINE_STYLE_DASHED_DOTTED = 40;
    public static final int LINE_STYLE_NONE = 99;

    /**
     * Default badge size, on the same slider scale as thickness: 0.25 times 20 gives position 5.
     */
    public static final float DEFAULT_BADGE_SIZE = 0.25f;

    /**
     * Colour modes for temperature badges; getTempBadgesColorSummary shows the default text for
     * any other code.
     */
    public static final int TEMP_BADGES_COLOR_DEFAULT = 0;
    public static final int TEMP_BADGES_COLOR_GRAPH = 1;
    public static final int TEMP_BADGES_COLOR_GRADIENT = 2;
    public static final int TEMP_BADGES_COLOR_NO = 3;


    /**
     * Stroke for LINE_STYLE_DASHED_DOTTED, shared by every call to getStroke. The interval array
     * draws 10 units, skips 10, draws 2 and skips 10, so the pattern repeats every 32 units as a
     * long dash followed by a short one, drawn with round caps.
     */
    private static BasicStroke DASHED_DOTTED_STROKE = new BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 10.f,
            new float[] {10, 10, 2, 10}, 1.f);

    /**
     * Activity-scoped view model assigned in onCreatePreferences. The listeners in setPrefValues
     * read this field each time they run, so it has to be assigned before any change arrives.
     */
    private ConfigPreferencesViewModel model;

    /**
     * Turns a line style code into the summary text shown under its list. Unknown codes show the
     * solid text, the same fallback getStroke uses.
     */
    private String getLineStyleDescription(int style) {
        if (style == LINE_STYLE_SOLID) {
            return getString(R.string.solidDescription);
        } else if (style == LINE_STYLE_DOTTED) {
            return getString(R.string.dottedDescription);
        } else if (style == LINE_STYLE_DASHED) {
            return getString(R.string.dashedDescription);
        } else if (style == LINE_STYLE_DASHED_DOTTED) {
            return getString(R.string.dashedDottedDescription);
        } else if (style == LINE_STYLE_NONE) {
            return getString(R.string.noneDescription);
        }
        return getString(R.string.solidDescription);
    }

    /**
     * Summary text for a point marker code; LINE_STYLE_POINT_NOTHING and any unknown code both
     * show the no-point text.
     */
    private String getLineStylePointDescription(int style) {
        if (style == LINE_STYLE_POINT_CIRCLE) {
            return getString(R.string.circleDescription);
        } else if (style == LINE_STYLE_POINT_SQUARE) {
            return getString(R.string.squareDescription);
        } else if (style == LINE_STYLE_POINT_DIAMOND) {
            return getString(R.string.diamondDescription);
        } else if (style == LINE_STYLE_POINT_TRIANGLE) {
            return getString(R.string.triangleDescription);
        }
        return getString(R.string.noPointDescription);
    }

    /**
     * Maps a stored point style to a marker. LINE_STYLE_POINT_NOTHING and any unknown value both
     * return PointStyle.POINT, matching the "no point" description.
     */
    public final static PointStyle getPointStyle(int style) {
        if (style == LINE_STYLE_POINT_CIRCLE) {
            return PointStyle.CIRCLE;
        } else if (style == LINE_STYLE_POINT_SQUARE) {
            return PointStyle.SQUARE;
        } else if (style == LINE_STYLE_POINT_DIAMOND) {
            return PointStyle.DIAMOND;
        } else if (style == LINE_STYLE_POINT_TRIANGLE) {
            return PointStyle.TRIANGLE;
        }
        return PointStyle.POINT;
    }


    /**
     * Maps a stored line style to a stroke. Any value not listed, including LINE_STYLE_NONE, gets
     * BasicStroke.SOLID, which is also the result for LINE_STYLE_SOLID.
     */
    public final static BasicStroke getStroke(int style) {
        if (style == LINE_STYLE_SOLID) {
            return BasicStroke.SOLID;
        } else if (style == LINE_STYLE_DOTTED) {
            return BasicStroke.DOTTED;
        } else if (style == LINE_STYLE_DASHED) {
            return BasicStroke.DASHED;
        } else if (style == LINE_STYLE_DASHED_DOTTED) {
            // The dashed-dotted case returns the one static stroke instance each time, not a new
            // object.
            return DASHED_DOTTED_STROKE;
        }
        return BasicStroke.SOLID;
    }

    /**
     * Summary for the badge colour list. Code 0 and any unknown value give the same default text,
     * so an out-of-range stored code reads as default.
     */
    private String getTempBadgesColorSummary(int type) {
        if (type == TEMP_BADGES_COLOR_DEFAULT) {
            return getString(R.string.tempBadgesColorDefault);
        } else if (type == TEMP_BADGES_COLOR_GRAPH) {
            return getString(R.string.tempBadgesColorGraph);
        } else if (type == TEMP_BADGES_COLOR_GRADIENT) {
            return getString(R.string.tempBadgesColorGradient);
        } else if (type == TEMP_BADGES_COLOR_NO) {
            return getString(R.string.tempBadgesColorNo);
        }
        return getString(R.string.tempBadgesColorDefault);
    }

    /**
     * Copies data into every control, then wires listeners that change that same data object and
     * push it to the model. All listeners keep this one instance, so successive edits build up on
     * it and the model receives it after each change. Called from onCreatePreferences after the
     * XML has been inflated.
     */
    private void setPrefValues(LineThicknessViewModelData data) {
        final SeekBarPreference tempThicknessPreference = findPreference(KEY_PREF_TEMP_THICKNESS);
        // Sliders hold integers, so thickness is multiplied by 20 and truncated. For example, 0.25
        // becomes 5, while 0.33 gives 6.6, which is cut to 6 and reads back as 0.30.
        tempThicknessPreference.setValue((int)(data.getPrefTempThickness() * 20));
        tempThicknessPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Reverses the scaling: slider position 7 stores 7 / 20 = 0.35. newValue arrives as a
            // boxed Integer, so it is unboxed to int before widening to float.
            data.setPrefTempThickness(((float)(int) newValue) / 20.0f);
            // The data is pushed to the model on every slider change, not only when the screen
            // closes.
            model.setLineThicknessData(data);
            return true;
        });
        final SeekBarPreference pressureThicknessPreference = findPreference(KEY_PREF_PRESSURE_THICKNESS);
        pressureThicknessPreference.setValue((int)(data.getPrefPressureThickness() * 20));
        pressureThicknessPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefPressureThickness(((float)(int) newValue) / 20.0f);
            model.setLineThicknessData(data);
            return true;
        });
        final SeekBarPreference winddirectionThicknessPreference = findPreference(KEY_PREF_WINDDIRECTION_THICKNESS);
        winddirectionThicknessPreference.setValue((int)(data.getPrefWinddirectionThickness() * 20));
        winddirectionThicknessPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefWinddirectionThickness(((float)(int) newValue) / 20.0f);
            model.setLineThicknessData(data);
            return true;
        });
        final SeekBarPreference windspeedThicknessPreference = findPreference(KEY_PREF_WINDSPEED_THICKNESS);
        windspeedThicknessPreference.setValue((int)(data.getPrefWindspeedThickness() * 20));
        windspeedThicknessPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefWindspeedThickness(((float)(int) newValue) / 20.0f);
            model.setLineThicknessData(data);
            return true;
        });
        final SeekBarPreference humidityThicknessPreference = findPreference(KEY_PREF_HUMIDITY_THICKNESS);
        humidityThicknessPreference.setValue((int)(data.getPrefHumidityThickness() * 20));
        humidityThicknessPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefHumidityThickness(((float)(int) newValue) / 20.0f);
            model.setLineThicknessData(data);
            return true;
        });

        // temp badges size
        final SeekBarPreference tempBadgesSizePreference = findPreference(KEY_PREF_TEMP_BADGES_SIZE);
        // Badge size uses the same times-20 slider scale as the thickness sliders.
        tempBadgesSizePreference.setValue((int)(data.getPrefTempBadgesSize() * 20));
        // Size can be changed only while badges are on; the tempBadges listener below updates this
        // when the checkbox changes.
        tempBadgesSizePreference.setEnabled(data.isPrefTempBadges());
        tempBadgesSizePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            data.setPrefTempBadgesSize(((float)(int) newValue) / 20.0f);
            model.setLineThicknessData(data);
            return true;
        });

        // linestyles
        final ListPreference tempLineStylePreference = findPreference(KEY_PREF_TEMP_LINE_STYLE);
        // ListPreference values are strings, so the int code is concatenated into its decimal
        // text, for example 20 becomes "20". That text must equal one of the list's entry values
        // for the entry to show as selected.
        tempLineStylePreference.setValue("" + data.getPrefTempLineStyle());
        // The summary is set by hand from the code, not taken from the list's entry text.
        tempLineStylePreference.setSummary(getLineStyleDescription(data.getPrefTempLineStyle()));
        final ListPreference pressureLineStylePreference = findPreference(KEY_PREF_PRESSURE_LINE_STYLE);
        pressureLineStylePreference.setValue("" + data.getPrefPressureLineStyle());
        pressureLineStylePreference.setSummary(getLineStyleDescription(data.getPrefPressureLineStyle()));
        final ListPreference winddirectionLineStylePreference = findPreference(KEY_PREF_WINDDIRECTION_LINE_STYLE);
        winddirectionLineStylePreference.setValue("" + data.getPrefWinddirectionLineStyle());
        winddirectionLineStylePreference.setSummary(getLineStyleDescription(data.getPrefWinddirectionLineStyle()));
        final ListPreference windspeedLineStylePreference = findPreference(KEY_PREF_WINDSPEED_LINE_STYLE);
        windspeedLineStylePreference.setValue("" + data.getPrefWindspeedLineStyle());
        windspeedLineStylePreference.setSummary(getLineStyleDescription(data.getPrefWindspeedLineStyle()));
        final ListPreference humidityLineStylePreference = findPreference(KEY_PREF_HUMIDITY_LINE_STYLE);
        humidityLineStylePreference.setValue("" + data.getPrefHumidityLineStyle());
        humidityLineStylePreference.setSummary(getLineStyleDescription(data.getPrefHumidityLineStyle()));

        // Point marker lists are filled the same way, with codes 0 to 4 written as strings.
        final ListPreference tempLineStylePointPreference = findPreference(KEY_PREF_TEMP_LINE_STYLE_POINT);
        tempLineStylePointPreference.setValue("" + data.getPrefTempLineStylePoint());
        tempLineStylePointPreference.setSummary(getLineStylePointDescription(data.getPrefTempLineStylePoint()));
        final ListPreference pressureLineStylePointPreference = findPreference(KEY_PREF_PRESSURE_LINE_STYLE_POINT);
        pressureLineStylePointPreference.setValue("" + data.getPrefPressureLineStylePoint());
        pressureLineStylePointPreference.setSummary(getLineStylePointDescription(data.getPrefPressureLineStylePoint()));
        final ListPreference winddirectionLineStylePointPreference = findPreference(KEY_PREF_WINDDIRECTION_LINE_STYLE_POINT);
        winddirectionLineStylePointPreference.setValue("" + data.getPrefWinddirectionLineStylePoint());
        winddirectionLineStylePointPreference.setSummary(getLineStylePointDescription(data.getPrefWinddirectionLineStylePoint()));
        final ListPreference windspeedLineStylePointPreference = findPreference(KEY_PREF_WINDSPEED_LINE_STYLE_POINT);
        windspeedLineStylePointPreference.setValue("" + data.getPrefWindspeedLineStylePoint());
        windspeedLineStylePointPreference.setSummary(getLineStylePointDescription(data.getPrefWindspeedLineStylePoint()));
        final ListPreference humidityLineStylePointPreference = findPreference(KEY_PREF_HUMIDITY_LINE_STYLE_POINT);
        humidityLineStylePointPreference.setValue("" + data.getPrefHumidityLineStylePoint());
        humidityLineStylePointPreference.setSummary(getLineStylePointDescription(data.getPrefHumidityLineStylePoint()));

        // temp badges
        final CheckBoxPreference tempBadges = findPreference(KEY_PREF_TEMP_BADGES);
        tempBadges.setChecked(data.isPrefTempBadges());

        // temp badges color
        final ListPreference tempBadgesColorPreference = findPreference(KEY_PREF_TEMP_BADGES_COLOR);
        // The colour list follows the badge flag in the same way as the size slider.
        tempBadgesColorPreference.setEnabled(data.isPrefTempBadges());

        // temp badges no decimals
        final CheckBoxPreference tempBadgesNoDecimalsPreference = findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS);
        tempBadgesNoDecimalsPreference.setChecked(data.isPrefTempBadgesNoDecimals());
        // Same key as the checkbox above, so this is the same preference, made editable only while
        // badges are on.
        final Preference noDecimalsPreference = findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS);
        noDecimalsPreference.setEnabled(data.isPrefTempBadges());

        // The colour value and summary are set after the enabled state; a disabled list still
        // shows its summary.
        tempBadgesColorPreference.setValue("" + data.getPrefTempBadgesColor());
        tempBadgesColorPreference.setSummary(getTempBadgesColorSummary(data.getPrefTempBadgesColor()));

        // listeners for ListPreferences
        tempLineStylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list passes its selected entry value as a String. parseInt turns it back
                // into the code, and a value that is not a whole number throws
                // NumberFormatException here.
                int styleValue = Integer.parseInt((String) newValue);
                tempLineStylePreference.setSummary(getLineStyleDescription(styleValue));
                data.setPrefTempLineStyle(styleValue);
                model.setLineThicknessData(data);
                // Returning true lets the framework accept the new value and save it under this
                // key; false would leave the list on its old choice.
                return true;
            }
        });
        pressureLineStylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                pressureLineStylePreference.setSummary(getLineStyleDescription(styleValue));
                data.setPrefPressureLineStyle(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
        winddirectionLineStylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                winddirectionLineStylePreference.setSummary(getLineStyleDescription(styleValue));
                data.setPrefWinddirectionLineStyle(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
        windspeedLineStylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                windspeedLineStylePreference.setSummary(getLineStyleDescription(styleValue));
                data.setPrefWindspeedLineStyle(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
        humidityLineStylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                humidityLineStylePreference.setSummary(getLineStyleDescription(styleValue));
                data.setPrefHumidityLineStyle(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });

        // Point marker listeners follow the same steps as the line style listeners above: parse,
        // update the summary, store the code and push the data.
        tempLineStylePointPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                tempLineStylePointPreference.setSummary(getLineStylePointDescription(styleValue));
                data.setPrefTempLineStylePoint(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
        pressureLineStylePointPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                pressureLineStylePointPreference.setSummary(getLineStylePointDescription(styleValue));
                data.setPrefPressureLineStylePoint(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
        winddirectionLineStylePointPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                winddirectionLineStylePointPreference.setSummary(getLineStylePointDescription(styleValue));
                data.setPrefWinddirectionLineStylePoint(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
        windspeedLineStylePointPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                windspeedLineStylePointPreference.setSummary(getLineStylePointDescription(styleValue));
                data.setPrefWindspeedLineStylePoint(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
        humidityLineStylePointPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int styleValue = Integer.parseInt((String) newValue);
                humidityLineStylePointPreference.setSummary(getLineStylePointDescription(styleValue));
                data.setPrefHumidityLineStylePoint(styleValue);
                model.setLineThicknessData(data);
                return true;
            }
        });

        // listeners for CheckBoxPreferences
        tempBadges.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox passes its new state as a Boolean.
                Boolean enabled = (Boolean) newValue;
                // Turning badges on makes the three dependent controls editable again but leaves
                // their values as they were.
                if (enabled) {
                    findPreference(KEY_PREF_TEMP_BADGES_COLOR).setEnabled(true);
                    findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS).setEnabled(true);
                    findPreference(KEY_PREF_TEMP_BADGES_SIZE).setEnabled(true);
                } else {
                    // Turning badges off disables the dependent controls and also clears
                    // no-decimals, both on screen and in data, so enabling badges again starts
                    // with decimals shown. Colour and size keep their values.
                    findPreference(KEY_PREF_TEMP_BADGES_COLOR).setEnabled(false);
                    findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS).setEnabled(false);
                    ((CheckBoxPreference) findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS)).setChecked(false);
                    data.setPrefTempBadgesNoDecimals(false);
                    findPreference(KEY_PREF_TEMP_BADGES_SIZE).setEnabled(false);
                }
                // The badge flag is written after the dependent changes, so one push to the model
                // carries both the flag and the cleared no-decimals setting.
                data.setPrefTempBadges(enabled);
                model.setLineThicknessData(data);
                return true;
            }
        });

        ((CheckBoxPreference) findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS)).setOnPreferenceChangeListener((preference, newValue) -> {
            // This checkbox only updates data; whether it can be changed is decided by the badge
            // checkbox above.
            Boolean enabled = (Boolean) newValue;
            data.setPrefTempBadgesNoDecimals(enabled);
            model.setLineThicknessData(data);
            return true;
        });

        tempBadgesColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The colour code is parsed from its string the same way as the style lists, then
                // stored and pushed.
                int colorValue = Integer.parseInt((String) newValue);
                tempBadgesColorPreference.setSummary(getTempBadgesColorSummary(colorValue));
                data.setPrefTempBadgesColor(colorValue);
                model.setLineThicknessData(data);
                return true;
            }
        });
    }


    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Gives no creation extras to view models created with this fragment as owner. The model
        // below is requested from the activity, so it is created with the activity's extras
        // instead.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated first, because setPrefValues finds every control by key in it.
        setPreferencesFromResource(R.xml.widget_preferences_thickness, rootKey);
        // Scoping to the activity means this fragment shares the model instance with anything else
        // in the same activity that requests ConfigPreferencesViewModel.
        model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);
        // The model's current value is read once, and it must already be set, because
        // setPrefValues calls methods on it straight away. Later changes to that value are not
        // observed by this fragment.
        setPrefValues(model.getLineThicknessData().getValue());
    }
}
