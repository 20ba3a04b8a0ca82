/*
 * Shows a button peripheral's card with six fixed button views, each labelled with the time of
 * that index's last event in the BUTTON feature. onCreateView inflates the layout, enables only as
 * many buttons as the feature reports and builds the battery indicator. onViewGetsVisible relies
 * on those views to refresh the battery, name and times. A button click only shows a toast with
 * its 1-based number.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IButtonFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.TimedValue;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.impl.ButtonData;
import com.raltatro.athome.center.utils.DateFormatUtils;

/**
 * UI for a button peripheral, showing the time of the last event of each button.
 */
public class ButtonPeripheralUi extends PeripheralItemUi  implements View.OnClickListener {

    /**
     * The position in this array is the index passed to the feature and shown in the toast.
     */
    private static final int[] BUTTONS = {
        R.id.id_home,   R.id.id_back,   R.id.id_menu,
        R.id.id_vol_up, R.id.id_vol_down, R.id.id_power
    };

    private IButtonFeature mButtonFeature;

    private Button[] mButtons;
    private TextView mPeripheralName;
    private BatteryIndicatorManager mBatteryIndicatorManager;

    public ButtonPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral) {
        super(context, uiElement, peripheral);
    }



    @Override
    public int getBackgroundColorResId() {
        return R.color.main_element_dark;
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        mButtonFeature = (IButtonFeature)mPeripheral.getFeature(FeatureType.BUTTON);
        // Without a BUTTON feature the count is 0 and every button is disabled; with a count of 4,
        // indexes 4 and 5 (volume down and power) are disabled.
        int buttonCount = mButtonFeature != null ? mButtonFeature.getButtonCount() : 0;
        View result = inflater.inflate(R.layout.l_button_peripheral, container, false);
        mBatteryIndicatorManager = new BatteryIndicatorManager(result, getPeripheral());
        mButtons = new Button[BUTTONS.length];
        for (int i = 0; i < BUTTONS.length; i++) {
            mButtons[i] = (Button) result.findViewById(BUTTONS[i]);
            mButtons[i].setOnClickListener(this);
            if (i >= buttonCount) {
                mButtons[i].setEnabled(false);
            }
        }
        mPeripheralName = (TextView) result.findViewById(R.id.id_peripheral_name);
        setBackgroundColorView(result.findViewById(R.id.id_peripheral_background));
        // setCreatedView also registers this object as the card frame's click listener, so taps on
        // the frame reach onClick below.
        setCreatedView(result);
        return result;
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        mBatteryIndicatorManager.updateState();
        mPeripheralName.setText(mPeripheral.getName());
        if (mButtonFeature != null) {
            // All six indexes are queried whatever the button count; a null event leaves that
            // button's text unchanged.
            for (int i = 0; i < BUTTONS.length; i++) {
                TimedValue<ButtonData> lastEvent = mButtonFeature.getLastButtonEvent(i);
                if (lastEvent != null) {
                    String text = DateFormatUtils.formatDate(lastEvent.getTime(), context);
                    mButtons[i].setText(text);
                }
            }
        }
    }

    private static int findButtonIndex(int id) {
        // map a view id to its button index, -1 if unknown
        for (int i = 0; i < BUTTONS.length; i++) {
            if (id == BUTTONS[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A view id outside BUTTONS, such as the card frame's, gives -1 and nothing happens.
        int buttonIndex = findButtonIndex(id);
        if (buttonIndex >= 0) {
            Toast.makeText(getContext(), "Pressed Button " + (buttonIndex + 1), Toast.LENGTH_SHORT).show();
        }
    }
}
