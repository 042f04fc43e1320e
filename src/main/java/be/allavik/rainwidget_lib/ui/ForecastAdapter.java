/*
 * Turns each forecast entry into one card in the details list. A card shows the temperature with a
 * heat-map swatch, local hour and weekday, pressure, wind text with a tinted and rotated vane,
 * optional precipitation, and a weather symbol chosen for day or night. Unit, format and theme
 * choices are fixed in the constructor, and onBindViewHolder reads them for every position.
 * Forecast times are treated as GMT and shifted by a whole-hour UTC offset for both the hour and
 * the weekday. The same shifted hour decides the day or night background and icon variant.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherIconMapper;
import be.allavik.rainwidget_lib.WeatherIconMapperHelper;
import be.allavik.rainwidget_lib.ui.util.TemperatureColorUtils;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.yr.WeatherForecastYR;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForecastAdapter extends RecyclerView.Adapter<ForecastAdapter.ViewHolder> {

    private static final String TAG = "ForecastAdapter" ;
    private List<be.allavik.weather.business.yr.WeatherForecastYR> dataset;
    private Context context;

    /**
     * Weekday abbreviation formatter. The constructor pins it to GMT and the offset is added to
     * the timestamp instead, so the weekday agrees with the shifted hour.
     */
    private SimpleDateFormat dateFormat= new SimpleDateFormat("EEE");

    /**
     * Two-digit zero padding, e.g. 7 becomes "07"; these are static, so every adapter instance
     * shares them.
     */
    private static DecimalFormat decimalHourformat =new DecimalFormat("00");
    private static DecimalFormat fahrenheitformat =new DecimalFormat("00");

    private boolean useMetrics;
    private boolean useMM;
    private boolean show24HFormat;
    private int windspeedUnit;

    /**
     * Whole hours in shifted local time; a row counts as day when its hour h satisfies sunriseHour
     * <= h < sunsetHour.
     */
    private int sunsetHour;
    private int sunriseHour;
    private int utcOffset;

    private WeatherIconMapper weatherIconMapper;
    private int detailsTheme;

    private int pressureUnit;


    public ForecastAdapter(Context context, List<be.allavik.weather.business.yr.WeatherForecastYR> dataset, int utcOffset, int sunriseHour, int sunsetHour, boolean useMetrics, boolean useMM, int windspeedUnit, int weatherIconTheme,boolean show24HFormat, int detailsTheme, int pressureUnit) {
        this.dataset = dataset;
        this.utcOffset = utcOffset;
        this.context=context;
        this.sunriseHour=sunriseHour;
        this.sunsetHour=sunsetHour;
        this.useMetrics = useMetrics;
        this.useMM = useMM;
        this.windspeedUnit=windspeedUnit;
        this.show24HFormat=show24HFormat;
        // The mapper is resolved once from the icon theme and reused for every row.
        this.weatherIconMapper = WeatherIconMapperHelper.getWeatherIconMapper(weatherIconTheme,  true);
        this.detailsTheme=detailsTheme;
        this.pressureUnit=pressureUnit;
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Produces the localized direction label, a space, the speed and the unit label. For unit 4
     * the speed is truncated to an int (4.9 gives 4); otherwise it is rounded to one decimal (3.46
     * gives 3.5). The direction is rounded to whole degrees before the label lookup.
     */
    private String buildWindString(double wind, double windDirection) {
        String windString=windToI18N(WindObservation.getWindDirectionString((int) Math.round(windDirection)));
        windString += " ";
        if (this.windspeedUnit == 4) {
            windString += (int)wind;
        } else {
            windString += Math.round(wind * 10) / 10.0;
        }
        windString += " "+windSpeedUnitToI18N(this.windspeedUnit);
        return windString;
    }

    /**
     * Decodes the arrow resource and copies it into a mutable ARGB_8888 bitmap. It then fills the
     * bitmap with the theme colour using SRC_ATOP, so only the arrow's opaque pixels are
     * recoloured. The result is rotated by the direction minus 180 degrees, so 270 gives a
     * 90-degree rotation. A new bitmap is decoded and built on every bind.
     */
    private Bitmap buildWindvane(double windDirection) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_3_2);
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas c = new Canvas(mutableBitmap);
        Paint p = new Paint();
        p.setColor((detailsTheme==0)? ContextCompat.getColor(context, R.color.black): ContextCompat.getColor(context, R.color.white_2));
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        c.drawRect(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight(), p);

        Matrix matrix = new Matrix();
        matrix.postRotate((float) windDirection - (float) 180.0);

        return Bitmap.createBitmap(mutableBitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public ForecastAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to its parent itself.
        View itemView = LayoutInflater.
                from(parent.getContext()).
                        inflate(R.layout.details_activity_item, parent, false);

        return new ViewHolder(itemView);
    }

    /**
     * In 24-hour mode the result looks like "07:00". In 12-hour mode the suffix is chosen before
     * the hour is folded, so 13 gives "01 pm", 12 stays "12 pm" and 0 becomes "12 am"; this form
     * has no ":00". Expects an hour in 0 to 23.
     */
    private String getForecastHourString(int hour) {
        String modifier;
        if (show24HFormat) {
            modifier ="";
            return decimalHourformat.format(hour) + ":"+"00" + modifier;

        } else {
            modifier=  hour >= 12 ?  " pm" :  " am";
        }
        if (hour > 12) {
            hour = hour - 12;
        } else if (hour == 0) {
            hour = 12;
        }

        return decimalHourformat.format(hour) + modifier;

    }

    @Override
    public void onBindViewHolder(ForecastAdapter.ViewHolder holder, int position) {


        // Metric values keep two decimals (21.456 gives 21.46); otherwise the value is rounded to
        // a whole number and padded, so 5 becomes "05".
        holder.mTextViewForecastTemperature.setText(""+(useMetrics?Math.round(dataset.get(position).getTemperature() * 100.0) / 100.0:fahrenheitformat.format(Math.round(dataset.get(position).getTemperature()))));
        holder.mTextViewForecastTemperatureUnit.setText(useMetrics?"°C":"°F");

        // The swatch colour comes from the temperature normalized for the active unit system and
        // is drawn fully opaque (alpha 255).
        double normalizedValueForTemperature = TemperatureColorUtils.getNormalizedValueForTemperature(dataset.get(position).getTemperature(), useMetrics);
        holder.mTextViewForecastTemperatureColor.setBackgroundColor(TemperatureColorUtils.getHeatmapColor(normalizedValueForTemperature, 255));
        // Adds the offset to the GMT hour and wraps once into 0 to 23. For example, 23 + 2 = 25
        // becomes 1 and 0 - 3 = -3 becomes 21; a single wrap covers offsets within plus or minus
        // 24 hours.
        int hour = dataset.get(position).getForecastTime().get(Calendar.HOUR_OF_DAY) + this.utcOffset;
        if (hour < 0) {
            hour += 24;
        } else if (hour >= 24) {
            hour -= 24;
        }
        holder.mTextViewForecastHour.setText(""+ getForecastHourString(hour));

        // The long literal keeps the offset multiplication in long arithmetic.
        holder.mTextViewForecastDate.setText(dateFormat.format(new Date(dataset.get(position).getForecastTime().getTimeInMillis() + utcOffset * 3600000L)));
        // Pressure unit 0 prints the raw value with hPa; any other unit rounds to two decimals and
        // appends inHg.
        holder.mTextViewForecastPressure.setText(
                ((this.pressureUnit==0)? dataset.get(position).getPressure():Math.round(dataset.get(position).getPressure()* 100.0) / 100.0) +
                (this.pressureUnit==0 ? " hPa":" inHg"));
        holder.mTextViewForecastWind.setText(buildWindString(dataset.get(position).getWindSpeed(), dataset.get(position).getWindDirection()));

        holder.mImageViewForecastWindvane.setImageBitmap(buildWindvane(dataset.get(position).getWindDirection()));

        // The precipitation block is shown only for a positive amount and explicitly hidden
        // otherwise, because recycled views keep their previous visibility.
        if (dataset.get(position).getPrecip()>0.0f) {
            holder.mLinearLayoutForecastPrecip.setVisibility(View.VISIBLE);
            boolean isSnow=false;
            final String weatherSymbolVar = dataset.get(position).getWeatherSymbolVar();
            // Only the listed symbol codes switch the drop icon to the snow icon; every other code
            // uses the rain icon. The amount is rounded to one decimal before display.
            isSnow=weatherSymbolVar.compareTo("08d")==0 ||
                    weatherSymbolVar.compareTo("08n")==0 ||
                    weatherSymbolVar.compareTo("13")==0 ||
                    weatherSymbolVar.compareTo("49")==0 ||
                    weatherSymbolVar.compareTo("50")==0 ||
                    weatherSymbolVar.compareTo("14")==0 ||
                    weatherSymbolVar.compareTo("28")==0 ||
                    weatherSymbolVar.compareTo("29")==0 ||
                    weatherSymbolVar.compareTo("21d")==0 ||
                    weatherSymbolVar.compareTo("21n")==0;
            holder.mImageViewForecastRainIcon.setImageResource(isSnow ? R.drawable.snow_1 : R.drawable.rain_blue_4);
            holder.mTextViewForecastRain.setText(""+(Math.round(dataset.get(position).getPrecip()* 10.0) / 10.0)+" "+(this.useMM ? "mm" : "in"));
        } else {
            holder.mLinearLayoutForecastPrecip.setVisibility(View.GONE);
        }
        final int currentHour = hour;
        boolean night=false;
        // The same shifted hour drives the card background here and the symbol variant below.
        // Themes other than 0 and 1 fall back to the light-theme colours.
        if (currentHour >= sunriseHour && currentHour < sunsetHour) {
            switch (detailsTheme) {
                case 0:
                    holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.cardview_light_background));
                   break;
                case 1:
                    holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.cardview_dark_background));
                    break;
                default:
                    holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.cardview_light_background));
                    break;
            }

            night=false;
        } else {
            switch (detailsTheme) {
                case 0:
                    holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.darker_transparent));
                    break;
                case 1:
                    holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.cardview_dark_background));
                    break;
                default:
                    holder.mCardView.setCardBackgroundColor(context.getResources().getColor(R.color.darker_transparent));
                    break;
            }
            night=true;
        }
        String symbol=dataset.get(position).getWeatherSymbolVar();
        // These three codes are replaced by a fixed code with a day or night suffix before the
        // suffix swap below.
        if (symbol.compareTo("40")==0 ||symbol.compareTo("42")==0 ||symbol.compareTo("43")==0) {
            symbol = night ? "05n" : "05d";
        }
        // Swaps every d for n at night, or every n for d by day, so "03d" at night becomes "03n".
        // The replace acts on every occurrence in the string, not only the last character.
        String symbolAlt=night ? symbol.replace("d","n") : symbol.replace("n","d");
        holder.mImageViewForecastSymbol.setImageResource(weatherIconMapper.getWeatherIcon(symbolAlt, true, night));
        setTextColorInFunctionOfTheme(holder);
    }

    /**
     * Theme 0 uses black text and theme 1 uses white_2. For any other theme the colours are left
     * untouched, so a recycled view keeps the colours it already had.
     */
    private void setTextColorInFunctionOfTheme(ViewHolder holder) {
        switch (detailsTheme) {
            case 0:
                holder.mTextViewForecastDate.setTextColor(ContextCompat.getColor(context, R.color.black));
                holder.mTextViewForecastHour.setTextColor(ContextCompat.getColor(context, R.color.black));
                holder.mTextViewForecastPressure.setTextColor(ContextCompat.getColor(context, R.color.black));
                holder.mTextViewForecastTemperature.setTextColor(ContextCompat.getColor(context, R.color.black));
                holder.mTextViewForecastTemperatureColor.setTextColor(ContextCompat.getColor(context, R.color.black));
                holder.mTextViewForecastTemperatureUnit.setTextColor(ContextCompat.getColor(context, R.color.black));
                holder.mTextViewForecastWind.setTextColor(ContextCompat.getColor(context, R.color.black));
                break;
            case 1:
                holder.mTextViewForecastDate.setTextColor(ContextCompat.getColor(context, R.color.white_2));
                holder.mTextViewForecastHour.setTextColor(ContextCompat.getColor(context, R.color.white_2));
                holder.mTextViewForecastPressure.setTextColor(ContextCompat.getColor(context, R.color.white_2));
                holder.mTextViewForecastTemperature.setTextColor(ContextCompat.getColor(context, R.color.white_2));
                holder.mTextViewForecastTemperatureColor.setTextColor(ContextCompat.getColor(context, R.color.white_2));
                holder.mTextViewForecastTemperatureUnit.setTextColor(ContextCompat.getColor(context, R.color.white_2));
                holder.mTextViewForecastWind.setTextColor(ContextCompat.getColor(context, R.color.white_2));
                break;
        }
    }


    /**
     * Units 0 to 4 map to m/s, mi/h, knots, km/h and Bft; any other value also gives m/s.
     */
    private String windSpeedUnitToI18N(int windspeedUnit) {
        if (windspeedUnit == 0)
            return "m/s";
        else if (windspeedUnit == 1)
            return "mi/h";
        else if (windspeedUnit == 2)
            return "knots";
        else if (windspeedUnit == 3)
            return "km/h";
        else if (windspeedUnit == 4)
            return "Bft";
        return "m/s";
    }

    /**
     * Replaces the letters N, W, Z and O with localized direction strings from resources. The
     * input is returned unchanged when none of these letters occur.
     */
    private String windToI18N(String windDirection) {
        String newWindDirection = windDirection;
        if (windDirection.contains("N"))
            newWindDirection = windDirection.replace("N", context.getString(R.string.windDirectionNorth));
        if (windDirection.contains("W"))
            newWindDirection = newWindDirection.replace("W", context.getString(R.string.windDirectionWest));
        if (windDirection.contains("Z"))
            newWindDirection = newWindDirection.replace("Z", context.getString(R.string.windDirectionSouth));
        if (windDirection.contains("O"))
            newWindDirection = newWindDirection.replace("O", context.getString(R.string.windDirectionEast));
        return newWindDirection;
    }

    /**
     * Looks up every child view once, when the row is created, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewForecastTemperature;
        public TextView mTextViewForecastTemperatureUnit;
        public TextView mTextViewForecastHour;
        public TextView mTextViewForecastDate;
        public ImageView mImageViewForecastSymbol;
        public TextView mTextViewForecastWind;
        public TextView mTextViewForecastPressure;
        public ImageView mImageViewForecastWindvane;
        public LinearLayout mLinearLayoutForecast;
        public CardView mCardView;
        public TextView mTextViewForecastTemperatureColor;
        public ImageView mImageViewForecastRainIcon;
        public TextView mTextViewForecastRain;
        public LinearLayout mLinearLayoutForecastPrecip;

        public ViewHolder(View v) {
            super(v);


            mTextViewForecastTemperature = v.findViewById(R.id.forecastTemperature);
            mTextViewForecastTemperatureUnit = v.findViewById(R.id.forecastTemperatureUnit);
            mTextViewForecastHour = v.findViewById(R.id.forecastHour);
            mTextViewForecastDate = v.findViewById(R.id.forecastDate);
            mImageViewForecastSymbol = v.findViewById(R.id.forecastSymbol);
            mTextViewForecastWind= v.findViewById(R.id.forecastWind);
            mTextViewForecastPressure=v.findViewById(R.id.forecastPressure);
            mImageViewForecastWindvane=v.findViewById(R.id.forecastWindvane);
            mLinearLayoutForecast=v.findViewById(R.id.forecastLayout);
            mCardView=v.findViewById(R.id.card_view);
            mTextViewForecastTemperatureColor=v.findViewById(R.id.forecastTemperatureColor);
            mImageViewForecastRainIcon=v.findViewById(R.id.forecastRainIcon);
            mTextViewForecastRain=v.findViewById(R.id.forecastRain);
            mLinearLayoutForecastPrecip=v.findViewById(R.id.forecastPrecip);
        }

    }
}
