package be.allavik.rainwidget_lib.ui;

import be.allavik.rainwidget_lib.R;

/**
 * Settings screen of the long-term widget; opened from its settings tap zone.
 */
public class ConfigWidgetActivityLongTerm extends ConfigWidgetActivityBase {

    public ConfigWidgetActivityLongTerm() {
        super(false, true, R.xml.widget_config_preferences_longterm);
    }
}
