/*
 * Sums non-negative power data points at or after a start time and scales the total by a ratio
 * picked from the data type's query type, returning -1 when nothing qualifies. It also builds
 * locale number formatters with a fixed number of fraction digits.
 */
package com.raltatro.athome.center.ui.utils;

import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataSource;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataType;
import com.raltatro.athome.center.utils.CollectionUtils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class PowerConsumptionUtils {
    public static final float WATT_RATIO = 1000f;
    public static final float WH_RATIO = 1000f;
    public static final float KWH_RATIO = 1000f * 1000f;

    /**
     * Number formatter, uses the default locale and the given number of fraction digits.
     */
    public static NumberFormat initNumbersFormatter(int decimalNumber) {
        NumberFormat displayedNumbersFormat = NumberFormat.getInstance(Locale.getDefault());
        // Minimum and maximum fraction digits are both set, so with 2 the value 1.5 prints as
        // "1.50".
        displayedNumbersFormat.setMaximumFractionDigits(decimalNumber);
        displayedNumbersFormat.setMinimumFractionDigits(decimalNumber);
        return displayedNumbersFormat;
    }

    public static float getConsumption(MultiScalePowerDataSource dataSource, MultiScalePowerDataType dataType, long startTime) {
        // -1 marks that no point has qualified yet.
        float rVal = -1;

        // The consumption is only computed if the dataSource is dirty, otherwise -1 is returned.
        if (dataSource.getAndClearDirty()) {
            List<DataPoint> currentPoints = CollectionUtils.emptyToNull(dataSource.getPoints());
            if (currentPoints != null) {
                for (DataPoint point : currentPoints) {
                    if (point.getValue()>=0 && point.getTime()>=startTime) {
                        // The first qualifying point lifts -1 to 0 before adding. For values 3, -2
                        // and 5, all after startTime, the sum goes -1, 3, 3, 8.
                        rVal = Math.max(0, rVal);
                        rVal += point.getValue();
                    }
                }
            }
        }

        // With WATT_RATIO a sum of 8 gives 0.008.
        return (rVal>=0) ? rVal / getConverterRatio(dataType) : -1;
    }

    public static float getConverterRatio(MultiScalePowerDataType dataType) {
        float ratio = WATT_RATIO;
        // The six daily statistic query types use KWH_RATIO (1,000,000), and every other type
        // keeps WATT_RATIO.
        switch (dataType.getDataQueryType()) {
            case DAILY_AVERAGE:
            case DAILY_MAX:
            case DAILY_MIN:
            case DAILY_MEDIAN:
            case DAILY_LOWER_QUARTILE:
            case DAILY_UPPER_QUARTILE:
                ratio = KWH_RATIO;
                break;
            default:
                break;
        }

        return ratio;
    }

}
