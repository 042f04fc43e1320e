/*
 * Holds a widget's weather-symbol settings as five mutable values with plain getters and setters.
 * There is no constructor, so every value starts at its Java default until it is set.
 */
package be.allavik.rainwidget_lib.ui.viewmodel;

/**
 * Weather symbols of a widget's chart.
 */
public class WeatherSymbolViewModelData {

    /**
     * Starts false, like the other two flags.
     */
    private boolean prefShowGrayMoonIcons;
    private boolean prefShowWeatherIcons;
    /**
     * Starts at 0, so a fresh instance selects theme 0.
     */
    private int prefWeatherIconTheme;
    /**
     * Starts at 0.0f rather than 1, so a caller that skips setPrefWeatherIconScale gets a scale of
     * zero.
     */
    private float prefWeatherIconScale;
    private boolean prefWeatherIconsTemperature;

    public boolean isPrefShowGrayMoonIcons() {
        return prefShowGrayMoonIcons;
    }

    public void setPrefShowGrayMoonIcons(boolean prefShowGrayMoonIcons) {
        this.prefShowGrayMoonIcons = prefShowGrayMoonIcons;
    }

    public boolean isPrefShowWeatherIcons() {
        return prefShowWeatherIcons;
    }

    public void setPrefShowWeatherIcons(boolean prefShowWeatherIcons) {
        this.prefShowWeatherIcons = prefShowWeatherIcons;
    }

    public int getPrefWeatherIconTheme() {
        return prefWeatherIconTheme;
    }

    public void setPrefWeatherIconTheme(int prefWeatherIconTheme) {
        this.prefWeatherIconTheme = prefWeatherIconTheme;
    }

    public float getPrefWeatherIconScale() {
        return prefWeatherIconScale;
    }

    public void setPrefWeatherIconScale(float prefWeatherIconScale) {
        this.prefWeatherIconScale = prefWeatherIconScale;
    }

    public boolean isPrefWeatherIconsTemperature() {
        return prefWeatherIconsTemperature;
    }

    public void setPrefWeatherIconsTemperature(boolean prefWeatherIconsTemperature) {
        this.prefWeatherIconsTemperature = prefWeatherIconsTemperature;
    }
}
