/*
 * Shows the selected home's gateway screen: an editable gateway name, the list of paired remote
 * devices, a dismissible store banner and the dialogs for pairing a new device. The name field
 * shows an OK button only while its text differs from the home's current name, and both that
 * button and the keyboard Done action go through doRename. Between onStart and onStop the fragment
 * listens to the selected home's RemoteDeviceManager, and every device list it receives goes
 * through updateUI, which keeps one ClientView per device UUID. Removing devices happens inside an
 * ActionMode that puts the list items into delete mode. Adding a device offers either local
 * instructions or a remote pairing request whose returned token is shown in the dialog. Whether
 * the banner is hidden is kept in default shared preferences, and that flag also decides whether
 * the restore menu item is shown.
 */
package com.raltatro.athome.center.ui.connection;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.home.admin.RemoteDevice;
import com.raltatro.athome.center.home.admin.RemoteDeviceManager;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.protocol.AppProtocol.PbErrorCode;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPairingTokenRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

/**
 * Registered as a device list listener only while started, so device updates arrive only while the
 * screen is visible.
 */
public class ConnectionFragmentGateway extends Fragment implements RemoteDeviceManager.RemoteDeviceListListener {
    protected static final String TAG = "ConnectionFragmentGateway";

    private static final String KEY_HIDE_APP_STORE_BANNER = "hide_app_store_banner";
    private static final String ANALYTICS_SCREEN_NAME = "ConnectionFragmentGateway";

    private EditText mGatewayName;
    private Button mRenameOkButton;
    /**
     * -1 means the rename row has not been measured yet; the global layout listener replaces it
     * once with a real width.
     */
    private int mGatewayNameMaxWidth=-1;
    private View mEmptyView;
    private View mStoresBanner;
    private View mGooglePlayButton;
    private View mAppStoreButton;
    private ViewGroup mDevicesList;

    /**
     * These three views belong to the most recently opened remote pairing dialog; the query
     * callback animates whatever they point at when the reply arrives.
     */
    private View mAddClientDialogProgress;
    private View mAddClientDialogError;
    private View mAddClientDialogResult;
    /**
     * Non-null only while the remove-device action mode is active; it lets onStop and the
     * last-removal path finish that mode.
     */
    private ActionMode mActionMode = null;
    //cheat code to steal focus from the text edit after launching a rename action
    // otherwise, the UI goes back to edit mode
    private View mFocusStealer;

    // true until the first onStart, so the name restored in onCreateView is not overwritten
    private boolean mJustCreated;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);        
        mJustCreated=true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_connection_gateway, container, false);

        // The root layout receives focus after a rename or a restart so the name field leaves edit
        // mode.
        mFocusStealer=v.findViewById(R.id.rootlayout);

        mRenameOkButton=(Button) v.findViewById(R.id.ok);
        mRenameOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renames to whatever text is in the field right now, with no trimming or empty
                // check.
                doRename(mGatewayName.getText().toString());
            }
        });
        mGatewayName = (EditText) v.findViewById(R.id.ip_text);
                
        final View gatewayRename = v.findViewById(R.id.rename);


        mGatewayName.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE triggers a rename; for other actions this returns false so
                // the editor keeps its default handling.
                boolean handled = false; //let the system handle it too
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    doRename(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });


        mGatewayName.addTextChangedListener(new TextWatcher() {

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // With no selected home the reference name is empty, so any non-empty text shows
                // the OK button.
                String name = "";
                Home home = HomeManager.getInstance().getSelectedHome();
                if (home != null) {
                    name = home.getHomeName();
                }

                // For example, with a home named "Home", typing "Home2" shows OK and deleting back
                // to "Home" hides it again; setText calls from this fragment pass through here
                // too.
                boolean showOkButton = (!name.equals(s.toString()));
                mRenameOkButton.setVisibility(showOkButton?View.VISIBLE:View.GONE);
            }
        });


        // compute the dimension of the edit box:
        gatewayRename.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered and fires on every layout pass, so the -1 check
                // limits the work to the first pass with a width.
                if (mGatewayNameMaxWidth == -1) {
                    // Row width minus padding on both sides; for example a 600 px row with 16 px
                    // padding gives a 568 px maximum width.
                    mGatewayNameMaxWidth = gatewayRename.getWidth() - (int)(2*getResources().getDimension(R.dimen.additional_layout_padding));
                    mGatewayName.setMaxWidth(mGatewayNameMaxWidth);
                }
            }
        });
        
        // Saved text takes precedence over the home's name so an unfinished edit survives
        // recreation; the key must match the one written in onSaveInstanceState.
        if (savedInstanceState!=null){
            String s=savedInstanceState.getString("mGatewayName","");
            mGatewayName.setText(s);
        } else {
            Home home = HomeManager.getInstance().getSelectedHome();
            mGatewayName.setText(home != null ? home.getHomeName() : "");                          
        }
        
        //device list
        mDevicesList=(ViewGroup)v.findViewById(R.id.deviceslist);
        
        mEmptyView=v.findViewById(R.id.empty);

        mStoresBanner = v.findViewById(R.id.store_banner);

        mGooglePlayButton = v.findViewById(R.id.google_play_button);
        mGooglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openHAcenterPageOnGooglePlay(getActivity());
            }
        });
        
        mAppStoreButton = v.findViewById(R.id.appstore_button);
        mAppStoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("http://itunes.apple.com/us/app/raltatro-smart-home/id880019968?ls=1&mt=8" )));
            }
        });

        // lets the TextView scroll, not the parent viewgroup.
        TextView bannerMsg = (TextView) v.findViewById(R.id.text);
        bannerMsg.setMovementMethod(new ScrollingMovementMethod());

        
        // The banner is inflated visible and is hidden here only when the user dismissed it
        // earlier.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(KEY_HIDE_APP_STORE_BANNER, false)) {
            mStoresBanner.setVisibility(View.GONE);
        }
        View hideBannerButton = v.findViewById(R.id.hide_button);
        // Tapping hide slides the banner down, then hides it and records the choice.
        hideBannerButton.findViewById(R.id.hide_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // animate the removal (smooth!)
                ObjectAnimator fadeout = ObjectAnimator.ofFloat(mStoresBanner, "TranslationY", new float[] {0.0f, 200.0f });
                fadeout.addListener(new AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) { }
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mStoresBanner.setVisibility(View.GONE);
                        // Resetting the offset after hiding means the restore menu item shows the
                        // banner back in place rather than shifted.
                        mStoresBanner.setTranslationY(0);
                        // save the settings
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean(KEY_HIDE_APP_STORE_BANNER, true).commit();
                        // update the menu item.
                        getActivity().invalidateOptionsMenu();
                    }
                });
                fadeout.start();
            }
        });
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        
        //Fills the list of devices, which is obtained through a callback
        Collection<RemoteDevice> remoteDevices = null;
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            // The listener is added before the current list is read, so updates arriving after
            // this point are also delivered.
            home.getRemoteDeviceManager().addRemoteDeviceListListener(this);
            remoteDevices = home.getRemoteDeviceManager().getDevices();
        }
        
        // With no selected home, or a null list from the manager, the device list keeps its
        // current views.
        if (remoteDevices != null) {
            updateUI(remoteDevices);
        }
        
        // On every start after the first, the field is reset to the home's current name,
        // discarding unsaved edits, and focus moves off the field.
        if(!mJustCreated){
            Home home2 = HomeManager.getInstance().getSelectedHome();
            mGatewayName.setText(home2 != null ? home2.getHomeName() : "");                          
            mFocusStealer.requestFocus();
        } else {
            mJustCreated=false;
        }

        HAGoogleAnalytics.enterScreen(getActivity(), ANALYTICS_SCREEN_NAME); 
    }
    
    @Override
    public void onStop() {
        // Finishing the mode here keeps the UI from staying in delete mode while the fragment is
        // stopped.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            // Removes the listener from the home that is selected at stop time.
            home.getRemoteDeviceManager().removeRemoteDeviceListListener(this);
        }
        HAGoogleAnalytics.exitScreen(getActivity(), ANALYTICS_SCREEN_NAME);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guarded because the state can be saved while the view fields are still unset.
        if (mGatewayName != null)
            outState.putString("mGatewayName",mGatewayName.getText().toString());        
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);        
        inflater.inflate(R.menu.connection_activity_actions, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        // The restore item is shown only while the banner is hidden, so it acts as the banner's
        // undo.
        boolean hideStoreBanner = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(KEY_HIDE_APP_STORE_BANNER, false);
        MenuItem restoreStoreBanner = menu.findItem(R.id.action_restore_stores);
        restoreStoreBanner.setVisible(hideStoreBanner);       
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        if (item.getItemId()==R.id.action_add_device) {
            showPairingModeDialog();
            res = true;
        } else if (item.getItemId()==R.id.action_remove_device) {
            // The action mode itself has no menu items; deletion happens by tapping list items
            // while setUiForActionMode(true) is in effect.
            getActivity().startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Kept so onStop and the last-removal path can finish this mode from outside
                    // the callback.
                    mActionMode = mode;
                    mode.setTitle(R.string.menu_item_remove_device);
                    setUiForActionMode(true);
                    return true;
                }
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the empty action menu needed no changes.
                    return false;
                }
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Also reached when the mode is closed through its own close control, so the
                    // UI is always restored here.
                    mActionMode = null;
                    setUiForActionMode(false);
                }
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });
            res = true;
        } else if (item.getItemId()==R.id.action_restore_stores) {
            // Shows the banner at once and clears the preference, then refreshes the menu so the
            // restore item hides again.
            mStoresBanner.setVisibility(View.VISIBLE);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean(KEY_HIDE_APP_STORE_BANNER, false).commit();
            // update menu.
            getActivity().invalidateOptionsMenu();
            res = true;
        } else {
            // Items not handled here go to the default handling, which decides the returned flag.
            res=super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onRemoteDeviceListUpdated(Collection<RemoteDevice> updatedlist) {
        // Each delivered list is reconciled against the views that are currently shown.
        updateUI(updatedlist);
    }

    /**
     * Hides the soft keyboard and the OK button, asks the selected home to change its name, and
     * shows a confirmation toast.
     */
    public void doRename(String name) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mRenameOkButton.setVisibility(View.GONE);
        Home home = HomeManager.getInstance().getSelectedHome();
        if (home != null) {
            home.requestNameChange(name);
        }
        Toast.makeText(getActivity(), R.string.toast_gateway_renamed, Toast.LENGTH_SHORT).show();

        //we tolerate this is an hack
        //we steal the focus to another view
        // so if we activate and disactive this fragment, it will not be in rename mode
        //automatically
        mFocusStealer.requestFocus();
    }

    // called to and from Action mode
    private void setUiForActionMode(boolean actionmode){
        // Entering the mode disables the name field and dims it to 30% opacity, and fades the
        // banner out; leaving the mode reverses both.
        mGatewayName.setEnabled(!actionmode);
        mGatewayName.setAlpha(actionmode?0.3f:1.f);

        mGooglePlayButton.setEnabled(!actionmode);
        mAppStoreButton.setEnabled(!actionmode);
        mStoresBanner.setEnabled(!actionmode);
        mStoresBanner.animate().alpha(actionmode ? 0.0f : 1.0f);

        // Every child is cast to ClientView, which holds because updateUI adds only ClientViews to
        // this list.
        for (int n = 0; n < mDevicesList.getChildCount(); n++) {
            final ClientView item = (ClientView)mDevicesList.getChildAt(n);
            item.setDeleteMode(actionmode);
            if (actionmode) {
                // In delete mode a tap opens a confirmation dialog titled with the device name; OK
                // unpairs the device.
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setTitle(item.getName())
                        .setMessage(R.string.device_remove_confirmation)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Home home = HomeManager.getInstance().getSelectedHome();
                                if (home != null) {
                                     // Unpairing goes through the selected home's manager; with no
                                     // home selected, only the view is removed.
                                     home.getRemoteDeviceManager().unpair(item.getDevice());
                                }
                                // The view is removed right away, so a later list update without
                                // this device finds no view for it and removes nothing.
                                mDevicesList.removeView(item);
                                // finish the action mode if it makes sense.
                                if (mDevicesList.getChildCount() == 0 && mActionMode != null) {
                                    mActionMode.finish();
                                }
                            }
                        })
                        .create()
                        .show();
                    }
                });
            } else {
                // Outside delete mode the items have no click handler.
                item.setOnClickListener(null);
            }
        }
    }


    /**
     * Reconciles the list views with updatedList by UUID: existing views are updated, new
     * non-local devices get a view, and views whose device is gone are removed. For example, with
     * views for A and B and a new list of B and C, B is updated, C gets a view and A's view is
     * removed. A device flagged as local on the gateway gets no new view, but a view that already
     * exists for it is still updated.
     */
    private void updateUI(Collection<RemoteDevice> updatedList) {
        HashMap<UUID, ClientView> existingViews = new HashMap<UUID, ClientView>();
        
        for (int n = 0; n < mDevicesList.getChildCount(); n++) {
            ClientView cv = (ClientView)mDevicesList.getChildAt(n);
            // Snapshot taken before any views are added, so the removal pass below only considers
            // views that existed before this update.
            existingViews.put(cv.getDevice().getUUID(), cv);
        }
        
        for(RemoteDevice device : updatedList) {
            ClientView existingView = existingViews.get(device.getUUID());
            if (existingView != null) {
                Log.d(TAG, "Update view for " + device.getUUID());
                existingView.update(device);
            } else {
                //no view and not local gateway device => add a view
                if (!device.isLocalOnGateway()) {
                    Log.d(TAG, "Add view for " + device.getUUID());
                    // device is a new device for us. make a new ClientView
                    ClientView cv = new ClientView(getActivity(), null);
                    cv.update(device);
                    mDevicesList.addView(cv);
                    // The layout params exist only after addView assigns them, so the margin is
                    // set afterwards; the cast relies on the list container providing margin
                    // params.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)cv.getLayoutParams();
                    lp.bottomMargin  = (int)getResources().getDimension(R.dimen.activity_vertical_margin);
                }
            }
        }
        
        // A UUID map of the new list lets each old view be checked for removal without scanning
        // the list.
        HashMap<UUID, RemoteDevice> newDeviceList = new HashMap<UUID, RemoteDevice>();
        for(RemoteDevice d : updatedList) {
            newDeviceList.put(d.getUUID(), d);
        }
        for(ClientView cv : existingViews.values()) {
            RemoteDevice device = newDeviceList.get(cv.getDevice().getUUID());
            if (device == null) {
                //the device is no longer in the list
                Log.d(TAG, "Remove view for " + cv.getDevice().getUUID());
                mDevicesList.removeView(cv);
            }
        }
        // The empty view is visible only when no device views remain.
        mEmptyView.setVisibility(mDevicesList.getChildCount() > 0 ? View.GONE : View.VISIBLE);
    }
    

    private void showPairingModeDialog() {
        // The first dialog only lets the user choose a pairing method; its single button, labelled
        // cancel, just closes it.
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_new_client, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.connection_pairing_title)
            .setView(v)
            .setPositiveButton(android.R.string.cancel, null)
            .create();

        v.findViewById(R.id.local).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice closes this dialog before opening the next one, so only one pairing
                // dialog is shown at a time.
                dialog.dismiss();
                showLocalPairingDialog();
            }
        });
        v.findViewById(R.id.remote).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRemotePairingRequestDialog();
            }
        });
        dialog.show();                       
    }

    private void showLocalPairingDialog() {
        // This dialog only shows the layout's instructions and sends no request.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_new_client_local, null);
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.connection_pairing_title)
            .setView(v)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
    }

    private void showRemotePairingRequestDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_new_client_remote, null);

        // The progress, error and result views overlap and are switched by fading alpha, starting
        // with only progress visible.
        mAddClientDialogProgress = v.findViewById(R.id.progress);
        mAddClientDialogError = v.findViewById(R.id.error);
        mAddClientDialogResult = v.findViewById(R.id.result);
        
        mAddClientDialogProgress.setAlpha(1);
        mAddClientDialogError.setAlpha(0);
        mAddClientDialogResult.setAlpha(0);
        
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.connection_pairing_title)
            .setView(v)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
        
        // An empty pairing token request is sent as a get query; the gateway's reply carries the
        // token when a device can be added.
        PbPairingTokenRequest pairingRequest = PbPairingTokenRequest.newBuilder().build();
        PeripheralManager pm = PeripheralManager.getInstance();
        
        pm.sendTrackedQuery(Queries.newGetQuery(pairingRequest), new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                // Replies without a pairing token section skip all UI changes and return true.
                if (reply.hasPairingTokenRequest()) {
                    //check error code for debug
                    if (entireReply.getStatus().hasErrorCode()) {
                        PbErrorCode errorCode = entireReply.getStatus().getErrorCode();
                        Log.d(TAG, "onQueryResult errorCode=" + errorCode);
                    }
                    PbPairingTokenRequest pairingRequest = reply.getPairingTokenRequest();
                    Log.d(TAG, "onQueryResult hasToken=" + pairingRequest.hasToken());
                    // No token: progress fades out and the error view fades in.
                    if (!pairingRequest.hasToken()) {
                        //we couldn't add a new client device (error)
                        mAddClientDialogProgress.animate().alpha(0).start();
                        mAddClientDialogError.animate().alpha(1).start();
                        return false;
                    } else {
                        //we have a new device token
                        TextView textview = (TextView)mAddClientDialogResult.findViewById(R.id.token_text);
                        // With a token: it is written into the result view, which fades in as
                        // progress fades out.
                        textview.setText(pairingRequest.getToken());
                        mAddClientDialogProgress.animate().alpha(0).start();
                        mAddClientDialogResult.animate().alpha(1).start();
                        return true;
                    }
                }

                return true;
            }
        });
    }
}
