/*
 * Configures an action that switches a chosen rule on or off. The dialog offers a spinner of
 * user-visible rules that are not manual-triggerable, an on/off switch and a switch-back checkbox,
 * which is hidden when the "has_manual_trigger" argument is true. Initial values come from the
 * fragment arguments and are overridden by saved instance state after recreation. OK builds an
 * Intent with "provider_id", the state, the selected rule id and the switch-back flag, then hands
 * it to the host activity, which must implement IConfigurationDialogReceiver.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.utils.CustomSwitch;
import com.google.common.collect.Lists;

import java.util.List;

public class RuleEnableConfigDialog extends DialogFragment {
    /**
     * Argument and result keys; the selected rule id, state and switch-back keys are used both to
     * read the initial values and to write the returned Intent.
     */
    public final static String TAG_OWN_RULE_ID = "own_id";
    public final static String TAG_SELECTED_RULE_ID = "selected";
    public final static String TAG_STATE = "state";
    public final static String TAG_SWITCH_BACK = "switch_back";

    Spinner mSpinner;
    CustomSwitch mStateSwitch;
    RuleSpinnerAdpater mAdapter;
    CheckBox mSwitchBackCheckbox;
    /**
     * Id from the TAG_OWN_RULE_ID argument, -1 when absent; it is also written to saved state.
     */
    long mRuleId = -1;

    protected String getStringOff(){ return getString(R.string.new_rulevalue_default_name_off);}
    protected String getStringOn(){ return getString(R.string.new_rulevalue_default_name_on);}
    protected String getStringSwitchBackActivated(){ return getString(R.string.new_rulevalue_default_switch_back_activated);}
    protected String getStringSwitchBackDeactivated(){ return getString(R.string.new_rulevalue_default_switch_back_deactivated);}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String providerId = args.getString("provider_id");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rule_enable_config_dialog, null);

        mStateSwitch = (CustomSwitch)view.findViewById(R.id.ruleStateSwitch);
        mStateSwitch.setTextOff(getStringOff());
        mStateSwitch.setTextOn(getStringOn());
        // A missing state argument means the switch starts on.
        boolean initState = args.getBoolean(TAG_STATE, true);
        long initSelectedId = args.getLong(TAG_SELECTED_RULE_ID);
        if(savedInstanceState!=null){
            initState = savedInstanceState.getBoolean("stateSwitch", initState);
            // Bundle.getLong returns 0 when "spinnerSelection" was not saved, which happens when
            // no rule was selected; the lookup below then falls back to the first entry unless a
            // rule has id 0.
            initSelectedId = savedInstanceState.getLong("spinnerSelection");
            mRuleId = savedInstanceState.getLong("mRuleId");
        }
        mStateSwitch.setChecked(initState);



        // This runs after the saved-state block, so the argument value is the one mRuleId keeps.
        mRuleId = args.getLong(TAG_OWN_RULE_ID, -1);

        mSpinner = (Spinner)view.findViewById(R.id.ruleSpinner);
        // Only rules that are not manual-triggerable are offered, matching the check the picker
        // uses before showing this action.
        List <IRule> ruleList = PeripheralManager.getInstance().getUserVisibleRules(IRule.sDefaultComparator);
        List <IRule> ruleListExculdeManualOnes = Lists.newArrayList();
        for(IRule rule : ruleList){
            if(!rule.isManualTriggerable()){
                ruleListExculdeManualOnes.add(rule);
            }
        }
        mAdapter = new RuleSpinnerAdpater(getActivity(), ruleListExculdeManualOnes);
        mSpinner.setAdapter(mAdapter);
        // Example: rule ids [4, 9, 12] with a preselected id of 9 select index 1; an id that is
        // not in the list selects index 0.
        int initSelection = 0;
        for(int i=0; i < ruleListExculdeManualOnes.size(); i++){
            if(ruleListExculdeManualOnes.get(i).getId() == initSelectedId){
                initSelection = i;
                break;
            }
        }
        mSpinner.setSelection(initSelection);


        mSwitchBackCheckbox = (CheckBox)view.findViewById(R.id.ruleSwitchBackCheckbox);
        if(!args.getBoolean("has_manual_trigger", false)) {
            mSwitchBackCheckbox.setVisibility(View.VISIBLE);
            boolean initSwitchBack = args.getBoolean(TAG_SWITCH_BACK, false);
            if (savedInstanceState != null) {
                initSwitchBack = savedInstanceState.getBoolean("switchBackCheckbox", initState);
            }
            mSwitchBackCheckbox.setChecked(initSwitchBack);
            // Each change of the switch relabels the checkbox after a 400 ms delay: switching on
            // shows the "deactivated" switch-back text and switching off shows the "activated"
            // one.
            mStateSwitch.setOnCheckChangedListener(new CustomSwitch.OnCheckChangedListener() {
                @Override
                public void checkChanged(boolean newState) {
                    final String msg;
                    if (newState)
                        msg = getStringSwitchBackDeactivated();
                    else
                        msg = getStringSwitchBackActivated();
                    if (msg != null) {
                        mSwitchBackCheckbox.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSwitchBackCheckbox.setText(msg);
                            }
                        }, 400);

                    }
                }
            });
        }
        else{ mSwitchBackCheckbox.setVisibility(View.GONE);}

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(view);
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("provider_id", providerId);
                data.putExtra(TAG_STATE, mStateSwitch.isChecked());
                IRule selectedRule = (IRule) mSpinner.getSelectedItem();
                // With no rules to choose from, OK closes the dialog without reporting anything,
                // so the picker activity stays open.
                if (selectedRule == null) {
                    dismiss();
                    return;
                }
                data.putExtra(TAG_SELECTED_RULE_ID, selectedRule.getId());
                data.putExtra(TAG_SWITCH_BACK, mSwitchBackCheckbox.isChecked());
                ((IConfigurationDialogReceiver)getActivity()).onRuleElementConfigureDone(data);
                dismiss();
            }
        });
        return adb.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreateDialog reads; the spinner selection is saved as the
        // rule id, not the position, so it still resolves if the list order changes.
        IRule selectedRule = (IRule) mSpinner.getSelectedItem();
        if (selectedRule != null) {
            outState.putLong("spinnerSelection", selectedRule.getId());
        }
        outState.putBoolean("stateSwitch", mStateSwitch.isChecked());
        outState.putBoolean("switchBackCheckbox", mSwitchBackCheckbox.isChecked());
        outState.putLong("mRuleId", mRuleId);
    }

    /**
     * Adapter to fill rule Spinner
     */
    private class RuleSpinnerAdpater extends BaseAdapter implements SpinnerAdapter {

        private List<IRule> mData;
        private Context mContext;
        /**
         * Fallback row height in pixels, used when the theme does not resolve actionBarSize.
         */
        private int mItemHeight = 100;

        public RuleSpinnerAdpater(Context context, List<IRule> data){
            mContext = context;
            mData = data;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
                mItemHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }

        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public IRule getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, not the rule id; callers use getSelectedItem to get the rule.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return updateItem(convertView, position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return updateItem(convertView, position);
        }

        private View updateItem(View view, int position){
            // A recycled view is reused as it is; only new views are inflated and given the row
            // height. The cast below relies on this layout's root being a TextView.
            if(view == null){
                view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, null);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight));
            }

            // set interface values
            ((TextView)view).setText(mData.get(position).getName());

            return view;
        }

    }
}
