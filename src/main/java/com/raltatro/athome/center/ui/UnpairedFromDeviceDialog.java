/*
 * An alert dialog telling the user that a peripheral is no longer paired. It shows the
 * peripheral's type and name header over a desaturated accessory color, with a single OK button.
 * show() packs the type and name into the fragment arguments, onCreate reads them back, and
 * onCreateDialog builds the view from them, so the values come back through the arguments when the
 * framework recreates the fragment. The dialog width is a resource-defined percentage of the
 * screen width.
 */
package com.raltatro.athome.center.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.utils.UIUtils;

public class UnpairedFromDeviceDialog extends DialogFragment {
    public static final String KEY_PERIPHERAL_TYPE = "PERIPHERAL_TYPE";
    public static final String KEY_PERIPHERAL_NAME = "PERIPHERAL_NAME";

    private PeripheralType mPeripheralType;
    private String mPeripheralName;

    /**
     * The framework needs an empty public constructor to recreate the fragment; values come only
     * through arguments.
     */
    public UnpairedFromDeviceDialog() {
    }

    public static void show(FragmentManager fm, PeripheralType peripheralType, String peripheralName) {
        final UnpairedFromDeviceDialog dialog = new UnpairedFromDeviceDialog();

        final Bundle args = new Bundle();
        args.putSerializable(KEY_PERIPHERAL_TYPE, peripheralType);
        args.putString(KEY_PERIPHERAL_NAME, peripheralName);
        dialog.setArguments(args);

        // The dialog is added under a fixed tag in the given FragmentManager.
        dialog.show(fm, "UnpairedFromDeviceDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read without a check, so the dialog must be created through show().
        Bundle fragmentArgs = getArguments();
        mPeripheralType = (PeripheralType) fragmentArgs.getSerializable(KEY_PERIPHERAL_TYPE);
        mPeripheralName = fragmentArgs.getString(KEY_PERIPHERAL_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources res = getResources();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The percentage is divided as a float before scaling. For example, a 1080 px wide screen
        // with a percent of 80 gives 1080 * 0.8 = 864 px.
        int width = (int) (dm.widthPixels * ((float) res.getInteger(R.integer.dialog_width_percent) / 100));

        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_unpaired_from_device, null);
        dialogLayout.setMinimumWidth(width);
        UIUtils.buildDialogAccessoryHeader(getActivity(), dialogLayout, mPeripheralType, mPeripheralName);

        // Use a desaturated accessory color for the color layer
        View coloredBackgroundView = dialogLayout.findViewById(R.id.peripheral_color);
        // The base accessory color for the peripheral type is passed through the desaturation with
        // a factor of 0.6.
        int accessoryColorOffline = UIUtils.getDesaturatedColor(res.getColor(UIUtils.getColorResId(mPeripheralType)), 0.6f);
        coloredBackgroundView.setBackgroundColor(accessoryColorOffline);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder
            .setPositiveButton(android.R.string.ok, null);

        Dialog result = builder.create();
        // The width is set both as the content's minimum width and on the window, because
        // AlertDialog otherwise sizes its window on its own.
        result.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return result;
    }
}
