/*
 * Shows a list dialog of the rules from PeripheralManager.getUserVisibleRules, sorted by
 * IRule.sDefaultComparator, and reports the id of the tapped rule to OnRulePickedListener. The
 * Cancel button and any other cancel (Back, touch outside) both go through notifyCanceled to
 * OnCanceledListener. Both listeners are plain fields set by the caller, held only in this
 * fragment instance and not in its arguments.
 */
package com.raltatro.athome.center.ui.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.PeripheralManager;

import java.util.List;

/**
 * Lists the user's rules by name and reports the id of the one picked. The "title_res" argument,
 * if given, is the title's string resource. Cancelling reports onCanceled.
 */
public class RulePickerDialog extends DialogFragment {

    public interface OnRulePickedListener {
        void onRulePicked(long id);
    }

    public interface OnCanceledListener {
        void onCanceled();
    }

    private OnRulePickedListener mOnRulePickedListener;
    private OnCanceledListener mOnCanceledListener;

    public void setOnRulePickedListener(OnRulePickedListener listener) {
        mOnRulePickedListener = listener;
    }

    public void setOnCanceledListener(OnCanceledListener listener) {
        mOnCanceledListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The click listener captures this same list, so the index `which` of a tapped name picks
        // the rule at that index in the same sorted order.
        final List<IRule> rules = PeripheralManager.getInstance().getUserVisibleRules(IRule.sDefaultComparator);
        final CharSequence[] names = new CharSequence[rules.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = rules.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // containsKey is checked first because getInt returns 0 for a missing key; without the
        // argument the dialog has no title.
        if (args != null && args.containsKey("title_res")) {
            builder.setTitle(args.getInt("title_res"));
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, a tap only closes the dialog and no id is reported.
                if (mOnRulePickedListener != null) {
                    mOnRulePickedListener.onRulePicked(rules.get(which).getId());
                }
            }
        });
        // A button click dismisses the dialog without going through onCancel, so the Cancel button
        // reports directly; Back and outside touches reach notifyCanceled through onCancel
        // instead, so each path reports once.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyCanceled();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCanceled();
    }

    private void notifyCanceled() {
        if (mOnCanceledListener != null) {
            mOnCanceledListener.onCanceled();
        }
    }
}
