package be.allavik.rainwidget_lib.ui;

import be.allavik.rainwidget_lib.R;

/**
 * Configure activity of the long-term widget, opened by the host when such a widget is added
 * (android:configure in its appwidget-provider XML).
 */
public class ConfigPreferencesActivityLongTerm extends ConfigPreferencesActivity {
    public ConfigPreferencesActivityLongTerm() {
        super(false, true, R.xml.widget_preferences_longterm);
    }
}
