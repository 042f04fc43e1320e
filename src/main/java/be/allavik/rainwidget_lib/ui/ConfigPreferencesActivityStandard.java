package be.allavik.rainwidget_lib.ui;

import be.allavik.rainwidget_lib.R;

/**
 * Configure activity of the standard widget, opened by the host when such a widget is added
 * (android:configure in its appwidget-provider XML).
 */
public class ConfigPreferencesActivityStandard extends ConfigPreferencesActivity {
    public ConfigPreferencesActivityStandard() {
        super(false, false, R.xml.widget_preferences_standard);
    }
}
