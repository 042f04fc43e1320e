/*
 * Shows and edits the widget's unit settings (temperature, precipitation, wind speed, pressure,
 * time and date format) on a preference screen, keeping each preference in step with a
 * UnitsViewModelData held by the activity-scoped ConfigPreferencesViewModel. onCreatePreferences
 * inflates the XML screen, copies the current data into the widgets through setPrefValues, then
 * attaches one change listener per preference. Each listener writes the new value into that same
 * data object and posts it back with model.setUnitsData, and most also refresh summary text. The
 * fields useMetrics, windSpeedUnit and pressureUnit mirror the current unit choices so that
 * listeners for other preferences can label and convert their values.
 */
package be.allavik.rainwidget_lib.ui;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.UnitsViewModelData;
import be.allavik.weather.business.WindObservation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import androidx.lifecycle.viewmodel.CreationExtras;

public class ConfigPreferencesUnitsFragment extends PreferenceFragmentCompat
{
	/**
	 * Each key is looked up with findPreference against the inflated XML screen, and most lookups
	 * are dereferenced without a null check, so every key needs a matching preference there.
	 */
	public static final String KEY_DAY_MONTH = "showDayFirstFormat";
	public static final String KEY_HOUR_24H = "showHour24HFormat";
	/**
	 * Pressure codes are kept as the strings "0" and "1" in the list preference and parsed back to
	 * these ints by its listener.
	 */
	public static final int PRESSURE_UNIT_HPA = 0;
	public static final int PRESSURE_UNIT_INHG = 1;

	public static final String KEY_AUTO_SCALE_TEMP = "autoScaleTemp";
	public static final String KEY_CUSTOM_SCALE_MIN_TEMP = "customScaleMinTemp";
	public static final String KEY_CUSTOM_SCALE_MAX_TEMP = "customScaleMaxTemp";

	/**
	 * The auto-scale listener writes the same numbers, 0 and 28, as literals when a custom field
	 * is empty.
	 */
	public static final int customScaleMinTemperatureDefault = 0;
	public static final int customScaleMaxTemperatureDefault = 28;

	public static final String KEY_MAX_PRECIP = "maxPrecipitation";
	/**
	 * The precipitation key backs a checkbox where checked means millimetres; the temperature key
	 * backs a switch where on means Celsius.
	 */
	public static final String KEY_PRECIPITATION_UNIT = "useMM";
	public static final String KEY_MAX_WINDSPEED = "maxWindspeed";
	public static final String KEY_TEMPERATURE_UNIT = "useMetrics";
	public static final String KEY_WINDSPEED_UNIT = "windSpeedUnit";
	public static final String KEY_PRESSURE_UNIT = "pressureUnit";

	private static final String TAG = "CPUF";

	/**
	 * US symbols force a dot as decimal separator, so the inch string can be read back by
	 * Double.parseDouble: 1.97 formats as "2.0", never "2,0".
	 */
	private static final DecimalFormat formatPrecipInInches = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
	/**
	 * Set in setPrefValues and updated by the unit listeners; listeners for the other preferences
	 * read them to pick summary labels and conversions.
	 */
	private boolean useMetrics;
	private int windSpeedUnit;
	private int pressureUnit;

	private ConfigPreferencesViewModel model;

	/**
	 * Unknown codes fall back to the hPa label, the same as code 0.
	 */
	private String getSummaryDescriptionForPressureUnit(int unit)
	{
		if (unit == PRESSURE_UNIT_HPA)
		{
			return "hPa";
		} else
		if (unit == PRESSURE_UNIT_INHG)
		{
			return "inHg";
		} else
		{
			return "hPa";
		}
	}

	/**
	 * Codes 0 to 4 map to labels and any other value falls back to m/s; code 4, Beaufort, gets
	 * special snapping in the wind listeners.
	 */
	private String getSummaryDescriptionForWindSpeedUnit(int unit)
	{
		if (unit == 0)
		{
			return "m/s";
		} else
		if (unit == 1)
		{
			return "mi/h";
		} else
		if (unit == 2)
		{
			return "knots";
		} else
		if (unit == 3)
		{
			return "km/h";
		} else
		if (unit == 4)
		{
			return "Beaufort";
		} else
		{
			return "m/s";
		}
	}

	/**
	 * Pushes every field of data into the widgets and the unit fields; data must be non-null and
	 * every preference must exist, or a NullPointerException follows.
	 */
	private void setPrefValues(UnitsViewModelData data)
	{
		SwitchPreferenceCompat p = findPreference(KEY_TEMPERATURE_UNIT);
		p.setChecked(data.isPrefUseMetrics());
		p = findPreference(KEY_HOUR_24H);
		p.setChecked(data.isPrefHour24H());
		p = findPreference(KEY_DAY_MONTH);
		p.setChecked(data.isPrefDayFirstFormat());
		p = findPreference(KEY_AUTO_SCALE_TEMP);
		p.setChecked(data.isPrefAutoScaleTemp());
		CheckBoxPreference cb = findPreference(KEY_PRECIPITATION_UNIT);
		cb.setChecked(data.isPrefUseMM());

		// These must be set before the summaries below, which build their unit labels from them.
		useMetrics = data.isPrefUseMetrics();
		windSpeedUnit = data.getPrefUnitWind();
		pressureUnit = data.getPrefUnitPressure();

		ListPreference lp = findPreference(KEY_WINDSPEED_UNIT);
		// ListPreference values are strings, so the int code becomes "0".."4" to match the entry
		// values.
		lp.setValue("" + windSpeedUnit);
		findPreference(KEY_WINDSPEED_UNIT).setSummary(getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));
		lp = findPreference(KEY_PRESSURE_UNIT);
		lp.setValue("" + pressureUnit);
		findPreference(KEY_PRESSURE_UNIT).setSummary(getSummaryDescriptionForPressureUnit(pressureUnit));

		double maxPrecipVal = data.getPrefMaxPrecip();
		EditTextPreference etp = findPreference(KEY_MAX_PRECIP);
		// The stored double is shown through float, so 25.0 becomes the text "25.0".
		etp.setText(Float.toString((float) maxPrecipVal));
		String unit = data.isPrefUseMM() ? "mm" : "in";
		findPreference(KEY_MAX_PRECIP).setSummary(Float.toString((float) maxPrecipVal) + " " + unit);

		int maxWindSpeedVal = data.getPrefMaxWindspeed();
		etp = findPreference(KEY_MAX_WINDSPEED);
		etp.setText(Integer.toString(maxWindSpeedVal));
		unit = getSummaryDescriptionForWindSpeedUnit(windSpeedUnit);
		findPreference(KEY_MAX_WINDSPEED).setSummary(maxWindSpeedVal + " " + unit);

		int minTempVal = data.getPrefCustomMinTemp();
		int maxTempVal = data.getPrefCustomMaxTemp();

		EditTextPreference minTempPref = findPreference(KEY_CUSTOM_SCALE_MIN_TEMP);
		// The custom bounds can only be edited while auto-scaling is off.
		minTempPref.setEnabled(!data.isPrefAutoScaleTemp());
		EditTextPreference maxTempPref = findPreference(KEY_CUSTOM_SCALE_MAX_TEMP);
		maxTempPref.setEnabled(!data.isPrefAutoScaleTemp());

		minTempPref.setText(Integer.toString(minTempVal));
		String temperatureUnit = useMetrics ? " °C" : " °F";
		minTempPref.setSummary(minTempVal + temperatureUnit);
		maxTempPref.setText(Integer.toString(maxTempVal));
		maxTempPref.setSummary(maxTempVal + temperatureUnit);
	}

	/**
	 * Supplies empty creation extras for view models owned by this fragment; the model below is
	 * fetched from the activity, so its extras come from there.
	 */
	@Override
	public CreationExtras getDefaultViewModelCreationExtras()
	{
		return CreationExtras.Empty.INSTANCE;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.widget_preferences_units, rootKey);

		// Activity scope lets the model outlive this fragment; getValue must already hold data,
		// since setPrefValues dereferences it.
		model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);
		// Every listener captures this one object, mutates it and re-posts it, so separate edits
		// accumulate in the same instance.
		final UnitsViewModelData data = model.getUnitsData().getValue();
		setPrefValues(data);

		Preference p = findPreference(KEY_TEMPERATURE_UNIT);
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				// newVal is the state after the toggle, so true means converting the stored bounds
				// from Fahrenheit to Celsius; both texts must parse as ints or parseInt throws.
				useMetrics = (Boolean) newVal;
				String temperatureUnit = useMetrics ? " °C" : " °F";
				EditTextPreference minTempPref = findPreference(KEY_CUSTOM_SCALE_MIN_TEMP);
				EditTextPreference maxTempPref = findPreference(KEY_CUSTOM_SCALE_MAX_TEMP);

				int minPrevVal = Integer.parseInt(minTempPref.getText());
				int maxPrevVal = Integer.parseInt(maxTempPref.getText());

				// The int cast truncates toward zero: 28 °C becomes 82.4, stored as 82 °F, and
				// switching back gives (82-32)*5/9 = 27.7, stored as 27 °C.
				minTempPref.setText("" + (useMetrics ? (int) ((minPrevVal - 32) * (5. / 9.)) : (int) (minPrevVal * (9. / 5.) + 32)));
				minTempPref.setSummary(((useMetrics ? (int) ((minPrevVal - 32) * (5. / 9.)) : (int) (minPrevVal * (9. / 5.) + 32))) + temperatureUnit);
				maxTempPref.setText("" + (useMetrics ? (int) ((maxPrevVal - 32) * (5. / 9.)) : (int) (maxPrevVal * (9. / 5.) + 32)));
				maxTempPref.setSummary(((useMetrics ? (int) ((maxPrevVal - 32) * (5. / 9.)) : (int) (maxPrevVal * (9. / 5.) + 32))) + temperatureUnit);

				data.setPrefUseMetrics(useMetrics);
				// Re-parsing the text just written makes data hold exactly the numbers shown.
				data.setPrefCustomMinTemp(Integer.parseInt(minTempPref.getText()));
				data.setPrefCustomMaxTemp(Integer.parseInt(maxTempPref.getText()));
				model.setUnitsData(data);
				return true;
			}
		});

		p = findPreference(KEY_AUTO_SCALE_TEMP);
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				// Turning auto-scale on only disables the custom fields and leaves their values in
				// place.
				boolean autoScaleTemp= (Boolean) newVal;
				if (autoScaleTemp)
				{
					findPreference(KEY_CUSTOM_SCALE_MIN_TEMP).setEnabled(false);
					findPreference(KEY_CUSTOM_SCALE_MAX_TEMP).setEnabled(false);
				} else
				{
					String temperatureUnit = useMetrics ? " °C" : " °F";

					EditTextPreference minCustomScalePref = findPreference(KEY_CUSTOM_SCALE_MIN_TEMP);
					EditTextPreference maxCustomScalePref = findPreference(KEY_CUSTOM_SCALE_MAX_TEMP);
					minCustomScalePref.setEnabled(true);
					maxCustomScalePref.setEnabled(true);

					// fall back to the default scale when no custom value is set
					if (minCustomScalePref.getText().compareTo("") == 0)
					{
						minCustomScalePref.setText("0");
						minCustomScalePref.setSummary("0" + temperatureUnit);
					}
					if (maxCustomScalePref.getText().compareTo("") == 0)
					{
						maxCustomScalePref.setText("28");
						maxCustomScalePref.setSummary("28" + temperatureUnit);
					}
				}

				data.setPrefAutoScaleTemp(autoScaleTemp);
				model.setUnitsData(data);
				return true;
			}
		});

		final EditTextPreference customScaleMinTempPreference = findPreference(KEY_CUSTOM_SCALE_MIN_TEMP);
		// Signed numeric keyboard, since a scale bound can be below zero.
		customScaleMinTempPreference.setOnBindEditTextListener((EditText editText) -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));
		customScaleMinTempPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				String minTempValStr = (String) newVal;
				// Rejecting empty input by returning false leaves the stored text unchanged.
				if (minTempValStr.length() == 0)
				{
					return false;
				}
				int minTemp = Integer.parseInt(minTempValStr);
				String temperatureUnit = useMetrics ? " °C" : " °F";
				final EditTextPreference maxCustomScalePref = findPreference(KEY_CUSTOM_SCALE_MAX_TEMP);
				int maxTemp = Integer.parseInt(maxCustomScalePref.getText());

				// keep at least 4 degrees between min and max
				int diff = maxTemp - minTemp;
				// With max at 28, a min of 24 gives diff 4 and is accepted, while 25 gives 3 and
				// is rejected.
				if (diff < 4)
				{
					return false;
				} else
				{
					customScaleMinTempPreference.setSummary(minTempValStr + temperatureUnit);
					data.setPrefCustomMinTemp(minTemp);
					model.setUnitsData(data);
					return true;
				}
			}
		});

		final EditTextPreference customScaleMaxTempPreference = findPreference(KEY_CUSTOM_SCALE_MAX_TEMP);
		customScaleMaxTempPreference.setOnBindEditTextListener((EditText editText) -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));
		customScaleMaxTempPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				String maxTempValStr = (String) newVal;
				if (maxTempValStr.length() == 0)
				{
					return false;
				}
				// Mirrors the min listener, reading the current min from its text to check the
				// gap.
				int maxTemp = Integer.parseInt(maxTempValStr);
				String temperatureUnit = useMetrics ? " °C" : " °F";
				final EditTextPreference minCustomScalePref = findPreference(KEY_CUSTOM_SCALE_MIN_TEMP);
				int minTemp = Integer.parseInt(minCustomScalePref.getText());

				// keep at least 4 degrees between min and max
				int diff = maxTemp - minTemp;
				if (diff < 4)
				{
					return false;
				} else
				{
					customScaleMaxTempPreference.setSummary(maxTempValStr + temperatureUnit);
					data.setPrefCustomMaxTemp(maxTemp);
					model.setUnitsData(data);
					return true;
				}
			}
		});

		final EditTextPreference maxPrecipitationPreference = findPreference(KEY_MAX_PRECIP);

		// Unlike the others, this lookup is null-checked, so a screen without this preference
		// simply gets no listener.
		if (maxPrecipitationPreference != null)
		{
			// Decimal keyboard so fractional inch values can be typed.
			maxPrecipitationPreference.setOnBindEditTextListener((EditText editText) -> editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER));
			maxPrecipitationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newVal)
				{
					CheckBoxPreference cb = findPreference(KEY_PRECIPITATION_UNIT);
					// The summary unit comes from the checkbox state rather than from data.
					boolean useMM = cb.isChecked();

					String maxPrecipitationStr = (String) newVal;
					if (maxPrecipitationStr.length() == 0)
					{
						return false;
					} else
					{
						maxPrecipitationPreference.setSummary(maxPrecipitationStr + (useMM ? " mm" : " in"));
						data.setPrefMaxPrecip(Double.parseDouble(maxPrecipitationStr));
						model.setUnitsData(data);
						return true;
					}
				}
			});
		}
		final EditTextPreference maxWindspeedPreference = findPreference(KEY_MAX_WINDSPEED);
		maxWindspeedPreference.setOnBindEditTextListener((EditText editText) -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
		maxWindspeedPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				String maxWindspeedStr = (String) newVal;
				if (maxWindspeedStr.length() == 0)
				{
					return false;
				} else
				if (windSpeedUnit == 4)
				{	// Beaufort: anything other than 8 snaps to 4 or 12
					// Returning false stops the framework storing the typed value, but setText has
					// already stored the snapped one: typing 6 stores 4, typing 10 stores 12, and
					// only 8 passes through.
					int val = Integer.parseInt(maxWindspeedStr);
					if (val < 8)
					{
						maxWindspeedPreference.setText("4");
						preference.setSummary("4 " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));
						data.setPrefMaxWindspeed(4);
						model.setUnitsData(data);
						return false;
					} else
					if (val > 8)
					{
						maxWindspeedPreference.setText("12");
						preference.setSummary("12 " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));
						data.setPrefMaxWindspeed(12);
						model.setUnitsData(data);
						return false;
					} else
					{
						preference.setSummary(maxWindspeedStr + " " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));
						data.setPrefMaxWindspeed(val);
						model.setUnitsData(data);
						return true;
					}
				} else
				{
					// Other units accept any non-empty integer as typed; the keyboard offers no
					// sign, so negatives are not expected.
					preference.setSummary(maxWindspeedStr + " " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));
					data.setPrefMaxWindspeed(Integer.parseInt(maxWindspeedStr));
					model.setUnitsData(data);
					return true;
				}
			}
		});
		p = findPreference(KEY_PRECIPITATION_UNIT);
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				boolean useMM = (Boolean) newVal;
				EditTextPreference maxPrecipPref = findPreference(KEY_MAX_PRECIP);
				double maxPrecipValWinUnit = Double.parseDouble(maxPrecipPref.getText());
				// Uses 0.0394 inch per mm: 1.0 in becomes 1/0.0394 = 25.38, truncated to "25" mm,
				// and 25 mm becomes 0.985, formatted as "1.0" in.
				String maxPrecipStr = useMM ? String.valueOf((int) (maxPrecipValWinUnit / 0.0394)) : formatPrecipInInches.format(maxPrecipValWinUnit * 0.0394);
				String precipUnit = useMM ? "mm" : "in";
				maxPrecipPref.setText(maxPrecipStr);
				maxPrecipPref.setSummary(maxPrecipStr + " " + precipUnit);
				data.setPrefUseMM(useMM);
				// Parsing the rounded string keeps data equal to the displayed value.
				data.setPrefMaxPrecip(Double.parseDouble(maxPrecipStr));
				model.setUnitsData(data);
				return true;
			}
		});
		final ListPreference prefWindSpeedUnit = findPreference(KEY_WINDSPEED_UNIT);
		prefWindSpeedUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal)
			{
				String unitWindStr = (String) newVal;
				// newVal is the chosen entry value string, parsed back to the int unit code.
				windSpeedUnit = Integer.parseInt(unitWindStr);
				prefWindSpeedUnit.setSummary(getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));

				// reset the max wind speed to 20 m/s expressed in the new unit
				EditTextPreference maxWindPref = findPreference(KEY_MAX_WINDSPEED);
				// The cast truncates the converted 20 m/s toward zero.
				int val = (int) WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(20.0, windSpeedUnit);
				String maxWindStr = String.valueOf(val);
				// Same snapping as the max-windspeed listener, so a Beaufort maximum ends up as 4,
				// 8 or 12.
				if (windSpeedUnit == 4)
				{	// Beaufort: anything other than 8 snaps to 4 or 12
					if (val < 8)
					{
						maxWindStr = "4";
					} else
					if (val > 8)
					{
						maxWindStr = "12";
					}
				}
				maxWindPref.setText(maxWindStr);
				maxWindPref.setSummary(maxWindStr + " " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));

				data.setPrefUnitWind(windSpeedUnit);
				data.setPrefMaxWindspeed(Integer.parseInt(maxWindStr));
				model.setUnitsData(data);
				return true;
			}
		});
		final ListPreference prefPressureUnit = findPreference(KEY_PRESSURE_UNIT);
		prefPressureUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal)
			{
				String unitPressureStr = (String) newVal;
				// Only the label and code change; no stored value is converted to the new pressure
				// unit.
				pressureUnit = Integer.parseInt(unitPressureStr);
				prefPressureUnit.setSummary(getSummaryDescriptionForPressureUnit(pressureUnit));

				data.setPrefUnitPressure(pressureUnit);
				model.setUnitsData(data);
				return true;
			}
		});
		p = findPreference(KEY_HOUR_24H);
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				// Time and date format flags are stored directly with no summary or conversion.
				data.setPrefHour24H((Boolean) newVal);
				model.setUnitsData(data);
				return true;
			}
		});
		p = findPreference(KEY_DAY_MONTH);
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newVal)
			{
				data.setPrefDayFirstFormat((Boolean) newVal);
				model.setUnitsData(data);
				return true;
			}
		});
	}
}
