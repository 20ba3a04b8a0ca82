/*
 * Lets the user pick which rule groups one or more rules (programs) belong to, and applies that
 * choice to the groups and the gateway when OK is pressed. The rule ids come from the fragment
 * arguments, and the groups come from ProgramsFragment's static lists. The nested adapter keeps
 * the checked group ids in a set that the dialog reads back on OK. onCreate must run before
 * onCreateDialog, because it inflates the content view that the builder uses. While the fragment
 * is started, it listens on the global event bus for group changes so the list and the hint text
 * stay current.
 */
package com.raltatro.athome.center.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleGroup;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProgramGroupSelectorDialog extends DialogFragment {

    public static final String SELECTED_RULE_UID = "selected_rule_uid";

    /**
     * Set by the context constructor, or taken from the hosting activity in onCreate when the
     * empty constructor was used.
     */
    private Context mContext;
    private ListView mGroupListView;

    private ProgramGroupAdapter mAdapter;
    private List<IRule> mSelectedRules;

    private View mContentView;
    private OnOkClickListener onOkClickListener;

    /**
     * Used when the framework re-creates the fragment; mAdapter stays null, so onCreate builds it
     * from getActivity().
     */
    public ProgramGroupSelectorDialog(){
    }

    public ProgramGroupSelectorDialog(Context context){
        mContext = context;
        mAdapter = new ProgramGroupAdapter(context);
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null adapter means the empty constructor was used, so the activity serves as the
        // context.
        if (mAdapter == null) {
            mContext = getActivity();
            mAdapter = new ProgramGroupAdapter(mContext);
        }

        // Clears checks left from an earlier creation of the same adapter, so only
        // initSelectedGroup decides the starting checks.
        mAdapter.clearSelectedItem();
        mSelectedRules = new ArrayList<>();

        mContentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_group_selector, null);
        setCreateGroupButtonListener(mContentView);

        mGroupListView = (ListView) mContentView.findViewById(R.id.group_list);
        mGroupListView.setAdapter(mAdapter);
        updateGroupDescriptionMessage();

        setListViewItemClickListener(mGroupListView);
        // The rules must be loaded before initSelectedGroup, which only pre-checks groups when
        // exactly one rule was passed.
        initSelectedRulesFromBundle();
        initSelectedGroup();
    }

    private void updateGroupDescriptionMessage() {
        TextView selectorDescription = (TextView) mContentView.findViewById(R.id.selector_description);
        // The hint depends on getGatewayRuleGroups, while the rows come from getRuleGroups, so the
        // two can differ in size.
        if(ProgramsFragment.getGatewayRuleGroups().size() == 0)
            selectorDescription.setText("No group, create a group first.");
        else
            selectorDescription.setText("Select in which groups you want to put.");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so group-change events reach only a
        // started dialog.
        GlobalEventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalEventBus.unregister(this);
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mContentView)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Removal runs before adding, so a rule that stays in a checked group is
                        // removed and then added back. Each group is saved on the gateway after
                        // every change.
                        removeProgramsFromPreviousGroups(mSelectedRules);
                        addProgramToSelectedGroup(mSelectedRules);
                        if(onOkClickListener != null)
                            onOkClickListener.onOkClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // The title is computed once here from mSelectedRules, which was filled in onCreate.
        return builder.setTitle(getTitle()).create();
    }

    private void setCreateGroupButtonListener(View parent) {
        View createGroupButton = parent.findViewById(R.id.create_group_button_from_selector);
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create dialog is shown over this one; any new group reaches the list through
                // onRuleGroupChange.
                ProgramGroupCreateRenameDialog dialog = new ProgramGroupCreateRenameDialog(null);
                dialog.show(getFragmentManager(), "ProgramGroupCreatorDialog");
            }
        });
    }

    public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    public static interface OnOkClickListener {
        public void onOkClick();
    }

    /**
     * With no arguments bundle, mSelectedRules stays empty and the title reads "Groups". Otherwise
     * every id in the SELECTED_RULE_UID array is looked up through PeripheralManager and added in
     * order.
     */
    private void initSelectedRulesFromBundle() {
        boolean invalidRule;
        Bundle arg = getArguments();
        invalidRule = (arg == null);

        if(!invalidRule) {
            long[] rulesId = arg.getLongArray(SELECTED_RULE_UID);
            for(long ruleId : rulesId) {
                IRule rule = PeripheralManager.getInstance().getRuleById(ruleId);
                mSelectedRules.add(rule);
            }
        }
    }

    /**
     * For example, three rule ids in the arguments produce "3 programs are selected".
     */
    private String getTitle(){
        String title;
        if(mSelectedRules.size() == 0) {
            title = "Groups";
        } else if(mSelectedRules.size() == 1){
            title = "1 program is selected";
        } else {
            title = mSelectedRules.size() + " programs are selected";
        }
        return title;
    }

    /**
     * Turns each checked id into its group through ProgramsFragment.getRuleGroupById. The order
     * follows the iteration of the id set, not the row order.
     */
    public List<IRuleGroup> getSelectedGroups() {
        List<IRuleGroup> selectedGroups = new ArrayList<>();
        if (mGroupListView == null){
            for (Long groupId : mAdapter.getSelectedGroupsID()) {
                selectedGroups.add(ProgramsFragment.getRuleGroupById(groupId));
            }
        }
        else {
            // The adapter's id set records checks for every row, including rows without a view.
            for (Long groupId : mAdapter.getSelectedGroupsID()) {
                selectedGroups.add(ProgramsFragment.getRuleGroupById(groupId));
            }
        }
        return selectedGroups;
    }

    /**
     * getChildAt counts only the child views currently laid out, so the index is relative to the
     * first visible row, not to the adapter.
     */
    private CheckBox getCheckBoxAtPosition(int position) {
        View v = mGroupListView.getChildAt(position);
        return (CheckBox) v.findViewById(R.id.item_checkbox);
    }


    /**
     * Walks the gateway groups with a running index and checks the row at that index for each
     * group that already contains the single rule, for example indices 0 and 2 if the first and
     * third groups hold it.
     */
    private void initSelectedGroup() {
        if(mSelectedRules.size() == 1) {
            IRule selectedRule = mSelectedRules.get(0);
            int position = 0;
            for(IRuleGroup group : ProgramsFragment.getGatewayRuleGroups()) {
                if (group.contains(selectedRule))
                    mAdapter.setSelectedAtPosition(position);
                position++;
            }
        }
    }

    /**
     * Every gateway group is scanned for every rule, so a group holding two selected rules is
     * saved twice.
     */
    private void removeProgramsFromPreviousGroups(List<IRule> selectedRules){
        for(IRuleGroup ruleGroup : ProgramsFragment.getGatewayRuleGroups())
            for(IRule rule : selectedRules)
                if(ruleGroup.contains(rule)) {
                    ruleGroup.removeRule(rule);
                    ruleGroup.saveOnGateway();
                }
    }

    /**
     * Single-rule version for outside callers; it logs whether the group can be fully saved before
     * each save.
     */
    public void removeProgramFromPreviousGroups(IRule selectedRule){
        for(IRuleGroup ruleGroup : ProgramsFragment.getGatewayRuleGroups())
            if (ruleGroup.contains(selectedRule)) {
                ruleGroup.removeRule(selectedRule);
                Log.d("cansaveongateway", ""+ruleGroup.canSaveFully());
                ruleGroup.saveOnGateway();
            }
    }

    /**
     * Each checked group gets each rule and a save after each addition, so N groups and M rules
     * give N×M saves.
     */
    private void addProgramToSelectedGroup(List<IRule> selectedRules) {
        List<IRuleGroup> selectedGroups = getSelectedGroups();
        for(IRuleGroup group : selectedGroups)
            for(IRule selectedRule : selectedRules) {
                group.addRule(selectedRule);
                Log.d("cansaveongateway", ""+group.canSaveFully());
                group.saveOnGateway();
            }
    }

    /**
     * Single-rule version that reads the same checked-id set, so it needs the adapter's selection
     * to be filled first.
     */
    public void addProgramToSelectedGroup(IRule selectedRule) {
        List<IRuleGroup> selectedGroups = getSelectedGroups();
        for(IRuleGroup group : selectedGroups) {
            group.addRule(selectedRule);
            group.saveOnGateway();
        }
    }

    private void setListViewItemClickListener(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggling the box makes the adapter's checked-change listener update the id
                    // set, so a tap on the row and a tap on the box have the same effect.
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
                    boolean isChecked = checkBox.isChecked();
                    checkBox.setChecked(!isChecked);
                }
        });
    }

    @Subscribe
    public void onRuleGroupChange(IRuleGroup group) {
        mAdapter.notifyDataSetChanged();
        updateGroupDescriptionMessage();
    }


    /**
     * Caches the row's child views in the view tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {

        private View bar;
        private TextView labelNameTextView;
        private CheckBox checkBox;

        private ViewHolder(View view) {
            bar = view.findViewById(R.id.bar);
            labelNameTextView = (TextView) view.findViewById(R.id.item_name_textview);
            checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
        }

    }

    /**
     * Selection is stored by group id rather than by row or view, so checks survive view recycling
     * and scrolling.
     */
    public static class ProgramGroupAdapter extends BaseAdapter {

        private Context mContext;
        private Set<Long> selectedItemsIds;

        public ProgramGroupAdapter(Context context) {
            mContext = context;
            selectedItemsIds = new HashSet<>();
        }

        @Override
        public int getCount() {
            // The row count is one less than the size of getRuleGroups, so the last group in that
            // list never gets a row.
            return ProgramsFragment.getRuleGroups().size() - 1;
        }

        @Override
        public Object getItem(int position) {
            return ProgramsFragment.getRuleGroups().get(position);
        }

        @Override
        public long getItemId(int position) {
            return ProgramsFragment.getRuleGroups().get(position).getId();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_group_selector, null);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final IRuleGroup group = (IRuleGroup) getItem(position);
            holder.bar.setBackgroundColor(group.getColor());
            holder.labelNameTextView.setText(group.getName());

            // itemId is captured once for this binding; the log inside the listener recomputes the
            // id from position, but only itemId changes the set.
            final Long itemId = getItemId(position);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("selectedItemsIds", selectedItemsIds + " "+getItemId(position));
                    if (isChecked)
                        selectedItemsIds.add(itemId);
                    else
                        selectedItemsIds.remove(itemId);
                }
            });

            if (selectedItemsIds.contains(itemId))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);

            return convertView;
        }

        /**
         * Converts a row position to its group id through getItemId, so the check appears when
         * that row is next drawn.
         */
        public void setSelectedAtPosition(int position) {
            selectedItemsIds.add(getItemId(position));
        }

        public void clearSelectedItem() {
            selectedItemsIds.clear();
        }

        /**
         * Returns the adapter's own set, not a copy, so later checks and unchecks show through to
         * the caller.
         */
        public Set<Long> getSelectedGroupsID() {
            return selectedItemsIds;
        }
    }
}
