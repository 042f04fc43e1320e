/*
 * Static helpers that assemble request URLs for the forecast and sunrise APIs and build yr
 * location path strings. Coordinates are appended in Java's default float-to-text form. Dates and
 * offsets use the shared two-digit format.
 */
package be.allavik.weather.service.yr;

import be.allavik.weather.business.geonames.GeonamesLocation;

import location.LocationLookupException;
import location.LocationParts;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public final class YRUrlAPI {
	private static final String FORECAST_URL_BASIS = "https://aa027xpjkk9h5cs2x.api.met.no/weatherapi/locationforecast/2.0/classic/?";
	private static final String SUNRISE_API_URL = "https://aa027xpjkk9h5cs2x.api.met.no/weatherapi/sunrise/2.0/?";
	private static final String SUNRISE_API_URL_30 = "https://aa027xpjkk9h5cs2x.api.met.no/weatherapi/sunrise/3.0/sun?";
	/**
	 * Pads numbers to at least two digits with locale-independent symbols, so 7 becomes "07" and
	 * 12 stays "12"; every builder shares it.
	 */
	private static final DecimalFormat format = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	/**
	 * Generate and return the YR.NO locationforecast API by the given latitude and longitude.
	 * 
	 * @param latitude
	 * @param longitude
	 * @return String
	 */
	public static String buildForecastUrl(float latitude, float longitude) {
		// Parameters are joined with ";" here, so lat 50.5 and lon 4.25 give "lat=50.5;lon=4.25".
		return FORECAST_URL_BASIS + "lat=" + latitude + ";lon=" + longitude; 
	}
	
	public static String buildSunMoonAPI30Url(float latitude, float longitude, float utcOffset) {
		// The date is today in the JVM's default time zone. Calendar.MONTH counts from zero, hence
		// the +1, so month index 2 is written "03".
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		NumberFormat numberFormat = YRUrlAPI.format;
		// The 3.0 URL joins its parameters with "&", unlike the ";" used by the other builders.
		return SUNRISE_API_URL_30 + "lat=" + latitude + "&lon=" + longitude + "&date="
				+ year + "-" + numberFormat.format(calendar.get(Calendar.MONTH) + 1) + "-" + numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH)) + "&offset="
				+ translationUTCOffsetInHoursToYRAPIOffset(utcOffset);
	}
	
	public static String buildSunMoonAPIUrl(float latitude, float longitude, float utcOffset) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		NumberFormat numberFormat = YRUrlAPI.format;
		return SUNRISE_API_URL + "lat=" + latitude + ";lon=" + longitude + ";date=" + year
				+ "-" + numberFormat.format(calendar.get(Calendar.MONTH) + 1) + "-" + numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH)) + ";offset="
				+ translationUTCOffsetInHoursToYRAPIOffset(utcOffset);
	}
	
	public static String buildYRLocationString(LocationParts locationParts) throws LocationLookupException {
		// Spaces in each part become underscores and the parts are joined with "/", so the country
		// "United Kingdom" becomes "United_Kingdom".
		return locationParts.getCountryName().replace(" ", "_") + "/" + locationParts.getRegionName().replace(" ", "_") + "/" + locationParts.getPlaceName().replace(" ", "_");
	}
	
	// Formats an offset in hours as "+HH:MM" / "-HH:MM"
	private static String translationUTCOffsetInHoursToYRAPIOffset(float utcOffset) {
		// The sign comes from the float, the whole hours from its absolute value and the minutes
		// from the rounded fraction. So 5.5 gives "+05:30", -3.75 gives "-03:45" and 0 gives
		// "+00:00".
		String sign = "" + (utcOffset < 0.0f ? "-" : "+");
		int hours = (int) Math.abs(utcOffset);
		NumberFormat numberFormat = YRUrlAPI.format;
		String hoursPart = sign + numberFormat.format(hours) + ":";
		return hoursPart + numberFormat.format(Math.round((Math.abs(utcOffset) - hours) * 60));
	}
	
	private static String translationUTCOffsetInMillisecondsToYRAPIOffset(float utcOffset) {
		String sign = "" + (utcOffset < 0.0f ? "-" : "+");
		int hours = (int) (Math.abs(utcOffset) / 3600.0f);
		NumberFormat numberFormat = YRUrlAPI.format;
		String hoursPart = sign + numberFormat.format(hours) + ":";
		return hoursPart + numberFormat.format((int) (Math.abs(utcOffset) - hours * 3600));
	}
	
	public static String buildForecastUrl(float latitude, float longitude, int altitude) {
		return FORECAST_URL_BASIS + "lat=" + latitude + ";lon=" + longitude
				+ ";altitude=" + altitude;
	}
	
	public static String buildYRLocationString(GeonamesLocation location) {
		// Uses adminName1 as the middle part, with the same space-to-underscore rule as the
		// LocationParts version.
		return location.getCountryName().replace(" ", "_") + "/" + location.getAdminName1().replace(" ", "_") + "/"
				+ location.getName().replace(" ", "_");
	}
}
