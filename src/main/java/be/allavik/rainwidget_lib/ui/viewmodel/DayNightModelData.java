/*
 * Holds the day and night settings of the chart, where each strip pairs an on/off flag with a
 * colour int. All fields start false or 0 and setters store values without checks.
 */
package be.allavik.rainwidget_lib.ui.viewmodel;

/**
 * Day and night strips of a widget's chart.
 */
public class DayNightModelData {

    private boolean prefDayNight;
    /**
     * Set separately from prefDayNight; this class does not make one depend on the other.
     */
    private boolean hideCloudinessDuringNight;
    private boolean prefNightStrip;
    /**
     * The colour is a plain int kept even while its strip flag is false, and it is 0 until set.
     */
    private int prefNightStripColor;
    private boolean prefDayStrip;
    /**
     * Day strip colour, paired with prefDayStrip just as the night colour is paired with
     * prefNightStrip.
     */
    private int prefDayStripColor;

    public boolean isPrefDayNight() {
        return prefDayNight;
    }

    public void setPrefDayNight(boolean prefDayNight) {
        this.prefDayNight = prefDayNight;
    }

    public boolean isHideCloudinessDuringNight() {
        return hideCloudinessDuringNight;
    }

    public void setHideCloudinessDuringNight(boolean hideCloudinessDuringNight) {
        this.hideCloudinessDuringNight = hideCloudinessDuringNight;
    }

    public boolean isPrefNightStrip() {
        return prefNightStrip;
    }

    public void setPrefNightStrip(boolean prefNightStrip) {
        this.prefNightStrip = prefNightStrip;
    }

    public int getPrefNightStripColor() {
        return prefNightStripColor;
    }

    public void setPrefNightStripColor(int prefNightStripColor) {
        this.prefNightStripColor = prefNightStripColor;
    }

    public boolean isPrefDayStrip() {
        return prefDayStrip;
    }

    public void setPrefDayStrip(boolean prefDayStrip) {
        this.prefDayStrip = prefDayStrip;
    }

    public int getPrefDayStripColor() {
        return prefDayStripColor;
    }

    public void setPrefDayStripColor(int prefDayStripColor) {
        this.prefDayStripColor = prefDayStripColor;
    }
}
