/*
 * Shows the user's rules ("programs") as a sectioned list, one section per gateway rule group,
 * plus a trailing virtual group that collects the visible rules no gateway group holds. From
 * onStart to onStop the fragment listens for rule updates from PeripheralManager and for group and
 * home events on GlobalEventBus, and each of these refreshes the adapter. Outside action mode,
 * tapping a group header folds or unfolds it and tapping a rule opens the rule editor. A long
 * press starts a contextual action mode in which taps toggle a multi-selection and menu items
 * move, regroup, edit, duplicate or delete the selected rules. The default group is static and
 * shared by all instances, and it is rebuilt whenever rules or groups change.
 */
package com.raltatro.athome.center.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleGroup;
import com.raltatro.athome.center.model.RuleGroupManager;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.ruleeditor.RuleEditorActivity;
import com.raltatro.athome.center.ui.utils.AbstractSectionListViewAdapter;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProgramsFragment extends ListFragment{
    private static final String TAG = "programs";
    private static final boolean DBG = false;
    private static final String ANALYTICS_SCREEN_NAME = "ProgramsFragment";

    private ProgramsAdapter mAdapter;
    /**
     * Holds the open contextual mode, or null when there is none; null means taps fold groups and
     * edit rules, and non-null means taps toggle the selection. It is set in onCreateActionMode
     * and cleared in onDestroyActionMode.
     */
    private ActionMode mActionMode = null;
    private View mLoadingView;
    /**
     * Created once in onCreate and reused for every move action; its arguments and OK listener are
     * replaced each time before it is shown.
     */
    private ProgramGroupSelectorDialog mGroupSelectorDialog;
    /**
     * Serves both as the default group's name and as the suffix of its folding preference key.
     */
    public static final String DEFAULT_GROUP_NAME = "default_name";

    /**
     * Runs only while registered, between onStart and onStop. It ends any open action mode first,
     * because the selection is kept as positions in the adapter and a rule update can shift them.
     */
    private PeripheralManager.RulesUpdateListener mManagerCallback = new PeripheralManager.RulesUpdateListener() {
        @Override
        public void onRulesUpdate() {
            if(mActionMode != null)
                mActionMode.finish();

            updateList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built before the view exists; later refreshes only call
        // notifyDataSetChanged on this same instance.
        mAdapter = new ProgramsAdapter(getActivity());
        setListAdapter(mAdapter);

        setHasOptionsMenu(true);
        mGroupSelectorDialog = new ProgramGroupSelectorDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_programs, container, false);
        mLoadingView = v.findViewById(R.id.programs_loading);
        View explainView = v.findViewById(R.id.programs_explain);
        // Tapping the explanation view launches an ACTION_VIEW intent for a fixed web address,
        // which whatever app handles it will open.
        explainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=xAi0sfgWSs4&index=3&list=PLy-mYvK0OxK1ovhWqgK6fyJ2Oxd_XQ-kq"));
                startActivity(intent);
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ending the mode on pause runs onDestroyActionMode, which clears the selection and
        // dismisses the move dialog if it is showing.
        if(mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // remove the list selector
        getListView().setSelector(android.R.color.transparent);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Outside action mode, a header tap flips the group's fold state, and the adapter
                // refresh then hides or shows that group's rules.
                if(mActionMode == null && item instanceof IRuleGroup) {
                    IRuleGroup ruleGroup = (IRuleGroup) item;
                    ruleGroup.setFolded(!ruleGroup.isFolded());
                    mAdapter.notifyDataSetChanged();
                } else if(mActionMode == null) {
                    // Any other item outside action mode is a rule, and the adapter id is passed
                    // on as the rule id.
                    editRule(id);
                } else if(parent.getItemAtPosition(position) instanceof IRule) {
                    AbstractSectionListViewAdapter.SectionItemIndex selectedRuleIndex = mAdapter.getSectionItemIndex(position);
                    if (mAdapter.getSelectedRulesIndex().contains(selectedRuleIndex))
                        mAdapter.removeSelectedRuleIndex(selectedRuleIndex);
                    else {
                        mAdapter.addSelectedRuleIndex(selectedRuleIndex);
                    }
                    if(mAdapter.getSelectedRulesIndex().size() == 0) {
                        mActionMode.finish();
                    } else {
                        updateActionMode();
                    }

                }
            }
        });

        // Returning true consumes the long press, so no click fires after it. A header long press
        // is consumed and does nothing.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(mAdapter.isSectionHeader(position))
                    return true;
                AbstractSectionListViewAdapter.SectionItemIndex selectedRuleIndex = mAdapter.getSectionItemIndex(position);
                // The long-pressed rule becomes the first entry of the selection and supplies the
                // initial title.
                startActionMode((IRule)mAdapter.getItemObject(selectedRuleIndex));
                ((ProgramsAdapter)getListAdapter()).addSelectedRuleIndex(selectedRuleIndex);
                return true;
            }
        });
    }

    /**
     * Rebuilds the menu from scratch on each selection change, so items removed for a
     * multi-selection come back once the selection drops to one rule. Change-group, edit and
     * duplicate read only the first selected rule, so they are removed whenever more than one rule
     * is selected, and the title then shows the count.
     */
    private void updateActionMode() {

        final Menu menu = mActionMode.getMenu();
        menu.clear();
        mActionMode.getMenuInflater().inflate(R.menu.program_contextual, menu);
        if(mAdapter.getSelectedRulesIndex().size() == 1) {
            AbstractSectionListViewAdapter.SectionItemIndex selectedRuleIndex = mAdapter.getSelectedRulesIndex().get(0);
            IRule selectedRule = (IRule)mAdapter.getItemObject(selectedRuleIndex);
            mActionMode.setTitle(selectedRule.getName());
        } else {
            menu.removeItem(R.id.program_contextual_change_group);
            menu.removeItem(R.id.program_contextual_edit);
            menu.removeItem(R.id.program_contextual_duplicate);
            mActionMode.setTitle(mAdapter.getSelectedRulesIndex().size() + " programes selected");
        }
    }

    private void startActionMode(final IRule rule) {
        getActivity().startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // The change-group item is shown only when AlphaMode enables rule UI elements.
                menu.findItem(R.id.program_contextual_change_group).setVisible(AlphaMode.isRuleUiElementEnabled());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Resetting to null restores fold and edit behaviour for taps, and
                // cleanSelectedRules empties the selection. getDialog() being non-null means the
                // move dialog is still open, so it is dismissed along with the mode.
                mActionMode = null;
                mAdapter.cleanSelectedRules();
                if(mGroupSelectorDialog.getDialog() != null) {
                    mGroupSelectorDialog.dismiss();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                mActionMode = actionMode;
                actionMode.setTitle(rule.getName());
                actionMode.getMenuInflater().inflate(R.menu.program_contextual, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean result = false;
                // Passes the first selected rule's id under "RULE_UID" to a fresh
                // GroupSelectorDialog.
                if(menuItem.getItemId() == R.id.program_contextual_change_group) {
                    Bundle args = new Bundle();
                    args.putLong("RULE_UID", mAdapter.getItem_id(mAdapter.getSelectedRulesIndex().get(0)));

                    final GroupSelectorDialog groupSelectorDialog = new GroupSelectorDialog();
                    groupSelectorDialog.setArguments(args);
                    groupSelectorDialog.setOnGroupsSelectedListener(null
                    );
                    groupSelectorDialog.show(getFragmentManager(), "GroupSelectorDialog");
                } else if(menuItem.getItemId() == R.id.program_contextual_move) {
                    List<AbstractSectionListViewAdapter.SectionItemIndex> selectedRulesIndex = mAdapter.getSelectedRulesIndex();
                    long[] selectedRulesId = new long[selectedRulesIndex.size()];
                    for(int selectedRulesIdIndex = 0; selectedRulesIdIndex < selectedRulesId.length; selectedRulesIdIndex++) {
                        selectedRulesId[selectedRulesIdIndex] = mAdapter.getItem_id(selectedRulesIndex.get(selectedRulesIdIndex));
                    }
                    Bundle args = new Bundle();
                    args.putLongArray("selected_rule_uid", selectedRulesId);
                    mGroupSelectorDialog.setOnOkClickListener(new ProgramGroupSelectorDialog.OnOkClickListener() {
                        @Override
                        public void onOkClick() {
                            updateDefaultRuleGroup();
                            mAdapter.notifyDataSetChanged();
                            mActionMode.finish();
                        }
                    });
                    mGroupSelectorDialog.setArguments(args);
                    mGroupSelectorDialog.show(getFragmentManager(), "LabelSelectorDialog");
                } else if(menuItem.getItemId() == R.id.program_contextual_edit) {
                    // Edit and duplicate act on the single selected rule.
                    editRule(mAdapter.getItem_id(mAdapter.getSelectedRulesIndex().get(0)));
                    mAdapter.cleanSelectedRules();
                } else if(menuItem.getItemId() == R.id.program_contextual_remove) {
                    // The confirmation names the rule when exactly one is selected and otherwise
                    // states the count.
                    String msg;
                    if(mAdapter.getSelectedRulesIndex().size() == 1)
                        msg = getString(R.string.program_delete_question, ((IRule)mAdapter.getItemObject(mAdapter.getSelectedRulesIndex().get(0))).getName());
                    else
                        msg = "Do you want to delete these " + mAdapter.getSelectedRulesIndex().size() + " programes ?";

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.program_delete_title)
                            .setMessage(msg)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only on OK. The adapter removes the selected rules,
                                    // then the selection is cleared and the mode ended; Cancel
                                    // leaves the mode open.
                                    mAdapter.removeSelectedRules();
                                    mAdapter.cleanSelectedRules();
                                    mActionMode.finish();
                                }
                            })
                            .create().show();
                } else if(menuItem.getItemId() == R.id.program_contextual_duplicate) {
                    duplicateRule(mAdapter.getItem_id(mAdapter.getSelectedRulesIndex().get(0)));
                    mAdapter.cleanSelectedRules();
                } else
                    return result;
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.programs_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // Opens the editor without an "input_id" extra, unlike editRule and duplicateRule.
        if (item.getItemId() == R.id.programs_new) {
            Intent intent = new Intent(getActivity(), RuleEditorActivity.class);
            getActivity().startActivity(intent);
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These registrations are undone in onStop, so updates reach the fragment only while it is
        // started.
        PeripheralManager.getInstance().addRulesUpdateListener(mManagerCallback);
        // Refreshes right away, because rules may have changed while the fragment was stopped and
        // no callback was registered.
        updateList();
        HAGoogleAnalytics.enterScreen(getActivity(), ANALYTICS_SCREEN_NAME);
        GlobalEventBus.register(this);

        // If the selected home's groups are already known, refresh now instead of waiting for a
        // bus event.
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            RuleGroupManager rgm = home.getRuleGroupManager();
            refreshIfRuleGroupsKnown(rgm);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PeripheralManager.getInstance().removeRulesUpdateListener(mManagerCallback);
        Log.d("programFragment", "onstop");
        HAGoogleAnalytics.exitScreen(getActivity(), ANALYTICS_SCREEN_NAME);
        GlobalEventBus.unregister(this);
    }

    /**
     * While rules are unknown, only the loading view shows and both the list and its empty view
     * are hidden. Once rules are known, it rebuilds the default group, refreshes, and ends an open
     * action mode if any selected item is no longer among the visible rules.
     */
    private void updateList() {
        Log.d(TAG, ""+PeripheralManager.getInstance().isRulesKnown());
        if (!PeripheralManager.getInstance().isRulesKnown()) {
            mLoadingView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
            getListView().getEmptyView().setVisibility(View.GONE);

        } else {
            mLoadingView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            getListView().getEmptyView().setVisibility(View.VISIBLE);

            updateDefaultRuleGroup();
            mAdapter.notifyDataSetChanged();

            if(mActionMode != null) {
                boolean isDeletedByOtherDevice = false;
                List<AbstractSectionListViewAdapter.SectionItemIndex> selectedRulesIndex = mAdapter.getSelectedRulesIndex();
                for(AbstractSectionListViewAdapter.SectionItemIndex ruleIndex : selectedRulesIndex) {
                    Object rule = mAdapter.getItemObject(ruleIndex);
                    // Fetches the sorted visible rules again on each pass; the loop stops at the
                    // first selected item that is missing.
                    if(!PeripheralManager.getInstance().getUserVisibleRules(IRule.sDefaultComparator).contains(rule)) {
                        isDeletedByOtherDevice = true;
                        break;
                    }
                }
                if(isDeletedByOtherDevice)
                    mActionMode.finish();
            }
        }
    }

    private void editRule(long ruleId) {
        Intent intent = new Intent(getActivity(), RuleEditorActivity.class);
        intent.putExtra("input_id", ruleId);
        getActivity().startActivity(intent);
    }

    /**
     * Identical to editRule except for the extra "duplicate" flag passed to the editor.
     */
    private void duplicateRule(long ruleId) {
        Intent intent = new Intent(getActivity(), RuleEditorActivity.class);
        intent.putExtra("duplicate", true);
        intent.putExtra("input_id", ruleId);
        getActivity().startActivity(intent);
    }

    /**
     * Does nothing until the manager reports its groups known; a later onRuleGroupsChange or
     * connection event then refreshes.
     */
    private void refreshIfRuleGroupsKnown(RuleGroupManager rgm) {
        if (rgm.isRuleGroupsKnown()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * get rule groups list for gateway linked rule groups + a virtual rule group
     * containing rules not in another rule Groups
     * @return get a list of IRuleGroup
     */
    public static List<IRuleGroup> getRuleGroups() {
        // Gateway groups come first and the default group last, so ungrouped rules show at the
        // end. A home must be selected.
        List<IRuleGroup> ruleGroups = new ArrayList<IRuleGroup>();
        ruleGroups.addAll(HomeManager.getInstance().getSelectedHome().getRuleGroupManager().listRuleGroups());
        ruleGroups.add(getDefaultRuleGroup());
        return ruleGroups;
    }

    public static List<IRuleGroup> getGatewayRuleGroups() {
        return HomeManager.getInstance().getSelectedHome().getRuleGroupManager().listRuleGroups();
    }

    /**
     * Created lazily and static, so every fragment instance shares it. updateDefaultRuleGroup
     * needs getDefaultRuleGroup to have run first.
     */
    private static DefaultRuleGroup defaultRuleGroup;
    public static IRuleGroup getDefaultRuleGroup() {
        if(defaultRuleGroup == null) {
            // Built with a null list, which the next call immediately replaces through
            // setRuleList(Collection).
            defaultRuleGroup = new DefaultRuleGroup(null);
            updateDefaultRuleGroup();
        }
        return defaultRuleGroup;
    }

    private static void updateDefaultRuleGroup() {
        // Copies the visible rules and removes every one found in any gateway group, using equals.
        // Example: visible A, B, C with B and C in gateway groups leaves the default group holding
        // only A.
        List<IRule> noGroupRules = new ArrayList<IRule>(PeripheralManager.getInstance().getUserVisibleRules());
        noGroupRules.removeAll(getGatewayGroupRules());
        defaultRuleGroup.setRuleList(noGroupRules);
    }

    /**
     * Searches only gateway groups, so the default group's Integer.MAX_VALUE id is never found
     * here; returns null when no group matches.
     */
    public static IRuleGroup getRuleGroupById(long groupId) {
        for(IRuleGroup group : getGatewayRuleGroups())
            if(group.getId() == groupId)
                return group;
        return null;
    }

    /**
     * Concatenates the groups' lists, so a rule in two groups appears twice; removeAll in
     * updateDefaultRuleGroup is unaffected by duplicates.
     */
    public static List<IRule> getGatewayGroupRules() {
        List<IRule> allGroupRules = new ArrayList<>();
        for(IRuleGroup group : getGatewayRuleGroups())
            allGroupRules.addAll(group.getRuleList());
        return allGroupRules;
    }

    public static RuleGroupManager getRuleGroupManager() {
        return HomeManager.getInstance().getSelectedHome().getRuleGroupManager();
    }

    // -----------------
    // Bus events
    // -----------------
    @Subscribe
    public void onRuleGroupsChange(RuleGroupManager rgm) {
        // Ignores events for any home other than the one currently selected.
        if (rgm.getHome() == HomeManager.getInstance().getSelectedHome()) {
            refreshIfRuleGroupsKnown(rgm);
        }
    }

    @Subscribe
    public void onRuleGroupChange(IRuleGroup ruleGroup) {
        // Any group change, including the default group's own fold change posted through
        // GlobalEventBus, recomputes the ungrouped rules and refreshes.
        updateDefaultRuleGroup();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onSelectedHomeChange(Home.HomeStateEvent homeStateEvent) {
        // Acts only when a home reaches the connected state, and then refreshes only if that
        // home's groups are already known.
        if(homeStateEvent.state() == Home.ConnectionState.STATE_CONNECTED) {
            Home home = homeStateEvent.getHome();
            RuleGroupManager rgm = home.getRuleGroupManager();
            refreshIfRuleGroupsKnown(rgm);
        }
    }

    /**
     * Virtual group holding only a local rule list and a fixed name. Calls tied to a manager, a
     * home, sync state, ordering or gateway saving throw UnsupportedOperationException. Its fold
     * state lives in the selected home's preferences.
     */
    private static final class DefaultRuleGroup implements IRuleGroup {
        List<IRule> mRules;

        public DefaultRuleGroup(List<IRule> rules) {
            this.mRules = rules;
        }

        @Override
        public RuleGroupManager getManager() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Home getHome() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SyncState getSyncState() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            return DEFAULT_GROUP_NAME;
        }

        @Override
        public int getColor() {
            return 0;
        }

        @Override
        public long getId() {
            // Integer.MAX_VALUE widened to long serves as the fixed id.
            return Integer.MAX_VALUE;
        }

        @Override
        public long getOrderNumber() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<IRule> getRuleList() {
            return mRules;
        }

        @Override
        public IRuleGroup setName(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IRuleGroup setColor(int color) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IRuleGroup setOrderNumber(int number) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IRuleGroup setRuleList(Collection<? extends IRule> rules) {
            // Stores a new ArrayList copy of the given rules, so later changes to the caller's
            // collection do not reach the group.
            mRules = new ArrayList<IRule>(rules);
            return this;
        }

        @Override
        public IRuleGroup setRuleList(IRule... rules) {
            mRules.clear();
            for (IRule r : rules) {
                mRules.add(r);
            }
            return this;
        }

        @Override
        public boolean addRule(IRule rule) {
            return mRules.add(rule);
        }

        @Override
        public boolean removeRule(IRule ruleToBeRemoved) {
            return mRules.remove(ruleToBeRemoved);
        }

        @Override
        public IRuleGroup saveOnGateway() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean canSaveFully() {
            throw new UnsupportedOperationException();
        }

        /**
         * Because the name is constant, one key holds the fold state in each home's preferences.
         */
        private String getFoldingPrefKey() {
            return "ruleGroupFolded-" + DEFAULT_GROUP_NAME;
        }
        @Override
        public boolean isFolded() {
            return HomeManager.getInstance().getSelectedHome().getHomePreferences().getBoolean(getFoldingPrefKey(), false);
        }
        @Override
        public IRuleGroup setFolded(boolean folded) {
            SharedPreferences sharedPrefs = HomeManager.getInstance().getSelectedHome().getHomePreferences();
            String foldingPrefKey = getFoldingPrefKey();
            // Writes and posts a change only when the value differs, so setting the same state
            // again triggers no refresh. apply() saves asynchronously.
            if (sharedPrefs.getBoolean(foldingPrefKey, false) != folded) {
                sharedPrefs.edit().putBoolean(foldingPrefKey, folded).apply();
                notifyStateChange();
            }
            return this;
        }
        private void notifyStateChange() {
            GlobalEventBus.notifyChange(this);
        }

        @Override
        public boolean contains(IRule rule) {
            return mRules.contains(rule);
        }
    }
}
