/*
 * Shows a dialog that pairs an on/off switch with a spinner of peripherals, so a rule element can
 * name one peripheral and a state. The peripheral list comes from PeripheralManager, filtered by
 * status and connectivity conditions and sorted by name. The switch and spinner start from the
 * arguments bundle, or from the saved instance state after recreation; onSaveInstanceState writes
 * that state back under its own keys. On OK, an intent with the provider id, the switch state and
 * the selected peripheral's uid and name goes to the hosting activity. If no peripheral is
 * selected, the dialog closes without sending a result.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.ui.utils.CustomSwitch;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.List;

public class DisconnectConfigDialog extends DialogFragment{

    /**
     * Result-intent keys for the chosen peripheral's display name and uid.
     */
    public static final String TAG_PERIPHERAL_NAME = "name";
    public static final String TAG_PERIPHERAL_UID = "uid";
    /**
     * Switch state. It is read from the arguments and written to the result intent under the same
     * key.
     */
    public static final String TAG_STATE = "state";
    /**
     * Argument key for the uid to preselect in the spinner.
     */
    public static final String TAG_SELECTED_UID = "selected";

    CustomSwitch mStateSwitch;
    Spinner mSpinner;
    PeripheralSpinnerAdpater mAdapter;

    /**
     * Switch labels come from string resources. Subclasses can override these two methods to
     * change them.
     */
    protected String getStringOff(){
        return getString(R.string.cooking);
    }

    protected String getStringOn(){
        return getString(R.string.reheating);
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final String providerId = args.getString("provider_id");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_disconnect_config, null);

        mStateSwitch = (CustomSwitch) view.findViewById(R.id.customSwitch);
        mStateSwitch.setTextOff(getStringOff());
        mStateSwitch.setTextOn(getStringOn());

        // With no arguments, the switch starts checked and no peripheral is preselected.
        boolean initState = args.getBoolean(TAG_STATE, true);
        String initSelectedUid = args.getString(TAG_SELECTED_UID);

        // After recreation the saved values win. A null saved selection replaces the argument uid,
        // so the spinner falls back to the first entry.
        if(savedInstanceState != null)
        {
            initState = savedInstanceState.getBoolean("stateSwitch", initState);
            initSelectedUid = savedInstanceState.getString("spinnerSelection");
        }

        mStateSwitch.setChecked(initState);

        // Fit the switch labels to the available width once the layout is done
        final View finalView = view;
        // Posted so it runs after layout; before that the view's width is still zero. The width
        // minus horizontal padding is the space the labels can use.
        mStateSwitch.post(new Runnable() {
            @Override
            public void run() {
                int displayWidth = finalView.getWidth() - finalView.getPaddingLeft() - finalView.getPaddingRight();
                mStateSwitch.adjustTexts(displayWidth);
            }
        });

        mSpinner = (Spinner) view.findViewById(R.id.spinnerPeripherals);


        // The list is built once when the dialog is created. Peripherals added later do not appear
        // until the dialog is created again.
        List<IPeripheral> peripherals =  PeripheralManager.getInstance()
                .filterPeripheralsNegative(PeripheralFilters.CONDITION_IN_STATUS_SET, IPeripheral.Status.SET_NOT_INSTALLED)
                .filter(PeripheralFilters.CONDITION_HAS_NOT_CONNECTIVITY, IPeripheral.Connectivity.LOCAL)
                .filter(PeripheralFilters.CONDITION_HAS_NOT_CONNECTIVITY, IPeripheral.Connectivity.RF433)
                .sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME);

        mAdapter = new PeripheralSpinnerAdpater(getActivity(),peripherals );
        mSpinner.setAdapter(mAdapter);

        // Finds the position of the uid to preselect. If the uid is null or not in the list,
        // equals never matches and position 0 is kept.
        int initSelection = 0;
        for(int i = 0; i < peripherals.size(); i++)
        {
            if(peripherals.get(i).getUid().equals(initSelectedUid))
            {
                initSelection = i;
                break;
            }
        }
        mSpinner.setSelection(initSelection);

        // here we create the AlertDialog according to the configuration above
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(view);
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The trigger dialog is configured with the result of the dialog in an intent
                Intent data = new Intent();
                // The intent _always_ contains the provider id
                data.putExtra("provider_id", providerId);

                // The switch state is put into the intent before the null check. If that check
                // returns early, the intent is thrown away and never sent.
                data.putExtra(TAG_STATE, mStateSwitch.isChecked());
                // getSelectedItem returns null when the spinner has no items, for example when
                // every peripheral was filtered out.
                IPeripheral peripheral = (IPeripheral) mSpinner.getSelectedItem();
                if (peripheral == null) {
                    dismiss();
                    return;
                }
                data.putExtra(TAG_PERIPHERAL_UID, peripheral.getUid());
                data.putExtra(TAG_PERIPHERAL_NAME, peripheral.getName());
                ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);

                dismiss();
            }
        });

        return adb.create();
    }

    /**
     * The uid is saved, not the position, so the same peripheral is selected again even if the
     * filtered list order changes after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("stateSwitch",mStateSwitch.isChecked());
        IPeripheral selected = (IPeripheral) mSpinner.getSelectedItem();
        outState.putString("spinnerSelection", selected != null ? selected.getUid() : null);
    }

    /**
     * Adapter over the filtered list. Item ids are simply positions, and the closed view and the
     * drop-down rows use the same layout.
     */
    private class PeripheralSpinnerAdpater extends BaseAdapter implements SpinnerAdapter {
        private Context mContext;
        private List<IPeripheral> mData;

        public PeripheralSpinnerAdpater(Context context, List<IPeripheral> data){
            mContext = context;
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public IPeripheral getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return updateItem(convertView,position);
        }

        @Override
        public View getDropDownView (int position, View convertView, ViewGroup parent){
            return updateItem(convertView,position);
        }

        /**
         * Reuses convertView when the spinner supplies one, otherwise inflates a new row. In both
         * cases every field is rewritten, so a reused row shows nothing left over from its
         * previous peripheral. Only an ONLINE peripheral gets its type colour as the background;
         * any other status gets the colour passed through getDesaturatedColor with 0.4f.
         */
        private View updateItem(View convertView, int position){
            View v = convertView;
            if (v == null) {
                LayoutInflater li = LayoutInflater.from(mContext);
                v = li.inflate(R.layout.peripheral_spinner_item, null);
            }


            ImageView peripheralImage = (ImageView) v.findViewById(R.id.imageView_peripheral);
            PeripheralType type = mData.get(position).getType();
            int imageId = PeripheralType.getImageIdByType(type);
            peripheralImage.setImageResource(imageId);


            TextView peripheralName = (TextView) v.findViewById(R.id.spinnerPeripheralTextView);
            peripheralName.setText(mData.get(position).getName());

            TextView peripheralType = (TextView) v.findViewById(R.id.spinnerPeripheralTextView_type);
            peripheralType.setText(mData.get(position).getType().getDisplayName(mContext));

            boolean peripheralisOnline = false;

            if(mData.get(position).getStatus() == IPeripheral.Status.ONLINE){
                peripheralisOnline = true;
            }

            int peripheralColor = mContext.getResources().getColor(UIUtils.getColorResId(type));

            if(peripheralisOnline){
                v.setBackgroundColor(peripheralColor);
            }else{
                v.setBackgroundColor(UIUtils.getDesaturatedColor(peripheralColor, 0.4f));
            }
            return v;
        }
    }

}
