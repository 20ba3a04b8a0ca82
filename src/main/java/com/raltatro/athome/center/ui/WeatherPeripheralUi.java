/*
 * A dashboard tile for a weather sensor that shows its name, battery, humidity and temperature,
 * with the temperature split into an integer text and a decimal text. Both features are looked up
 * once in the constructor, onCreateView binds the text views, and onViewGetsVisible fills them, so
 * it needs onCreateView to have run first. The rounding factor and number format are static, so
 * every instance and every caller of setTemperatureDisplay shares them, and each constructor
 * resets them to one decimal.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IHumidityFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ITemperatureFeature;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.preferences.Preferences;

import java.text.NumberFormat;
import java.util.Locale;

public class WeatherPeripheralUi extends PeripheralItemUi {

    private final ITemperatureFeature mTempFeature;
    private final IHumidityFeature mHumidFeature;

    private BatteryIndicatorManager mBatteryIndicatorManager;

    private TextView mTempValueMainTxt;
    private TextView mTempValueDecimalTxt;
    private TextView mHumidValueTxt;
    private TextView mPeripheralNameTxt;

    /**
     * Set only by initTemperatureFormatter, which must run before setTemperatureDisplay uses it.
     */
    private static double mTemperatureRoundFactor;
    private static NumberFormat mDisplayedTemperatureFormat;

    public WeatherPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral) {
        super(context, uiElement, peripheral);

        mTempFeature = (ITemperatureFeature) peripheral.getFeature(FeatureType.TEMPERATURE);
        mHumidFeature = (IHumidityFeature) peripheral.getFeature(FeatureType.HUMIDITY);

        // Because the formatter is static, creating any tile resets the shared format to one
        // decimal for all callers.
        initTemperatureFormatter(1);
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.weather_item_background;
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        mBatteryIndicatorManager.updateState();
        mPeripheralNameTxt.setText(mPeripheral.getName());
        mHumidValueTxt.setText(mHumidFeature.getFormattedValue(false));

        // The value is requested in the user's chosen temperature unit, so the display needs no
        // further conversion.
        double temperature = mTempFeature.getValue(Preferences.getTemperatureUnit(context));
        setTemperatureDisplay(temperature, mTempValueMainTxt, mTempValueDecimalTxt);
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        View result = inflater.inflate(R.layout.weather_peripheral_item_layout, root, false);

        mBatteryIndicatorManager = new BatteryIndicatorManager(result, getPeripheral());

        mHumidValueTxt = (TextView) result.findViewById(R.id.humidvaluetxt);
        mTempValueMainTxt = (TextView) result.findViewById(R.id.tempvaluemaintxt);
        mTempValueDecimalTxt = (TextView) result.findViewById(R.id.tempvaluedecimaltxt);
        mPeripheralNameTxt = (TextView) result.findViewById(R.id.peripheralnametxt);

        setBackgroundColorView(result.findViewById(R.id.peripheralColorLayer));

        setCreatedView(result);
        return result;
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        WeatherFullScreenItemUi fragment = new WeatherFullScreenItemUi();

        return prepareFullScreenItemUi(fragment);
    }
    /**
     * With a decimalCount of 1 the factor is 10 and the default-locale format always prints
     * exactly one fraction digit, so 21 shows as "21.0" or "21,0" depending on the locale.
     */
    public static void initTemperatureFormatter(int decimalCount) {
        mDisplayedTemperatureFormat = NumberFormat.getInstance(Locale.getDefault());
        mDisplayedTemperatureFormat.setMaximumFractionDigits(decimalCount);
        mDisplayedTemperatureFormat.setMinimumFractionDigits(decimalCount);
        mTemperatureRoundFactor = Math.pow(10, decimalCount);
    }
    // Shows the rounded temperature split into its integer part and its decimal part
    public static void setTemperatureDisplay(double temperature, TextView mainPart, TextView decimalPart) {

        // -999.0 is treated as no reading: it shows "--" and hides the decimal text.
        if (temperature == -999.0) {
            mainPart.setText("--");
            decimalPart.setVisibility(View.GONE);
        } else {
            // Rounds to the configured decimals before formatting. For example, 21.46 * 10 = 214.6
            // rounds to 215, giving 21.5.
            temperature = Math.round(temperature*mTemperatureRoundFactor)/mTemperatureRoundFactor;

            String strTemperature = mDisplayedTemperatureFormat.format(temperature);
            // The split looks for '.' and then ',' and keeps the separator in the decimal part, so
            // "21,5" becomes "21" and ",5". When neither is found, for example with zero decimals,
            // the whole string goes to the main part and the decimal text is empty.
            int dotPos = strTemperature.indexOf(".");
            if (dotPos < 0) {
                dotPos = strTemperature.indexOf(",");
            }
            if (dotPos < 0) {
                dotPos = strTemperature.length();
            }
            mainPart.setText(strTemperature.substring(0,dotPos));
            decimalPart.setText(strTemperature.substring(dotPos));
            decimalPart.setVisibility(View.VISIBLE);

        }
    }
}
