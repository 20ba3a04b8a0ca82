/*
 * Lets the user choose which groups show UI elements for one peripheral or one rule, identified by
 * a fragment argument. onCreate looks up the target through PeripheralManager and fills three
 * arrays that run in parallel with the groups list: display names, the checked state on opening
 * and the checked state being edited. onCreateDialog builds a checklist from these arrays, and row
 * clicks update only the edited state. On OK, performChanges compares the two states and builds
 * added and removed lists. It creates UI elements in newly checked groups and removes matching
 * elements from unchecked ones. It then shows a toast of the changes and calls the optional
 * listener.
 */
package com.raltatro.athome.center.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupSelectorDialog extends DialogFragment {

    private static final String TAG = "GroupSelectorDialog";

    /**
     * Argument keys; exactly one must be supplied, and if both are present the peripheral takes
     * precedence.
     */
    protected static final String KEY_PERIPHERAL_UID = "PERIPHERAL_UID";
    protected static final String KEY_RULE_UID = "RULE_UID";

    IPeripheral mPeripheral;
    IRule mRule;
    Context context;
    /**
     * Index n in groups matches index n in the three arrays below; all four are filled together in
     * addAll().
     */
    ArrayList<IGroup> groups = new ArrayList<IGroup>();
    String[] mGroupNames;
    /**
     * Checked state when the dialog opened; performChanges treats any index where the final state
     * differs as an add or a removal.
     */
    boolean[] mGroupCheckInitialStatus;
    boolean[] mGroupCheckFinalStatus;

    /**
     * Builds up one line per added or removed element and is shown as a single toast at the end of
     * performChanges.
     */
    String mToastMessage = "";


    public interface OnGroupsSelectedListener {
        public void onGroupsSelected();
    }

    private OnGroupsSelectedListener mOnGroupsSelectedListener;

    public void setOnGroupsSelectedListener(final OnGroupsSelectedListener listener) {
        mOnGroupsSelectedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // retrieve the peripheral uid or rule id
        String peripheralUid = getArguments().getString(KEY_PERIPHERAL_UID);
        // -1 serves as the "no rule" sentinel, so a rule id of -1 cannot be used.
        long ruleUid = getArguments().getLong(KEY_RULE_UID, -1);
        if(peripheralUid == null && ruleUid == -1) {
            // we need one of the two
            throw new IllegalArgumentException("Need to set either KEY_PERIPHERAL_UID or KEY_RULE_UID!");
        }
        else if(peripheralUid != null) {
            mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(peripheralUid);
        }
        else if(ruleUid != -1) {
            mRule = PeripheralManager.getInstance().getRuleById(ruleUid);
        }

        // retrieve the current groups and populate UI
        addAll();
    }

    /**
     * Appends to groups and sizes the arrays from the result, so it relies on groups being empty
     * when onCreate runs.
     */
    private void addAll() {
        groups.addAll(PeripheralManager.getInstance().getGroups());
        mGroupNames = new String[groups.size()];
        mGroupCheckInitialStatus = new boolean[groups.size()];
        mGroupCheckFinalStatus = new boolean[groups.size()];
        for (int i=0; i< mGroupNames.length; i++) {
            mGroupNames[i] = groups.get(i).getDisplayName(context);
            // groupInvolved throws if neither target was resolved, so with any groups present
            // onCreate fails rather than showing an unattached list.
            mGroupCheckInitialStatus[i] = groupInvolved(groups.get(i));
            // Final state starts equal to the initial state, so untouched rows never count as
            // changes.
            mGroupCheckFinalStatus[i] = mGroupCheckInitialStatus[i];
        }
    }

    private boolean groupInvolved(IGroup group) {
        if (mPeripheral != null) {
            return group.involvesPeripheral(mPeripheral);
        }
        else if (mRule != null) {
            return group.involvesRule(mRule);
        }
        throw new IllegalArgumentException("Need to have either mPeripheral or mRule");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_peripheral_header_groups, null);

        if (mPeripheral != null) {
            UIUtils.buildDialogAccessoryHeader(context, view, mPeripheral);
        }
        else if (mRule != null) {
            UIUtils.buildDialogRuleHeader(context, view, mRule);
        }
        else {
            throw new IllegalArgumentException("Need to have either mPeripheral or mRule");
        }


        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, R.layout.custom_simple_list_item_multiple_choice, mGroupNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row's checked state as the CheckedTextView reports it when the click
                // is delivered and stores it by position.
                mGroupCheckFinalStatus[position] = ((CheckedTextView) view).isChecked();
                Log.d(TAG, "OnItemClickListener onItemClick " + mGroupNames[position] + " is " + mGroupCheckFinalStatus[position]);
            }
        });

        // Restores checks from the edited state, not the initial one, so a dialog rebuilt after
        // edits shows them.
        for(int pos = 0; pos <  mGroupCheckFinalStatus.length; pos++) {
            listView.setItemChecked(pos, mGroupCheckFinalStatus[pos]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Changes are applied before the listener is called, so the listener sees the
                    // updated groups.
                    performChanges();
                    if (mOnGroupsSelectedListener != null) {
                        mOnGroupsSelectedListener.onGroupsSelected();
                    }
                }
            });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Drops the listener on cancel, so no later callback reaches it after the user backs out.
        mOnGroupsSelectedListener = null;
    }

    private void performChanges() {
        // check if something has changed
        ArrayList<IGroup> toCreate = new ArrayList<IGroup>();
        ArrayList<IGroup> toDelete = new ArrayList<IGroup>();

        // Example: initial [true, false, false] and final [false, true, false] put group 1 in
        // toCreate and group 0 in toDelete; group 2 is skipped.
        for (int n = 0; n < mGroupCheckFinalStatus.length; n++) {
            if (mGroupCheckFinalStatus[n] != mGroupCheckInitialStatus[n]) {
                // item changed, it could be added or deleted
                if (mGroupCheckFinalStatus[n]) {
                    // new
                    toCreate.add(groups.get(n));
                }
                else {
                    // deleted
                    toDelete.add(groups.get(n));
                }
            }
        }

        // Holds a single parameter: the peripheral uid or the rule id as a string, passed to the
        // factory for each new element.
        List<String> params = Lists.newArrayList();
        List<UiElementType> types;

        // param 1 is the id of UI element
        if (mPeripheral != null) {
            types = UiElementType.getUiElementTypeForPeripheral(mPeripheral);
            params.add(mPeripheral.getUid());
        }
        else if (mRule != null) {
            // A rule maps to one element type, wrapped in a list so both cases share the loops
            // below.
            types = Arrays.asList(UiElementType.getUiElementTypeForRule(mRule));
            params.add(String.valueOf(mRule.getId()));
        }
        else {
            throw new IllegalArgumentException("Need to have either mPeripheral or mRule");
        }

        if (toCreate.size() > 0) {
            // One element is created per type per newly checked group. A null from the factory is
            // skipped and adds no toast line.
            for (UiElementType type : types) {
                for (IGroup g : toCreate) {
                    UiElement uiElement = UiElementFactory.create(type.type(), params, UiElement.randomId());
                    if (uiElement != null) {
                        Log.d(TAG, "Create " + type.type() + " in " + g);
                        g.addUiElement(uiElement);
                        toastMessageAdd(g);
                    }
                }
            }
        }

        for (IGroup g : toDelete) {
            Log.d(TAG, "Delete from " + g);

            ArrayList<UiElement> toRemove = new ArrayList<UiElement>();
            //remove items in group
            for (UiElement ui : g.getDisplayList()) {
                // An element is removed only when it involves the target and its type is one of
                // the target's expected types.
                if (ui.involvesPeripheral(mPeripheral) || ui.involvesRule(mRule)) {
                    for (UiElementType type : types) {
                        if (ui.getType().equals(type)) {
                            toRemove.add(ui);
                        }
                        else if(types.size() == 1) {
                            // with a single expected type, an element of another type is not handled
                            Log.e(TAG, "Removing item from group doesn't handle this type yet: " + ui.getType().type());
                        }
                    }
                }
            }
            // removal from main list of UI elements needs to be done after iterating the list
            // because of iterator exception
            for(UiElement ui : toRemove) {
                // Each removed element adds its own toast line, so a group losing two elements is
                // listed twice.
                g.removeUiElement(ui);
                toastMessageRemove(g);
            }
        }

        toastMessageShow();
    }

    private void toastMessageRemove(IGroup g) {
        // A newline is added only between entries, so the toast has no leading blank line.
        if (mToastMessage.length() > 0) {
            mToastMessage += "\n";
        }
        mToastMessage += String.format(getString(R.string.send_groups_removed), g.getDisplayName(getActivity()));
    }

    private void toastMessageAdd(IGroup g) {
        if (mToastMessage.length() > 0) {
            mToastMessage += "\n";
        }
        mToastMessage += String.format(getString(R.string.send_groups_added), g.getDisplayName(getActivity()));
    }

    private void toastMessageShow() {
        // No toast is shown when nothing was added or removed.
        if (mToastMessage.length() > 0) {
            Toast.makeText(getActivity(), mToastMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
