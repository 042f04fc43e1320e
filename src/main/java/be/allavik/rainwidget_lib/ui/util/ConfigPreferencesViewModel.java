/*
 * Holds one LiveData slot per settings section. Each slot is read through a getter typed as
 * LiveData, so observers cannot write to it, and written only through its setter. Setters call
 * setValue, which must run on the main thread and passes the new object to every active observer
 * of that one slot. Sections are independent, so setting one section leaves the observers of the
 * others untouched.
 */
package be.allavik.rainwidget_lib.ui.util;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import be.allavik.rainwidget_lib.ui.viewmodel.AdvancedViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.DayNightModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.LineThicknessViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.TitleViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.UnitsViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherProviderViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherSymbolViewModelData;

/**
 * The settings of one widget while its AndroidX settings screens are open, shared by the root
 * screen and its sub-screens through the activity. Each section starts without a value;
 * ConfigPreferencesActivity and ConfigPreferencesFragment fill it, and a sub-screen sets the
 * changed section again (on the main thread), which notifies the root screen's observers.
 */
public class ConfigPreferencesViewModel extends ViewModel {

    /**
     * The slots are final, so an observer registered once keeps receiving every later value of its
     * section.
     */
    private final MutableLiveData<WeatherProviderViewModelData> weatherProviderData = new MutableLiveData<>();
    private final MutableLiveData<UnitsViewModelData> unitsData = new MutableLiveData<>();
    private final MutableLiveData<TitleViewModelData> titleData = new MutableLiveData<>();
    private final MutableLiveData<DayNightModelData> dayNightData = new MutableLiveData<>();
    private final MutableLiveData<LineThicknessViewModelData> lineThicknessData = new MutableLiveData<>();
    private final MutableLiveData<WeatherSymbolViewModelData> weatherSymbolData = new MutableLiveData<>();
    private final MutableLiveData<AdvancedViewModelData> advancedData = new MutableLiveData<>();

    public LiveData<WeatherProviderViewModelData> getWeatherProviderData() {
        return weatherProviderData;
    }

    /**
     * Replaces the whole section object. Observers are notified even when the same instance is set
     * again, because setValue does not compare old and new values.
     */
    public void setWeatherProviderData(WeatherProviderViewModelData data) {
        weatherProviderData.setValue(data);
    }

    public LiveData<UnitsViewModelData> getUnitsData() {
        return unitsData;
    }

    /**
     * Setting the units section notifies only observers of getUnitsData.
     */
    public void setUnitsData(UnitsViewModelData data) {
        unitsData.setValue(data);
    }

    public LiveData<TitleViewModelData> getTitleData() {
        return titleData;
    }

    /**
     * Same pattern for the title section; a sub-screen that edits the title fields passes the
     * changed object back here to notify the root screen.
     */
    public void setTitleData(TitleViewModelData data) {
        titleData.setValue(data);
    }

    public LiveData<DayNightModelData> getDayNightData() {
        return dayNightData;
    }

    /**
     * Day and night section; no check is made that data is non-null.
     */
    public void setDayNightData(DayNightModelData data) {
        dayNightData.setValue(data);
    }

    public LiveData<LineThicknessViewModelData> getLineThicknessData() {
        return lineThicknessData;
    }

    /**
     * Line thickness section; the object passed in becomes the observed value as it is.
     */
    public void setLineThicknessData(LineThicknessViewModelData data) {
        lineThicknessData.setValue(data);
    }

    public LiveData<WeatherSymbolViewModelData> getWeatherSymbolData() {
        return weatherSymbolData;
    }

    /**
     * Weather symbol section; same main-thread requirement as every other setter here.
     */
    public void setWeatherSymbolData(WeatherSymbolViewModelData data) {
        weatherSymbolData.setValue(data);
    }

    public LiveData<AdvancedViewModelData> getAdvancedData() {
        return advancedData;
    }

    /**
     * Advanced section; this holds its own data source field, and nothing here keeps it in step
     * with the weather provider section.
     */
    public void setAdvancedData(AdvancedViewModelData data) {
        advancedData.setValue(data);
    }
}
