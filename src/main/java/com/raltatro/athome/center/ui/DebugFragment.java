/*
 * A debug screen in which each button runs one test action against the selected home and its
 * peripherals. onClick sends every button press to one private method, and most of them call the
 * HomeManager and PeripheralManager singletons directly. Those actions include sending peripheral
 * queries, creating groups, multi-switch elements and rule groups, requesting a pairing token,
 * moving UI elements between groups, adding or removing users, and starting the wizard or
 * preferences screens. The fragment listens on the global event bus only between onStart and
 * onStop, and there it just logs rule-group changes.
 */
package com.raltatro.athome.center.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.home.admin.User;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRuleGroup;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.RuleGroupManager;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.preferences.PreferencesDebugActivity;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.ui.draganddrop.UiElementChangeOrderHelper;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.wizard.WizardActivity;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class DebugFragment extends Fragment implements OnClickListener {
    private static final String TAG = "DebugFragment";
    /**
     * Shows the selected home's name and connection state, set once when the view is created.
     */
    private TextView mConnected;
    private EditText mGroupEdTxt;
    /**
     * Receives the token from a pairing-request reply, written from the query callback.
     */
    private EditText mPairingRequestEdTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Every button below goes to this fragment's onClick, which picks the action by view id.
        View v = inflater.inflate(R.layout.debug_fragment, container, false);

        // setup all click listeners
        v.findViewById(R.id.preferences).setOnClickListener(this);
        v.findViewById(R.id.connect).setOnClickListener(this);
        v.findViewById(R.id.requestAll).setOnClickListener(this);
        v.findViewById(R.id.requestNew).setOnClickListener(this);
        v.findViewById(R.id.createGroup).setOnClickListener(this);
        v.findViewById(R.id.createRule).setOnClickListener(this);
        v.findViewById(R.id.createMultiSwitch).setOnClickListener(this);
        v.findViewById(R.id.createPairingRequest).setOnClickListener(this);
        v.findViewById(R.id.wizardActivity).setOnClickListener(this);
        v.findViewById(R.id.moveLastUiInGroupsUp).setOnClickListener(this);
        v.findViewById(R.id.moveLastUiInGroupsDown).setOnClickListener(this);
        v.findViewById(R.id.pairRFActivity).setOnClickListener(this);
        v.findViewById(R.id.addUser).setOnClickListener(this);
        v.findViewById(R.id.removeAllUsers).setOnClickListener(this);
        v.findViewById(R.id.createRuleGroup).setOnClickListener(this);
        v.findViewById(R.id.removeRuleGroup).setOnClickListener(this);
        v.findViewById(R.id.listRuleGroup).setOnClickListener(this);

        // others
        mConnected = (TextView) v.findViewById(R.id.connected);
        mGroupEdTxt = (EditText) v.findViewById(R.id.groupEdTxt);
        // initialize values
        updateConnectedTxt();
        mPairingRequestEdTxt = (EditText) v.findViewById(R.id.pairingRequest);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mConnected = null;
        mGroupEdTxt = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing in onStart and unsubscribing in onStop means the @Subscribe handlers below
        // only fire while the fragment is started.
        GlobalEventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalEventBus.unregister(this);
    }

    @Subscribe
    public void onManager(RuleGroupManager manager) {
        // Posted on the global event bus when a rule-group manager's list changes, and only logged
        // here.
        Log.d(TAG, "manager changed list: "+manager.listRuleGroups());
    }

    @Subscribe
    public void onGroup(IRuleGroup group) {
        Log.d(TAG, "group property changed: "+group);
    }

    private void createRuleGroup() {
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            RuleGroupManager mgr = home.getRuleGroupManager();
            // Builds a new rule group that holds every rule the PeripheralManager knows, gives it
            // a random name such as "Group0.42…", and saves it on the gateway. With no selected
            // home nothing happens.
            mgr.newUnsavedRuleGroup().setRuleList(PeripheralManager.getInstance().getRules()).setName("Group"+Math.random()).saveOnGateway();
        }
    }
    private void removeRuleGroup() {
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            RuleGroupManager mgr = home.getRuleGroupManager();
            Iterator<IRuleGroup> it = mgr.listRuleGroups().iterator();
            // Deletes only the first rule group in the manager's list order; an empty list leaves
            // things unchanged.
            if (it.hasNext()) {
               IRuleGroup group = it.next();
               mgr.deleteGroup(group);
            }
        }
    }
    private void listRuleGroup() {
        // With no selected home this empty list stays in place, so the toast shows only the
        // "GroupList:" header.
        List<IRuleGroup> list = Collections.emptyList();
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            RuleGroupManager mgr = home.getRuleGroupManager();
            list = mgr.listRuleGroups();
        }

        StringBuilder sb = new StringBuilder("GroupList:\n");
        for (IRuleGroup group: list) {
            sb.append(group.toString()).append('\n');
        }
        String txt = sb.toString();
        Log.d(TAG, "CurrentRuleGroupState: "+txt);
        Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
    }

    private void updateConnectedTxt() {
        mConnected.setText(getConnectInfo());
    }

    /**
     * Builds the status text, for example "Home:Flat, connected:Yes". It reads "No" for any
     * connection state other than STATE_CONNECTED.
     */
    private String getConnectInfo() {
        String txt;
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            boolean connected = home.state() == Home.ConnectionState.STATE_CONNECTED;
            String isConnected = connected ? "Yes" : "No";
            txt = String.format("Home:%s, connected:%s", home.getHomeName(), isConnected);
        } else {
            txt = "No Home Selected, can't connect";
        }
        return txt;
    }

    private boolean isConnected() {
        return HomeManager.getInstance().isConnected();
    }

    /**
     * Manual connecting is not supported; the button only shows a toast.
     */
    private void connect() {
        Toast.makeText(getActivity(), "Autoconnecting, can't connect manually", Toast.LENGTH_SHORT).show();
    }

    private void requestNew() {
        PeripheralManager.getInstance().send(Queries.queryAllNewPeripherals());
    }

    private void requestAll() {
        PeripheralManager.getInstance().send(Queries.queryAllPeripherals());
    }

    private void createGroup() {
        String groupName = mGroupEdTxt.getText().toString();
        // An empty field is ignored. Otherwise getOrCreateGroup either reuses the group with that
        // name or creates a new one.
        if (!TextUtils.isEmpty(groupName)) {
            PeripheralManager.getInstance().getOrCreateGroup(groupName);
        }
    }

    private void createRule() {
        Toast.makeText(getActivity(), "Not implemented", Toast.LENGTH_SHORT).show();
    }

    private void createMultiSwitch() {
        PeripheralManager pm = PeripheralManager.getInstance();
        // at most 4 paired switches
        List<String> uids = Lists.newArrayListWithCapacity(4);
        Iterator<IPeripheral> iterator = pm.getPeripherals().iterator();
        while (iterator.hasNext()) {
            IPeripheral periph = iterator.next();
            if (periph.hasFeature(FeatureType.SWITCH) && periph.isPaired()){
                uids.add(periph.getUid());
                if (uids.size() >= 4) {
                    break;
                }
            }
        }
        if (uids.isEmpty()) {
            Toast.makeText(getActivity(), "There is no paired SwitchPeripheral", Toast.LENGTH_SHORT).show();
        } else {
            List<IGroup> groups = pm.getGroups();
            // getGroups is read again after the group is created, so the loop below sees the new
            // group.
            if (groups.isEmpty()) {
                // create group living room
                pm.getOrCreateGroup("Living Room");
                groups = pm.getGroups();
            } // else just add to first room
            // The break at the end means only the first group gets the new multi-switch element,
            // and its state is saved on the gateway right after it is added.
            for (IGroup group: groups) {
                group.addUiElement(UiElementFactory.create(UiElementType.MULTI_SWITCH.type(), uids, UiElement.randomId()));
                group.saveStateOnGateway();
                Log.d(TAG, "Multiswitch created in room "+group.getDisplayName(getActivity()));
                break;
            }
        }
    }

    private void createPairingRequest() {
        AppProtocol.PbPairingRequest msg = AppProtocol.PbPairingRequest.newBuilder().setVersion("3").build();
        final PeripheralManager pm = PeripheralManager.getInstance();

        // The reply arrives asynchronously through the callback. The token goes into the pairing
        // field only when the reply actually has a pairing request, and the callback returns true
        // in either case.
        pm.sendTrackedQuery(Queries.newGetQuery(msg), new QueryCallback() {
            @Override
            public boolean onQueryResult(AppProtocol.PbQuery request, AppProtocol.PbQuery reply, AppProtocol.PbMessage entireReply) {
                if (reply.hasPairingRequest()) {
                    AppProtocol.PbPairingRequest req = reply.getPairingRequest();
                    mPairingRequestEdTxt.setText(req.getToken());
                }
                return true; // once is enough
            }
        });
    }

    private void startWizardActivity() {
        Intent i = new Intent(getActivity(), WizardActivity.class);
        startActivity(i);
    }

    /**
     * Simulates a drag of the last non-siren element from the first group to the end of the second
     * group. It does nothing unless there are at least two groups and the first group has a
     * non-siren element. Example: a first group [A, siren, B] gives the list [A, B], so B is
     * inserted after the second group's non-siren elements and then deleted at index 1 of the
     * first list.
     */
    private void dragLastUiInFirstGroupToSecondGroup() {
        if (PeripheralManager.getInstance().getGroupCount() >= 2) {
            List<IGroup> groups = PeripheralManager.getInstance().getGroups();
            IGroup selectedGroup = groups.get(0);
            IGroup targetGroup = groups.get(1);

            // removes sirens from the list
            List<ManagedViewFactory> list = Lists.newArrayList();
            for (UiElement elem : selectedGroup.getDisplayList()) {
                if (elem.getType() != UiElementType.SIREN) {
                    list.add(elem);
                }
            }
            if (list.size() < 1) {
                return;
            }

            // simulate add in new group from last position
            List<ManagedViewFactory> targetList = Lists.newArrayList();
            for (UiElement elem : targetGroup.getDisplayList()) {
                if (elem.getType() != UiElementType.SIREN) {
                    targetList.add(elem);
                }
            }
            // The element to move is read before the delete, and the insert runs first, so the
            // element is still available when it is added to the target.
            ManagedViewFactory fact = list.get(list.size()-1);
            UiElementChangeOrderHelper.insertUiAtPosition(targetGroup, targetList, targetList.size(), fact);

            // simulate delete in selected group from last position
            UiElementChangeOrderHelper.deleteUiAtPosition(selectedGroup, list, list.size()-1);
        }
    }

    /**
     * The reverse of the method above: moves the last non-siren element of the second group to the
     * end of the first group's non-siren elements.
     */
    private void dragLastUiInSecondGroupToFirstGroup() {
        if (PeripheralManager.getInstance().getGroupCount() >= 2) {
            List<IGroup> groups = PeripheralManager.getInstance().getGroups();
            IGroup selectedGroup = groups.get(0);
            IGroup targetGroup = groups.get(1);

            List<ManagedViewFactory> list = Lists.newArrayList();
            for (UiElement elem : targetGroup.getDisplayList()) {
                if (elem.getType() != UiElementType.SIREN) {
                    list.add(elem);
                }
            }
            if (list.size() < 1) {
                return;
            }

            // simulate add in first group from last position
            List<ManagedViewFactory> targetList = Lists.newArrayList();
            for (UiElement elem : selectedGroup.getDisplayList()) {
                if (elem.getType() != UiElementType.SIREN) {
                    targetList.add(elem);
                }
            }
            ManagedViewFactory fact = list.get(list.size()-1);
            UiElementChangeOrderHelper.insertUiAtPosition(selectedGroup, targetList, targetList.size(), fact);

            // simulate delete in second group from last position
            UiElementChangeOrderHelper.deleteUiAtPosition(targetGroup, list, list.size()-1);
        }
    }

    private void startRF433PairingActivity() {
        Intent i = new Intent(getActivity(), WizardActivity.class);
        // The "wizard" extra selects the RF433 flow inside WizardActivity. Without it, the plain
        // wizard starts as in startWizardActivity.
        i.putExtra("wizard", WizardActivity.RF433_WIZARD);
        startActivity(i);
    }

    private void addUser() {
        // Runs only while HomeManager reports a connection. It then adds a user with a random UUID
        // to the selected home's user manager.
        if (HomeManager.getInstance().isConnected()) {
            User u = new User(UUID.randomUUID(), "Horst", null, null, HomeManager.getInstance().getSelectedHome());
            HomeManager.getInstance().getSelectedHome().getUserManager().addUser(u);
        }
    }
    private void removeAllUsers() {
        if (HomeManager.getInstance().isConnected()) {
            // Removes each user that getUsers returns, one at a time through the user manager.
            for (User u : HomeManager.getInstance().getSelectedHome().getUserManager().getUsers()) {
                HomeManager.getInstance().getSelectedHome().getUserManager().removeUser(u);
            }
        }
    }
   @Override
    public void onClick(View v) {
        // Picks the action by clicked view id. An id with no case here does nothing, and the
        // preferences button is the only one handled inline.
        switch (v.getId()) {
        case R.id.preferences:
            Intent intent = new Intent(getActivity(), PreferencesDebugActivity.class);
            startActivity(intent);
            break;
        case R.id.connect:
            connect();
            break;
        case R.id.requestAll:
            requestAll();
            break;
        case R.id.requestNew:
            requestNew();
            break;
        case R.id.createGroup:
            createGroup();
            break;
        case R.id.createRule:
            createRule();
            break;
        case R.id.createMultiSwitch:
            createMultiSwitch();
            break;
        case R.id.createPairingRequest:
            createPairingRequest();
            break;

        case R.id.wizardActivity:
            startWizardActivity();
            break;

        case R.id.pairRFActivity:
            startRF433PairingActivity();
            break;
        case R.id.moveLastUiInGroupsUp:
            dragLastUiInFirstGroupToSecondGroup();
            break;
        case R.id.moveLastUiInGroupsDown:
            dragLastUiInSecondGroupToFirstGroup();
            break;
        case R.id.addUser:
            addUser();
            break;
        case R.id.removeAllUsers:
            removeAllUsers();
            break;
        case R.id.createRuleGroup:
            createRuleGroup();
            break;
        case R.id.removeRuleGroup:
            removeRuleGroup();
            break;
        case R.id.listRuleGroup:
            listRuleGroup();
            break;
        }
    }
}
