/*
 * Shows the users of the currently selected home in a grid and keeps that grid current.
 * fillFragment binds to the selected home: it listens to its remote device manager, builds a
 * PeopleAdapter over its users and registers a query handler for the USER field, and
 * releaseListeners undoes the first two. NOTIFY queries, remote device list updates and picture
 * changes all become UPDATE_MSG messages on mHandler, which reloads the user list into the
 * adapter. A new home selection rebinds through fillFragment, and the options menu adds a user
 * with a generated UUID to the selected home.
 */
package com.raltatro.athome.center.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.home.admin.RemoteDeviceManager;
import com.raltatro.athome.center.home.admin.User;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.FeatureActivation;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class PeopleFragment extends Fragment implements RemoteDeviceManager.RemoteDeviceListListener, HomeManager.HomeSelectedListener, PeopleAdapter.OnPictureChangeListener {

    private static final String TAG = "PeopleFragment";
    private static final boolean DBG = false;

    private static final String ANALYTICS_SCREEN_NAME = "PeopleFragment";

    private GridView mGridView;
    private PeopleAdapter mAdapter;
    /** The remote device manager that fillFragment registered with. */
    private RemoteDeviceManager mRemoteDeviceManager;
    private static final int UPDATE_MSG = 1;
    private ActionMode mActionMode = null;
    
    /**
     * Part of the empty view; onResume shows it when the selected home lacks the people manager
     * feature.
     */
    private View mGatewayTooOldMessage;

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment; routing every refresh through it moves updates from listener callbacks onto that
     * thread. Messages other than UPDATE_MSG get the default handling.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == UPDATE_MSG) {
                // The adapter is null before fillFragment and after releaseListeners, so a message
                // arriving then is dropped.
                if (mAdapter != null) {
                    mAdapter.setList(getCurrentUserList());
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };
    
    private QueryHandler mQueryHandler = new QueryHandler() {
        @Override
        public boolean handleQuery(final HomeConnection conn, final int connectionId, final AppProtocol.PbFileQuery msg) {
            return false;
        }

        @Override
        public boolean handleQuery(final HomeConnection conn, final int connectionId, final AppProtocol.PbQuery msg) {
            // Only NOTIFY queries trigger a refresh, and both overloads return false whatever the
            // query type.
            if (msg.getType() == AppProtocol.PbQuery.PbQueryType.NOTIFY) {
                mHandler.obtainMessage(UPDATE_MSG).sendToTarget();
            }
            return false;
        }
    };
    
    /**
     * Returns the users of the home selected at call time, or an empty list when none is selected,
     * so the grid falls back to its empty view.
     */
    private static Collection<User> getCurrentUserList() {
        Collection<User> usersList;
        Home selectedHome = HomeManager.getInstance().getSelectedHome();
        if (selectedHome != null)
            usersList = selectedHome.getUserManager().getUsers();
        else
            usersList = Collections.emptyList();
        return usersList;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Requires a selected home, since getSelectedHome() is dereferenced without a check; both
     * callers test for null first.
     */
    public void fillFragment() {
        // A new selected home replaces the listeners and adapter of the previous one.
        releaseListeners();
        mRemoteDeviceManager = HomeManager.getInstance().getSelectedHome().getRemoteDeviceManager();
        mRemoteDeviceManager.addRemoteDeviceListListener(this);
        // The adapter gets its list before it is attached to the grid, so the grid never sees it
        // without data.
        mAdapter = new PeopleAdapter(getActivity(), false, this);
        mAdapter.setList(getCurrentUserList());
        // Routes queries touching the USER field to mQueryHandler; onDestroyView removes this
        // registration.
        HomeManager.getInstance().getQueryRouter().registerForAllWithAnyField(mQueryHandler, QueryRouter.Field.USER);   
        mGridView.setAdapter(mAdapter);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_people, container, false);
        // The layout must provide android.R.id.list and android.R.id.empty, and the empty view
        // must contain gateway_too_old.
        mGridView = (GridView)v.findViewById(android.R.id.list);
        View emptyView = v.findViewById(android.R.id.empty);
        mGridView.setEmptyView(emptyView);
        mGatewayTooOldMessage = emptyView.findViewById(R.id.gateway_too_old);
        // The menu is enabled only once a home exists; otherwise onHomeSelected enables it later.
        if (HomeManager.getInstance().getSelectedHome() != null) {
            fillFragment();
            setHasOptionsMenu(true);
        }
        // Registered after the initial fill so that later selections rebind the grid; removed in
        // onDestroyView.
        HomeManager.getInstance().addHomeSelectedListener(this);
        return v;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes, in turn, the home listener, the query handler and the remote device listener
        // with the adapter.
        HomeManager.getInstance().removeHomeSelectedListener(this);
        HomeManager.getInstance().getQueryRouter().unregister(mQueryHandler);
        releaseListeners();
    }

    /**
     * Undoes fillFragment's remote device listener and adapter, if it has run.
     */
    private void releaseListeners() {
        // mAdapter marks that fillFragment ran; whenever it is set, mRemoteDeviceManager is set
        // too, because fillFragment assigns both.
        if (mAdapter != null) {
            mRemoteDeviceManager.removeRemoteDeviceListListener(this);
            mAdapter.onDestroy();
            mAdapter = null;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Closes any open contextual action mode when the fragment pauses.
        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Defaults to true, so the warning stays hidden when no home is selected.
        boolean peopleManagerSupported = true;
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null)
            peopleManagerSupported = home.isFeatureActivated(FeatureActivation.FA_PEOPLE_MANAGER);
        
        mGatewayTooOldMessage.setVisibility(peopleManagerSupported == true ? View.GONE : View.VISIBLE);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.people_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean flag;

        if (item.getItemId() == R.id.people_menu_add) {
            // Inflated with a null parent because the dialog supplies the container through
            // setView.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.simple_edittext, null);
            final EditText edit = (EditText) v.findViewById(R.id.edit_text);
            edit.setHint(R.string.person_name_hint);

            new AlertDialog.Builder(getActivity())
                           .setTitle(R.string.person_add_title)
                           .setView(v)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    
                                    // The name is taken as typed, including empty text. The home
                                    // is read again at click time, so the user joins whichever
                                    // home is selected when OK is pressed.
                                    final User newUser = new User(UUID.randomUUID(), edit.getText().toString(), "", null, HomeManager.getInstance().getSelectedHome());
                                    
                                    HomeManager.getInstance().getSelectedHome().getUserManager().addUser(newUser);
                                    
                                    dialog.dismiss();
                                    
                                }
                            })
                           .setNegativeButton(android.R.string.cancel, null)
                           .create()
                           .show();
            
            // The add item is consumed here; every other item goes to the superclass.
            flag = true;
            
        } else
            flag = super.onOptionsItemSelected(item);
        return flag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with exitScreen in onStop, so each start and stop is reported as a screen entry
        // and exit.
        HAGoogleAnalytics.enterScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onStop() {
        super.onStop();
        HAGoogleAnalytics.exitScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    public BaseFullScreenItemUi createFullscreenFragment() {
        // The returned fragment has no arguments set.
        BaseFullScreenItemUi fullscreenItem = new PeopleDetailsFragment();
        Bundle bundle = new Bundle();
        
        return fullscreenItem;
    }

    @Override
    public void onPictureChange(String userId) {
        // send a message to force the redraw of user list
        // it will also redraw the unchanged user picture on the fly, but it's not a big issue here
        mHandler.obtainMessage(UPDATE_MSG).sendToTarget();
    }

    @Override
    public void onRemoteDeviceListUpdated(Collection list) {
        // The list argument is unused; the refresh rereads the users from the selected home.
        mHandler.obtainMessage(UPDATE_MSG).sendToTarget();
    }

    @Override
    public void onHomeSelected(Home nowSelected) {
        // The passed home is ignored. The current selection is read again, and nothing happens
        // when it is null.
        if (HomeManager.getInstance().getSelectedHome() != null) {
            fillFragment();
            setHasOptionsMenu(true);
        }
    }
}
