/*
 * Holds a widget's unit and scale settings as eleven mutable values. The constructor sets them all
 * at once, and each has a plain getter and setter with no checks. Out-of-range codes and any
 * min/max pair are kept as given.
 */
package be.allavik.rainwidget_lib.ui.viewmodel;

/**
 * Units and scales of a widget. The maxima and the custom temperature scale are in the units
 * chosen here: the temperature unit (metric = °C), mm or inches, and the wind unit (0 m/s, 1 mi/h,
 * 2 knots, 3 km/h, 4 Beaufort).
 */
public class UnitsViewModelData {

    private boolean prefUseMetrics;
    private boolean prefUseMM;
    /**
     * Uses the same codes as WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit, which
     * returns m/s for any code other than 1 to 4.
     */
    private int prefUnitWind;
    private boolean prefHour24H;
    private boolean prefDayFirstFormat;
    /**
     * Held as a double, unlike the int wind maximum, so a fractional limit such as 0.5 inch is
     * kept.
     */
    private double prefMaxPrecip;
    /**
     * In the unit of prefUnitWind. With code 4 it is a Beaufort class, and WindObservation's scale
     * tops out at class 12, reached from 32.7 m/s.
     */
    private int prefMaxWindspeed;
    private boolean prefAutoScaleTemp;
    /**
     * Nothing here checks that this is below prefCustomMaxTemp; any two ints are stored.
     */
    private int prefCustomMinTemp;
    private int prefCustomMaxTemp;
    private int prefUnitPressure;

    /**
     * Several neighbouring parameters share a type (boolean pairs, and three ints at the end), so
     * a swapped pair still compiles. Pass the arguments strictly in field order.
     */
    public UnitsViewModelData(boolean prefUseMetrics, boolean prefUseMM, int prefUnitWind, boolean prefHour24H,
            boolean prefDayFirstFormat, double prefMaxPrecip, int prefMaxWindspeed, boolean prefAutoScaleTemp,
            int prefCustomMinTemp, int prefCustomMaxTemp, int prefUnitPressure) {
        this.prefUseMetrics = prefUseMetrics;
        this.prefUseMM = prefUseMM;
        this.prefUnitWind = prefUnitWind;
        this.prefHour24H = prefHour24H;
        this.prefDayFirstFormat = prefDayFirstFormat;
        this.prefMaxPrecip = prefMaxPrecip;
        this.prefMaxWindspeed = prefMaxWindspeed;
        this.prefAutoScaleTemp = prefAutoScaleTemp;
        this.prefCustomMinTemp = prefCustomMinTemp;
        this.prefCustomMaxTemp = prefCustomMaxTemp;
        this.prefUnitPressure = prefUnitPressure;
    }

    public boolean isPrefUseMetrics() {
        return prefUseMetrics;
    }

    public void setPrefUseMetrics(boolean prefUseMetrics) {
        this.prefUseMetrics = prefUseMetrics;
    }

    public boolean isPrefUseMM() {
        return prefUseMM;
    }

    public void setPrefUseMM(boolean prefUseMM) {
        this.prefUseMM = prefUseMM;
    }

    public int getPrefUnitWind() {
        return prefUnitWind;
    }

    public void setPrefUnitWind(int prefUnitWind) {
        this.prefUnitWind = prefUnitWind;
    }

    public boolean isPrefHour24H() {
        return prefHour24H;
    }

    public void setPrefHour24H(boolean prefHour24H) {
        this.prefHour24H = prefHour24H;
    }

    public boolean isPrefDayFirstFormat() {
        return prefDayFirstFormat;
    }

    public void setPrefDayFirstFormat(boolean prefDayFirstFormat) {
        this.prefDayFirstFormat = prefDayFirstFormat;
    }

    public double getPrefMaxPrecip() {
        return prefMaxPrecip;
    }

    public void setPrefMaxPrecip(double prefMaxPrecip) {
        this.prefMaxPrecip = prefMaxPrecip;
    }

    public int getPrefMaxWindspeed() {
        return prefMaxWindspeed;
    }

    public void setPrefMaxWindspeed(int prefMaxWindspeed) {
        this.prefMaxWindspeed = prefMaxWindspeed;
    }

    public boolean isPrefAutoScaleTemp() {
        return prefAutoScaleTemp;
    }

    public void setPrefAutoScaleTemp(boolean prefAutoScaleTemp) {
        this.prefAutoScaleTemp = prefAutoScaleTemp;
    }

    public int getPrefCustomMinTemp() {
        return prefCustomMinTemp;
    }

    public void setPrefCustomMinTemp(int prefCustomMinTemp) {
        this.prefCustomMinTemp = prefCustomMinTemp;
    }

    public int getPrefCustomMaxTemp() {
        return prefCustomMaxTemp;
    }

    public void setPrefCustomMaxTemp(int prefCustomMaxTemp) {
        this.prefCustomMaxTemp = prefCustomMaxTemp;
    }

    public int getPrefUnitPressure() {
        return prefUnitPressure;
    }

    public void setPrefUnitPressure(int prefUnitPressure) {
        this.prefUnitPressure = prefUnitPressure;
    }
}
