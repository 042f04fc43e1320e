/*
 * Holds the chart styling for five series: temperature, pressure, wind direction, wind speed and
 * humidity. Each series has a float width, an int line style and an int point style, plus
 * switches, size and colour for the temperature badges. Fields start at 0, 0f or false and setters
 * store values as given, with no range checks.
 */
package be.allavik.rainwidget_lib.ui.viewmodel;

/**
 * Line widths, line and point styles and temperature badges of a widget's chart.
 */
public class LineThicknessViewModelData {

    /**
     * Widths are floats, so fractional widths survive; a width is 0f until set.
     */
    private float prefTempThickness;
    private float prefPressureThickness;
    private float prefWinddirectionThickness;
    private float prefWindspeedThickness;
    private float prefHumidityThickness;
    /**
     * The badge size is kept even while prefTempBadges is false.
     */
    private float prefTempBadgesSize;
    /**
     * Line styles are int codes stored without checks against any set of allowed codes.
     */
    private int prefTempLineStyle;
    private int prefPressureLineStyle;
    private int prefWinddirectionLineStyle;
    private int prefWindspeedLineStyle;
    private int prefHumidityLineStyle;
    /**
     * Each series keeps its point style apart from its line style, so setting one never changes
     * the other.
     */
    private int prefTempLineStylePoint;
    private int prefPressureLineStylePoint;
    private int prefWinddirectionLineStylePoint;
    private int prefWindspeedLineStylePoint;
    private int prefHumidityLineStylePoint;
    /**
     * The three badge fields are independent; the no-decimals flag and the colour keep their
     * values while badges are off.
     */
    private boolean prefTempBadges;
    private boolean prefTempBadgesNoDecimals;
    /**
     * Badge colour as a plain int, 0 until set.
     */
    private int prefTempBadgesColor;

    public float getPrefTempThickness() {
        return prefTempThickness;
    }

    /**
     * Accepts any float, including negative values.
     */
    public void setPrefTempThickness(float prefTempThickness) {
        this.prefTempThickness = prefTempThickness;
    }

    public float getPrefPressureThickness() {
        return prefPressureThickness;
    }

    public void setPrefPressureThickness(float prefPressureThickness) {
        this.prefPressureThickness = prefPressureThickness;
    }

    public float getPrefWinddirectionThickness() {
        return prefWinddirectionThickness;
    }

    public void setPrefWinddirectionThickness(float prefWinddirectionThickness) {
        this.prefWinddirectionThickness = prefWinddirectionThickness;
    }

    public float getPrefWindspeedThickness() {
        return prefWindspeedThickness;
    }

    public void setPrefWindspeedThickness(float prefWindspeedThickness) {
        this.prefWindspeedThickness = prefWindspeedThickness;
    }

    public float getPrefHumidityThickness() {
        return prefHumidityThickness;
    }

    public void setPrefHumidityThickness(float prefHumidityThickness) {
        this.prefHumidityThickness = prefHumidityThickness;
    }

    public float getPrefTempBadgesSize() {
        return prefTempBadgesSize;
    }

    public void setPrefTempBadgesSize(float prefTempBadgesSize) {
        this.prefTempBadgesSize = prefTempBadgesSize;
    }

    public int getPrefTempLineStyle() {
        return prefTempLineStyle;
    }

    /**
     * Accepts any int as the temperature line style.
     */
    public void setPrefTempLineStyle(int prefTempLineStyle) {
        this.prefTempLineStyle = prefTempLineStyle;
    }

    public int getPrefPressureLineStyle() {
        return prefPressureLineStyle;
    }

    public void setPrefPressureLineStyle(int prefPressureLineStyle) {
        this.prefPressureLineStyle = prefPressureLineStyle;
    }

    public int getPrefWinddirectionLineStyle() {
        return prefWinddirectionLineStyle;
    }

    public void setPrefWinddirectionLineStyle(int prefWinddirectionLineStyle) {
        this.prefWinddirectionLineStyle = prefWinddirectionLineStyle;
    }

    public int getPrefWindspeedLineStyle() {
        return prefWindspeedLineStyle;
    }

    public void setPrefWindspeedLineStyle(int prefWindspeedLineStyle) {
        this.prefWindspeedLineStyle = prefWindspeedLineStyle;
    }

    public int getPrefHumidityLineStyle() {
        return prefHumidityLineStyle;
    }

    public void setPrefHumidityLineStyle(int prefHumidityLineStyle) {
        this.prefHumidityLineStyle = prefHumidityLineStyle;
    }

    public int getPrefTempLineStylePoint() {
        return prefTempLineStylePoint;
    }

    /**
     * Point style for temperature; it is independent of setPrefTempLineStyle.
     */
    public void setPrefTempLineStylePoint(int prefTempLineStylePoint) {
        this.prefTempLineStylePoint = prefTempLineStylePoint;
    }

    public int getPrefPressureLineStylePoint() {
        return prefPressureLineStylePoint;
    }

    public void setPrefPressureLineStylePoint(int prefPressureLineStylePoint) {
        this.prefPressureLineStylePoint = prefPressureLineStylePoint;
    }

    public int getPrefWinddirectionLineStylePoint() {
        return prefWinddirectionLineStylePoint;
    }

    public void setPrefWinddirectionLineStylePoint(int prefWinddirectionLineStylePoint) {
        this.prefWinddirectionLineStylePoint = prefWinddirectionLineStylePoint;
    }

    public int getPrefWindspeedLineStylePoint() {
        return prefWindspeedLineStylePoint;
    }

    public void setPrefWindspeedLineStylePoint(int prefWindspeedLineStylePoint) {
        this.prefWindspeedLineStylePoint = prefWindspeedLineStylePoint;
    }

    public int getPrefHumidityLineStylePoint() {
        return prefHumidityLineStylePoint;
    }

    public void setPrefHumidityLineStylePoint(int prefHumidityLineStylePoint) {
        this.prefHumidityLineStylePoint = prefHumidityLineStylePoint;
    }

    public boolean isPrefTempBadges() {
        return prefTempBadges;
    }

    public void setPrefTempBadges(boolean prefTempBadges) {
        this.prefTempBadges = prefTempBadges;
    }

    public boolean isPrefTempBadgesNoDecimals() {
        return prefTempBadgesNoDecimals;
    }

    public void setPrefTempBadgesNoDecimals(boolean prefTempBadgesNoDecimals) {
        this.prefTempBadgesNoDecimals = prefTempBadgesNoDecimals;
    }

    public int getPrefTempBadgesColor() {
        return prefTempBadgesColor;
    }

    /**
     * Stores the badge colour as given; nothing here checks that badges are enabled.
     */
    public void setPrefTempBadgesColor(int prefTempBadgesColor) {
        this.prefTempBadgesColor = prefTempBadgesColor;
    }
}
