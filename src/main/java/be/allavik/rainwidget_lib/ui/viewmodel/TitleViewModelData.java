/*
 * A mutable holder of one on/off flag per title item plus the data source number, each with a
 * getter and setter and no checks. Every field except prefTitlePrecipitationLT starts false or 0
 * until it is set.
 */
package be.allavik.rainwidget_lib.ui.viewmodel;

/**
 * The title-line contents of a widget (TitleViewModelData section of ConfigPreferencesViewModel).
 * The data source is kept as weatherModel because the title screens gate some entries on it.
 */
public class TitleViewModelData {

    /**
     * Stored apart from prefTitlePrecipitationLT, and setting one leaves the other as it was.
     */
    private boolean prefTitlePrecipitation;
    // Only long-term widgets load this flag, but Save writes it for every kind: it starts at its
    // stored default.
    private boolean prefTitlePrecipitationLT = true;
    private boolean prefTitleTemperature;
    /**
     * Independent of prefTitleTemperature here; this class lets it be true while the temperature
     * flag is false.
     */
    private boolean prefFeelLikeTemperature;
    private boolean prefTitlePressure;
    private boolean prefTitleWind;
    private boolean prefTitleHumidity;
    /**
     * Stored separately from prefTitleWind; nothing here requires one flag for the other.
     */
    private boolean prefUnitWindTitleInBft;
    private boolean prefTitleMoonPhase;
    private boolean prefTitleUVIndex;
    /**
     * The sunrise, model-run, altitude, location and widget-type flags are separate booleans, each
     * false until set.
     */
    private boolean prefShowSunriseSunsetInTitle;
    private boolean prefShowModelRun;
    private boolean prefShowLocationAltitude;
    private boolean prefShowLocation;
    private boolean prefShowWidgetType;
    /**
     * Unlike the long-term precipitation flag it has no initializer, so it reads 0 until set.
     */
    private int weatherModel;

    public boolean isPrefTitlePrecipitation() {
        return prefTitlePrecipitation;
    }

    public void setPrefTitlePrecipitation(boolean prefTitlePrecipitation) {
        this.prefTitlePrecipitation = prefTitlePrecipitation;
    }

    public boolean isPrefTitlePrecipitationLT() {
        return prefTitlePrecipitationLT;
    }

    /**
     * Overwrites the default of true; an object on which this is never called keeps true.
     */
    public void setPrefTitlePrecipitationLT(boolean prefTitlePrecipitationLT) {
        this.prefTitlePrecipitationLT = prefTitlePrecipitationLT;
    }

    public boolean isPrefTitleTemperature() {
        return prefTitleTemperature;
    }

    public void setPrefTitleTemperature(boolean prefTitleTemperature) {
        this.prefTitleTemperature = prefTitleTemperature;
    }

    public boolean isPrefFeelLikeTemperature() {
        return prefFeelLikeTemperature;
    }

    public void setPrefFeelLikeTemperature(boolean prefFeelLikeTemperature) {
        this.prefFeelLikeTemperature = prefFeelLikeTemperature;
    }

    public boolean isPrefTitlePressure() {
        return prefTitlePressure;
    }

    public void setPrefTitlePressure(boolean prefTitlePressure) {
        this.prefTitlePressure = prefTitlePressure;
    }

    public boolean isPrefTitleWind() {
        return prefTitleWind;
    }

    public void setPrefTitleWind(boolean prefTitleWind) {
        this.prefTitleWind = prefTitleWind;
    }

    public boolean isPrefTitleHumidity() {
        return prefTitleHumidity;
    }

    public void setPrefTitleHumidity(boolean prefTitleHumidity) {
        this.prefTitleHumidity = prefTitleHumidity;
    }

    public boolean isPrefUnitWindTitleInBft() {
        return prefUnitWindTitleInBft;
    }

    public void setPrefUnitWindTitleInBft(boolean prefUnitWindTitleInBft) {
        this.prefUnitWindTitleInBft = prefUnitWindTitleInBft;
    }

    public boolean isPrefTitleMoonPhase() {
        return prefTitleMoonPhase;
    }

    public void setPrefTitleMoonPhase(boolean prefTitleMoonPhase) {
        this.prefTitleMoonPhase = prefTitleMoonPhase;
    }

    public boolean isPrefTitleUVIndex() {
        return prefTitleUVIndex;
    }

    /**
     * Stores the UV index flag without looking at weatherModel.
     */
    public void setPrefTitleUVIndex(boolean prefTitleUVIndex) {
        this.prefTitleUVIndex = prefTitleUVIndex;
    }

    public boolean isPrefShowSunriseSunsetInTitle() {
        return prefShowSunriseSunsetInTitle;
    }

    public void setPrefShowSunriseSunsetInTitle(boolean prefShowSunriseSunsetInTitle) {
        this.prefShowSunriseSunsetInTitle = prefShowSunriseSunsetInTitle;
    }

    public boolean isPrefShowModelRun() {
        return prefShowModelRun;
    }

    public void setPrefShowModelRun(boolean prefShowModelRun) {
        this.prefShowModelRun = prefShowModelRun;
    }

    public boolean isPrefShowLocationAltitude() {
        return prefShowLocationAltitude;
    }

    public void setPrefShowLocationAltitude(boolean prefShowLocationAltitude) {
        this.prefShowLocationAltitude = prefShowLocationAltitude;
    }

    public boolean isPrefShowLocation() {
        return prefShowLocation;
    }

    public void setPrefShowLocation(boolean prefShowLocation) {
        this.prefShowLocation = prefShowLocation;
    }

    public boolean isPrefShowWidgetType() {
        return prefShowWidgetType;
    }

    public void setPrefShowWidgetType(boolean prefShowWidgetType) {
        this.prefShowWidgetType = prefShowWidgetType;
    }

    public int getWeatherModel() {
        return weatherModel;
    }

    /**
     * Accepts any int; no check is made against the known source numbers.
     */
    public void setWeatherModel(int weatherModel) {
        this.weatherModel = weatherModel;
    }
}
