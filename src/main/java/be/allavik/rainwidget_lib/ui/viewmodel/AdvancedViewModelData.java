/*
 * A mutable holder with one getter and setter pair per field and no checks of any kind, so ranges
 * and units are whatever the writing screen stores. No field has an initializer and there is no
 * constructor that fills them, so each starts at 0, 0f or false until it is set.
 */
package be.allavik.rainwidget_lib.ui.viewmodel;

/**
 * Update interval, tap zones, width, altitude and scaling of a widget.
 */
public class AdvancedViewModelData {

    /**
     * An int with no unit or range enforced here; it is 0 until set.
     */
    private int prefUpdateInterval;
    private boolean prefExpandMeteogram;
    /**
     * The general tap-zone flag and the forecast-detail tap-zone flag are separate fields, and
     * setting one never changes the other.
     */
    private boolean prefActivateClickZones;
    private boolean prefActivateForecastDetailClickZone;
    private boolean prefNotifyNew;
    /**
     * Fixed width, 0 until set; stored as given.
     */
    private int prefFixedWidth;
    /**
     * The default-altitude flag and the altitude value below are stored independently, so the
     * altitude keeps its number while the flag is true.
     */
    private boolean prefUseDefaultLocationAltitude;
    private int prefLocationAltitude;
    /**
     * The four portrait and landscape sizes are independent ints, each 0 until set, and no
     * relation between width and height is checked.
     */
    private int prefPortraitWidth;
    private int prefPortraitHeight;
    private int prefLandscapeWidth;
    private int prefLandscapeHeight;
    /**
     * The ratio keeps its value while prefUseCustomRatio is false; the two are set through
     * separate setters.
     */
    private float prefCustomRatio;
    private boolean prefUseCustomRatio;
    private boolean prefForcePortraitModeUpdate;
    /**
     * A separate copy of the data source; this class does not link it to
     * WeatherProviderViewModelData, so each copy changes only through its own setter.
     */
    private int prefWeatherDataSource;

    public int getPrefUpdateInterval() {
        return prefUpdateInterval;
    }

    public void setPrefUpdateInterval(int prefUpdateInterval) {
        this.prefUpdateInterval = prefUpdateInterval;
    }

    public boolean isPrefExpandMeteogram() {
        return prefExpandMeteogram;
    }

    public void setPrefExpandMeteogram(boolean prefExpandMeteogram) {
        this.prefExpandMeteogram = prefExpandMeteogram;
    }

    public boolean isPrefActivateClickZones() {
        return prefActivateClickZones;
    }

    public void setPrefActivateClickZones(boolean prefActivateClickZones) {
        this.prefActivateClickZones = prefActivateClickZones;
    }

    public boolean isPrefActivateForecastDetailClickZone() {
        return prefActivateForecastDetailClickZone;
    }

    public void setPrefActivateForecastDetailClickZone(boolean prefActivateForecastDetailClickZone) {
        this.prefActivateForecastDetailClickZone = prefActivateForecastDetailClickZone;
    }

    public boolean isPrefNotifyNew() {
        return prefNotifyNew;
    }

    public void setPrefNotifyNew(boolean prefNotifyNew) {
        this.prefNotifyNew = prefNotifyNew;
    }

    public int getPrefFixedWidth() {
        return prefFixedWidth;
    }

    /**
     * Any int is accepted, including 0 or negative values.
     */
    public void setPrefFixedWidth(int prefFixedWidth) {
        this.prefFixedWidth = prefFixedWidth;
    }

    public boolean isPrefUseDefaultLocationAltitude() {
        return prefUseDefaultLocationAltitude;
    }

    public void setPrefUseDefaultLocationAltitude(boolean prefUseDefaultLocationAltitude) {
        this.prefUseDefaultLocationAltitude = prefUseDefaultLocationAltitude;
    }

    public int getPrefLocationAltitude() {
        return prefLocationAltitude;
    }

    public void setPrefLocationAltitude(int prefLocationAltitude) {
        this.prefLocationAltitude = prefLocationAltitude;
    }

    public int getPrefPortraitWidth() {
        return prefPortraitWidth;
    }

    public void setPrefPortraitWidth(int prefPortraitWidth) {
        this.prefPortraitWidth = prefPortraitWidth;
    }

    public int getPrefPortraitHeight() {
        return prefPortraitHeight;
    }

    public void setPrefPortraitHeight(int prefPortraitHeight) {
        this.prefPortraitHeight = prefPortraitHeight;
    }

    public int getPrefLandscapeWidth() {
        return prefLandscapeWidth;
    }

    public void setPrefLandscapeWidth(int prefLandscapeWidth) {
        this.prefLandscapeWidth = prefLandscapeWidth;
    }

    public int getPrefLandscapeHeight() {
        return prefLandscapeHeight;
    }

    public void setPrefLandscapeHeight(int prefLandscapeHeight) {
        this.prefLandscapeHeight = prefLandscapeHeight;
    }

    public float getPrefCustomRatio() {
        return prefCustomRatio;
    }

    /**
     * Any float is accepted, including 0, negative values or NaN.
     */
    public void setPrefCustomRatio(float prefCustomRatio) {
        this.prefCustomRatio = prefCustomRatio;
    }

    public boolean isPrefUseCustomRatio() {
        return prefUseCustomRatio;
    }

    public void setPrefUseCustomRatio(boolean prefUseCustomRatio) {
        this.prefUseCustomRatio = prefUseCustomRatio;
    }

    public boolean isPrefForcePortraitModeUpdate() {
        return prefForcePortraitModeUpdate;
    }

    public void setPrefForcePortraitModeUpdate(boolean prefForcePortraitModeUpdate) {
        this.prefForcePortraitModeUpdate = prefForcePortraitModeUpdate;
    }

    public int getPrefWeatherDataSource() {
        return prefWeatherDataSource;
    }

    /**
     * Any int is accepted, with no check against the known source numbers.
     */
    public void setPrefWeatherDataSource(int prefWeatherDataSource) {
        this.prefWeatherDataSource = prefWeatherDataSource;
    }
}
