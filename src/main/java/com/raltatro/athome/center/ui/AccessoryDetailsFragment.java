package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IHwActionFeature;
import com.raltatro.athome.center.model.ILiveViewFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.ISignalStrengthFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment listing all the details (information, actions) about an accessory.
 */
public class AccessoryDetailsFragment extends BaseFullScreenItemUi
        implements PeripheralUpdateListener {

    public static final String TAG = "AccessoryDetailsFragment";

    /** Peripheral UID argument key */
    public static final String KEY_PERIPHERAL_UID = "periph_uid";

    /** Allow unpairing argument key */
    public static final String KEY_ALLOW_UNPAIR = "allow_unpair";

    private boolean mAllowUnpair;

    private View mAccessoryStatus;
    private View mAccessoryPortConfig;
    private View mAccessoryPersistence;
    private View mAccessoryConnection;

    private IPeripheral mPeripheral;

    private boolean mWaitingForLedSwitching;

    private static final String KEY_ACCESSORY_NAME = "AccessoryName";

    // To make the details fragment 'full-screen', the action bar title
    // and navigation mode are overridden.
    // These values must be saved, so we can restore them on exit.
    private CharSequence mParentTitle;
    private int mParentNavigationMode;
    private int mParentDisplayOptions;

    // In order to restore the action bar state on exit.
    private static final String KEY_PARENT_TITLE = "ParentTitle";
    private static final String KEY_PARENT_NAVIGATION_MODE = "ParentNavigationMode";
    private static final String KEY_PARENT_DISPLAY_OPTIONS = "ParentDisplayOptions";

    // background colors
    private int mBackgroundColorOnline;
    private int mBackgroundColorOffline;
    // associate each background with peripheral
    private final HashMap<IPeripheral, View> mBackgrounds = new HashMap<IPeripheral, View>();

    // fake focus stealer
    private View mFocusStealer;

    /**
     * Interface to connect this fragment to its container
     */
    public interface OnGroupsSelectedListener {
        /** called when the selection changed */
        public void onGroupsSelected();
    }
    private OnGroupsSelectedListener mOnGroupsSelectedListener;

    public void setOnGroupsSelectedListener(OnGroupsSelectedListener listener) {
        mOnGroupsSelectedListener = listener;
    }

    // Groups of program, used as check-box in the middle of the scrolling list
    private ArrayList<IGroup> groups = new ArrayList<IGroup>();

    /** The max groups displayed at once. More groups need a scroller. */
    private static final int MAX_GROUP_LINES_VISIBLE = 3;

    private String[] mGroupNames;
    private boolean[] mGroupCheckInitialStatus;
    private boolean[] mGroupCheckFinalStatus;

    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // show option items
        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        // Both colors fall back to the same default when the caller passes none.
        mBackgroundColorOnline = args.getInt("bgcolor_online", 0xFFFF0000);
        mBackgroundColorOffline = args.getInt("bgcolor_offline", 0xFFFF0000);

        // Everything below, and most methods of this class, dereference mPeripheral. The UID
        // argument must therefore name a peripheral known to PeripheralManager.
        mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(
                                 args.getString(KEY_PERIPHERAL_UID));
        // A missing argument reads as false, which hides the unpair item.
        mAllowUnpair = args.getBoolean(KEY_ALLOW_UNPAIR);

        // get notified of model updates, this doesn't need to be set/unset on visibility events
        // as this not view related and no need to handle safety when invisible
        mPeripheral.registerPeripheralUpdateListener(this);

        // we may want to remove the local, or not-yet-set
        final PeripheralType peripheralType = mPeripheral.getType();
        // mGroupNames and both status arrays are only allocated inside this branch. onCreateView
        // skips the group list on exactly the same two types, so these two conditions must stay in
        // sync.
        if (peripheralType != PeripheralType.UNKNOWN &&
                peripheralType != PeripheralType.RF433_REMOTE_CONTROL) {
            addAllGroups(mContext);
        }

        mWaitingForLedSwitching = false;
        // This handler is created on the thread running onCreate, and delayed messages are
        // delivered there.
        mHandler = new Handler () {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LED_SWITCHED_OFF) {
                    setSwitchLedState(SWITCH_LED_IDLE);
                }
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The background view must be mapped before the color update, which looks the view up by
        // peripheral.
        setBackgroundViews(view);
        // force update state of background
        updateBackgroundColor(mPeripheral);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mOnGroupsSelectedListener = null;
        mPeripheral.unregisterPeripheralUpdateListener(this);

        super.onDestroy();
    }

    /** @return The available height for root view */
    private int getWindowHeight() {
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels
                 -  UIUtils.getStatusBarHeight(getActivity())
                 -  UIUtils.getActionBarHeight(getActivity());
    }

    /** Helper to get the line height for group list */
    private int getListItemHeight(final Context context) {
        final TypedValue typedValue = new TypedValue();
        final int[] attribute = new int[] { android.R.attr.listPreferredItemHeightSmall };
        final TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
        final int indexOfAttrTextSize = 0;
        // getDimensionPixelSize returns the -1 default when the theme does not define the
        // attribute.
        final int linePixelSize = array.getDimensionPixelSize(indexOfAttrTextSize, -1);
        array.recycle();
        return linePixelSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the action bar already shows this fragment's title and mode. The
        // parent's values must come from the saved state, or the overridden values would be
        // restored on exit.
        if (savedInstanceState != null) {
            mParentTitle = savedInstanceState.getCharSequence(KEY_PARENT_TITLE);
            mParentNavigationMode = savedInstanceState.getInt(KEY_PARENT_NAVIGATION_MODE);
            mParentDisplayOptions = savedInstanceState.getInt(KEY_PARENT_DISPLAY_OPTIONS);
        } else {
            // If we are freshly created, cache our parent's state before overriding
            ActionBar ab = getActivity().getActionBar();
            mParentTitle = ab.getTitle();
            mParentNavigationMode = ab.getNavigationMode();
            mParentDisplayOptions = ab.getDisplayOptions();
        }

        mView = inflater.inflate(R.layout.ui_full_screen, container, false);
        final ViewGroup scrollviewContent = (ViewGroup)mView.findViewById(R.id.uibase_scrollview_content);
        // no padding
        scrollviewContent.setPadding(0, 0, 0, 0);

        final View accessoryView = inflater.inflate(R.layout.accessory_details, container, false);

        // compute minimum height, it needs to be at least the visible display
        accessoryView.setMinimumHeight(getWindowHeight());
        // consume clicks on the accessory view
        accessoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // add the layout
        scrollviewContent.addView(accessoryView);

        // Fill header separately
        final ImageView icon = (ImageView)accessoryView.findViewById(R.id.accessory_icon);
        icon.setImageDrawable(mPeripheral.getIcon(mContext));

        // fake view stealing focus upon click
        mFocusStealer = accessoryView.findViewById(R.id.focus_stealer);
        // Giving focus to the fake view by default to avoid popping up the keyboard
        mFocusStealer.requestFocus();

        // OK button will only be visible if the name was modified
        mRenameOkButton = (Button)accessoryView.findViewById(R.id.accessory_name_ok);
        mRenameOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mAccessoryName.getText().toString().trim();
                if (name.isEmpty()) {
                    mAccessoryName.setError(mContext.getResources().getString(R.string.rename_error_msg_missing));
                } else if (isNameOfAnotherPeriph(mPeripheral.getUid(), name)) {
                    mAccessoryName.setError(mContext.getResources().getString(R.string.rename_error_msg_duplicate));
                } else {
                    doRename(name);
                }
            }
        });

        // Accessory name, restored from the saved state if any
        mAccessoryName =(EditText)accessoryView.findViewById(R.id.accessory_name);
        if (savedInstanceState != null) {
            mAccessoryName.setText(savedInstanceState.getString(KEY_ACCESSORY_NAME, ""));
        } else {
            mAccessoryName.setText(mPeripheral != null ? mPeripheral.getName() : "");
        }

        mAccessoryName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // performClick runs the OK listener even while the button is hidden, so Done
                    // always goes through the same empty and duplicate checks.
                    mRenameOkButton.performClick();
                    ret = true;
                }
                return ret;
            }
        });
        mAccessoryName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String currentName = mPeripheral != null
                      ? mPeripheral.getName() : "";
                // The raw text is compared with the model name, so whitespace-only changes also
                // show the OK button. The click handler trims before validating.
                boolean modified = !currentName.equals(s.toString()) ? true : false;
                mRenameOkButton.setVisibility(modified ? View.VISIBLE : View.GONE);
            }
        });

        // To center both accessory name and OK button
        // we need to tell the system to limit the EditText maximum width:
        // EditText.maxWidth = line.width - (padding_left + padding_center * 2)
        // Then EditText will be centered because its width will adapt to its content,
        // but it cannot grow more than its maxWidth.
        mAccessoryNameMaxWidth = -1;
        final View accessoryNameLine = accessoryView.findViewById(R.id.accessory_name_line);
        accessoryNameLine.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // onGlobalLayout runs on every layout pass. The -1 sentinel limits this to
                        // the first pass that has a width. Example: a 600 px line with 16 px left
                        // padding and 8 px center padding gives 600 - (16 + 8 * 2) = 568 px.
                        if (mAccessoryNameMaxWidth == -1) {
                            final Resources res = mContext.getResources();
                            final int editPadding = (int)(
                                    res.getDimension(R.dimen.dialog_padding_left) +
                                    res.getDimension(R.dimen.dialog_padding_center) * 2);
                            mAccessoryNameMaxWidth = accessoryNameLine.getWidth() - editPadding;
                            mAccessoryName.setMaxWidth(mAccessoryNameMaxWidth);
                        }
                    }
                });


        final PeripheralType peripheralType = mPeripheral.getType();

        // Persistence parameter
        mAccessoryPersistence = accessoryView.findViewById(R.id.accessory_persistence);
        if (peripheralType == PeripheralType.PRESENCE_BALL) {
            final String[] values = getResources().getStringArray(R.array.persistence_values);
            // SparseIntArray keeps its keys in ascending order, and valueAt(position) later maps a
            // spinner position to a timer. The labels array must therefore list its entries in the
            // ascending order of persistence_values. Duplicate values collapse into one entry and
            // shift every later position.
            mPersistenceValues = new SparseIntArray();
            for (String val : values) {
                // Every persistence_values entry must be an integer string, or Integer.valueOf
                // throws while the view is built.
                mPersistenceValues.put(Integer.valueOf(val), Integer.valueOf(val));
            }

            mPersistenceSpinner = (Spinner) accessoryView.findViewById(R.id.spinner_persistence);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getActivity(), R.array.persistence_labels, R.layout.entries_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mPersistenceSpinner.setAdapter(adapter);
            mPersistenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // test if the selection was set by UI
                    if (position == mLastSyncedPersistenceSelection) {
                        // reset the info, new selection will be a user selection
                        mLastSyncedPersistenceSelection = -1;
                    } else {
                        // a user selection makes any pending sync marker stale
                        mLastSyncedPersistenceSelection = -1;
                        // new persistence timer selected
                        final IPresenceFeature presenceFeature = (IPresenceFeature)
                            mPeripheral.getFeature(FeatureType.PRESENCE);
                        if (presenceFeature != null) {
                            // The value is stored before it is sent. Updates that still carry the
                            // previous timer then leave the spinner alone until the peripheral
                            // reports this value.
                            mLastPersistenceSet = mPersistenceValues.valueAt(position);
                            presenceFeature.setConfigurationTimer(mLastPersistenceSet);
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            updatePersistenceSelected(mPeripheral);
        } else {
            mAccessoryPersistence.setVisibility(View.GONE);
        }

        // Battery level / Status
        mAccessoryStatus = accessoryView.findViewById(R.id.accessory_status);
        if (mPeripheral.getConnectivity() == IPeripheral.Connectivity.BLE) {
            mBatteryIcon = (ImageView)accessoryView.findViewById(R.id.accessory_battery_icon);
            mBatteryText = (TextView)accessoryView.findViewById(R.id.accessory_battery_percent);
            mStatusIcon = (ImageView)accessoryView.findViewById(R.id.accessory_status_icon);
            mStatusText = (TextView)accessoryView.findViewById(R.id.accessory_status_text);
            mVersionText = (TextView)accessoryView.findViewById(R.id.accessory_version);

            updateAccessoryStatus(mPeripheral);
        } else {
            mAccessoryStatus.setVisibility(View.GONE);
        }

        // Possible groups selection
        // we may want to remove the local, or not-yet-set
        final View groupSelector = accessoryView.findViewById(R.id.groups_view);
        if (peripheralType == PeripheralType.UNKNOWN ||
            peripheralType == PeripheralType.RF433_REMOTE_CONTROL) {
            groupSelector.setVisibility(View.GONE);
        } else {
            final ListView listView = (ListView)groupSelector.findViewById(R.id.groups_list_view);

            // build a ArrayAdapter layout, all items are selectable with checkbox
            listView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.entries_checkable_textview, mGroupNames));
            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            // max visible lines + half line to show we can scroll
            lp.height = (int)( getListItemHeight(mContext) * (Math.min(mGroupNames.length, MAX_GROUP_LINES_VISIBLE) + 0.5 ));
            listView.setLayoutParams(lp);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                        long id) {
                    // The row state is read at click time and copied into the final status.
                    // performGroupsChanges then applies the difference straight away.
                    mGroupCheckFinalStatus[pos] = ((CheckedTextView)view).isChecked();
                    performGroupsChanges();
                    if (mOnGroupsSelectedListener != null) {
                        // notify parent if possible
                        mOnGroupsSelectedListener.onGroupsSelected();
                    }
                }
            });

            // Only a list that can scroll asks the outer scroll view not to intercept touches.
            // From DOWN to UP the drag then scrolls the list rather than the page.
            if (mGroupNames.length > MAX_GROUP_LINES_VISIBLE) {
                listView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Disallow the touch request for parent scroll on touch of child view
                                if (v.getParent() != null) {
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Allow the touch request for parent scroll on touch of child view
                                if (v.getParent() != null) {
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                break;
                        }

                        // Returning false leaves the event to the ListView, so clicks and
                        // scrolling still work there.
                        return false;
                    }
                });
            }

            // set checks, setChecked() doesn't work well
            for (int pos = 0; pos < mGroupCheckFinalStatus.length; pos++) {
                listView.setItemChecked(pos, mGroupCheckFinalStatus[pos]);
            }
        }

        // Connection status and signal strength, only for BLE node.
        mAccessoryConnection = accessoryView.findViewById(R.id.accessory_connection);
        if (mPeripheral.getConnectivity() == IPeripheral.Connectivity.BLE) {
            final Resources res = mContext.getResources();
            mSignalStrengthText = (TextView)mAccessoryConnection.findViewById(R.id.accessory_signal);
            mSignalQualityText = (TextView)mAccessoryConnection.findViewById(R.id.accessory_signal_comment);

            // Signal strength colors (depend on the quality of the connection)
            mSignalVeryGoodColor = res.getColor(R.color.signal_very_good);
            mSignalGoodColor = res.getColor(R.color.signal_good);
            mSignalMediumColor = res.getColor(R.color.signal_medium);
            mSignalLowColor = res.getColor(R.color.signal_low);
            mSignalVeryLowColor = res.getColor(R.color.signal_very_low);
            mSignalUnknownColor = res.getColor(R.color.text_squash);

            // Switch on LED mechanism
            final View switchLedGroup = mAccessoryConnection.findViewById(R.id.switch_led_group);
            // The views are still wired below even when hidden. This only removes the LED control
            // for those types.
            if (PeripheralType.BLE_WITHOUT_LED_SET.contains(mPeripheral.getType()) == true) {
                switchLedGroup.setVisibility(View.GONE);
            }

            mSwitchLedButton = (Button)mAccessoryConnection.findViewById(R.id.switch_led_button);
            mSwitchLedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without the HWACTION feature the button does nothing and the state stays
                    // idle.
                    if (mPeripheral.hasFeature(FeatureType.HWACTION)) {
                        final IHwActionFeature hwAction = (IHwActionFeature)
                                mPeripheral.getFeature(FeatureType.HWACTION);
                        hwAction.showStateWithLED();
                        setSwitchLedState(SWITCH_LED_WAITING);
                        // The flag is what lets checkShowStateResult act on later updates. Results
                        // arriving without it are ignored.
                        mWaitingForLedSwitching = true;
                    }
                }
            });

            // mSwitchLedProgress, mSwitchLedWaiting and mSwitchLedDone are updated in
            // setSwitchLedState().
            mSwitchLedProgress = (ProgressBar)mAccessoryConnection.findViewById(R.id.switch_led_progress);
            mSwitchLedWaiting = (TextView)mAccessoryConnection.findViewById(R.id.switch_led_waiting);
            mSwitchLedDone = (TextView)mAccessoryConnection.findViewById(R.id.switch_led_done);
            // Resetting to UNKNOWN on each view creation means the first update while online
            // counts as a transition and enables the signal report.
            mPreviousConnectionStatus = IPeripheral.Status.UNKNOWN;
            updateConnectionStatus(mPeripheral);

        } else {
            mAccessoryConnection.setVisibility(View.GONE);
        }

        // Static port configuration, only for Foscam node.
        mAccessoryPortConfig = accessoryView.findViewById(R.id.accessory_port_config);
        if (mPeripheral.getConnectivity() == IPeripheral.Connectivity.FOSCAM_NET) {
            mStaticPortCheckBox = (CheckBox)mAccessoryPortConfig.findViewById(R.id.static_port);
            mStaticPortCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // activate or deactivate the static port area
                    mStaticPortNumber.setEnabled(isChecked && mStaticPortCheckBox.isEnabled());
                    if (isChecked) {
                        // set focus on the static port field and show the soft input keyboard
                        if (mStaticPortNumber.isEnabled()) {
                            if (mStaticPortNumber.requestFocus()) {
                                showKeyboard(mStaticPortNumber);
                                // Move the cursor at the end of the port number.
                                // This is mandatory to do it after showKeybord() and requestFocus()
                                mStaticPortNumber.setSelection(mStaticPortNumber.getText().length());
                            }
                        }
                    } else {
                        // If the focus was on static port number field,
                        // then give it to the fake view.
                        if (mStaticPortNumber.hasFocus()) {
                            mFocusStealer.requestFocus();
                        }
                        // delete any existing port number, including during edition
                        mStaticPortNumber.setText("");
                        // request static port deactivation
                        applyStaticPortConfig(mPeripheral, -1);
                    }
                }
            });
            mStaticPortText = (TextView)mAccessoryPortConfig.findViewById(R.id.static_port_text);
            mStaticPortNumber = (EditText)mAccessoryPortConfig.findViewById(R.id.static_port_number);
            // limit to 5 digits
            final InputFilter filterArray = new InputFilter.LengthFilter(MAX_SIZE_PORT_NUMBER.length());
            mStaticPortNumber.setFilters(new InputFilter[] { filterArray });
            // define the minimum width to display MAX_SIZE_PORT_NUMBER in the field
            mStaticPortNumber.setMinimumWidth((int)mStaticPortNumber.getPaint().measureText(MAX_SIZE_PORT_NUMBER)
                + mStaticPortNumber.getCompoundPaddingStart() + mStaticPortNumber.getCompoundPaddingEnd());
            mStaticPortNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean ret = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        final String port = mStaticPortNumber.getText().toString().trim();
                        // a number above the highest port number (65535) is not sent
                        if (!port.isEmpty() && Integer.parseInt(port) > 65535) {
                            return true;
                        }
                        applyStaticPortConfig(mPeripheral, !port.isEmpty() ? Integer.parseInt(port) : -1);
                        // Seems the keybord doesn't want to hide without this trick...
                        hideKeyboard(mStaticPortNumber);
                        // Focus on fake view
                        mFocusStealer.requestFocus();
                        ret = true;
                    }
                    return ret;
                }
            });

            updateStaticPortConfig(mPeripheral);
        } else {
            mAccessoryPortConfig.setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Change the action bar: use our own title & hide the custom view
        ActionBar ab = getActivity().getActionBar();
        ab.setTitle(mPeripheral != null ? mPeripheral.getName() : "");
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Only the custom-view bit is cleared, and the parent's other display options are kept.
        ab.setDisplayOptions(mParentDisplayOptions & ~ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(KEY_PARENT_TITLE, mParentTitle);
        outState.putInt(KEY_PARENT_NAVIGATION_MODE, mParentNavigationMode);
        outState.putInt(KEY_PARENT_DISPLAY_OPTIONS, mParentDisplayOptions);
        // The text currently typed is saved, so an unconfirmed rename survives recreation and is
        // restored in onCreateView.
        outState.putString(KEY_ACCESSORY_NAME, mAccessoryName != null
                ? mAccessoryName.getText().toString() : "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restore action bar
        ActionBar ab = getActivity().getActionBar();
        // This puts back the parent's action bar values captured in onCreateView or restored from
        // the saved state.
        ab.setTitle(mParentTitle);
        ab.setNavigationMode(mParentNavigationMode);
        ab.setDisplayOptions(mParentDisplayOptions);

        // Reporting stops with the view, but only while the peripheral is online, since
        // enableSignalStrengthReport does nothing otherwise.
        enableSignalStrengthReport(mPeripheral, false);
        // Pending LED messages are dropped, so none reaches the
        // views after they are gone.
        mHandler.removeMessages(MSG_LED_SWITCHED_OFF);
    }

    /**
     * Called on every peripheral update, refreshes all the displayed information.
     *
     * @param peripheral - The updated peripheral
     */
    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        updateBackgroundColor(peripheral);
        updateAccessoryStatus(peripheral);
        updatePersistenceSelected(peripheral);
        updateConnectionStatus(peripheral);
        updateStaticPortConfig(peripheral);
        checkShowStateResult(peripheral);
        checkSignalStrengthStatus(peripheral);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items added earlier by other menu owners are removed, so only this fragment's menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.accessory_details_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_accessory_details_unpair);
        // NOTE: local nodes can't be unpaired
        if (item != null) {
            // Unpairing is offered only when the caller allowed it and the peripheral is not
            // LOCAL.
            item.setVisible(mAllowUnpair && mPeripheral.getConnectivity() != IPeripheral.Connectivity.LOCAL);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.menu_accessory_details_unpair:
                showUnpairingConfirmationDialog(getActivity(), mPeripheral);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /*  ___        _                  _
     * |_ _|_ __  | |_ ___ _ __ _ __ | |
     *  | || '_ \ | __/ _ \ '__| '_ \| |
     *  | || | | || ||  __/ |  | | | | |
     * |___|_| |_(_)__\___|_|  |_| |_|_|
     *
     */

    /**
     * set the background views of the hierarchy view
     *
     * @param rootview - the parent view
     */
    protected void setBackgroundViews(final View rootview) {
        // add the root background view
        final View rootBackground = rootview.findViewById(R.id.uibase_scrollview_rootview);
        // associate the peripheral to the displayed background
        if (mPeripheral != null) {
            // The map is keyed by peripheral, so updateBackgroundColor only finds a view for this
            // fragment's peripheral.
            mBackgrounds.put(mPeripheral, rootBackground);
        }
    }

    /**
     * Update the online status
     *
     * @param peripheral - Peripheral to update
     */
    protected void updateBackgroundColor(final IPeripheral peripheral) {
        final View background = mBackgrounds.get(peripheral);
        if (background != null) {
            final int color;
            // A peripheral with no status, or any status other than ONLINE, gets the offline
            // color.
            if (peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.ONLINE) {
                color = mBackgroundColorOnline;
            } else {
                color = mBackgroundColorOffline;
            }
            background.setBackgroundColor(color);
        }
    }

    /**
     * Query whether the provided name is already in use by another
     * peripheral or not.
     *
     * @param pUid - the uid of the peripheral being renamed
     * @param name - the name to check for duplicates
     * @return true if another peripheral already uses this name
     */

    private boolean isNameOfAnotherPeriph(String pUid, String name) {
        boolean match = false;
        Collection<IPeripheral> peripherals = PeripheralManager.getInstance().getPeripherals();
        for (IPeripheral p : peripherals) {
            // The comparison is exact and case-sensitive. The peripheral being renamed is skipped
            // by UID, so keeping its own name never counts as a duplicate.
            if (!p.getUid().equals(pUid) && p.getName().equals(name)) {
                match = true;
                break;
            }
        }

        return match;
    }

    private void doRename(String name) {
        // hide keyboard/OK button and defocus edit text
        hideKeyboard(mAccessoryName);
        mRenameOkButton.setVisibility(View.GONE);

        if (mPeripheral != null) {
            // The action bar title changes at once, while the model name changes only when the
            // peripheral applies the request.
            mPeripheral.requestNameChange(name);
            // update action bar with new name immediately
            // instead of waiting for the next update
            getActivity().getActionBar().setTitle(name);
        }

        // Give focus to the fake view to avoid popping-up the soft keyboard.
        mFocusStealer.requestFocus();
    }

    private void showKeyboard(View aViewOfWindow) {
        if (aViewOfWindow != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(aViewOfWindow, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private void hideKeyboard(View aViewOfWindow) {
        if (aViewOfWindow != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(aViewOfWindow.getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    // Unpair Logic
    private void showUnpairingConfirmationDialog(final Context context,
                                                 final IPeripheral peripheral) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.unpair_dialog, null);

        // Add header with accessory name and icon
        UIUtils.buildDialogAccessoryHeader(context, view, peripheral);

        // Add programs if any
        final View progressGroup = view.findViewById(R.id.unpair_dlg_progress_group);
        final View programsGroup = view.findViewById(R.id.unpair_dlg_programs_group);
        final TextView programsMessage = (TextView)programsGroup.findViewById(R.id.unpair_dlg_programs_message);
        final ViewGroup programsList = (ViewGroup)programsGroup.findViewById(R.id.unpair_dlg_programs_list);

        progressGroup.setVisibility(View.VISIBLE);
        programsGroup.setVisibility(View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        if (PeripheralType.RFY_SET.contains(mPeripheral.getType()) == true) {
            builder.setPositiveButton(R.string.unpair, new DialogInterface.OnClickListener() {
                /**
                 * For blinds/shutter, a second dialog with a specific warning message
                 * is shown before the peripheral is really removed.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String msg = context.getResources().getString(R.string.dialog_last_warning_message);
                    msg += "\n\n" + context.getResources().getString(R.string.dialog_last_warning_action);
                    final TextView msgTextView = (TextView) view.findViewById(R.id.unpair_dlg_message);
                    ((ViewGroup) view).removeView(msgTextView);
                    msgTextView.setText(msg);
                    msgTextView.setPadding(UIUtils.dip2px(context, 16), UIUtils.dip2px(context, 8),
                            UIUtils.dip2px(context, 16), UIUtils.dip2px(context, 16));

                    new AlertDialog.Builder(context).setView(msgTextView)
                            .setTitle(R.string.dialog_title_warning)
                            .setPositiveButton(R.string.revoke, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // stop listening for signal strength
                            enableSignalStrengthReport(peripheral, false);
                            peripheral.requestUnpair();
                            exit();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                }
            });
        } else {
            // Standard behavior
            builder.setPositiveButton(R.string.unpair, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // stop listening for signal strength
                    enableSignalStrengthReport(peripheral, false);
                    peripheral.requestUnpair();
                    // quit detail page
                    exit();
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        // The dialog is shown at once with the progress group. The rules query fills in the
        // programs group when it answers.
        final AlertDialog dialog = builder.create();
        dialog.show();

        PeripheralManager.getInstance().queryRulesLinkedToPeripheral(peripheral.getUid(),
                new PeripheralManager.rulesLinkedToPeripheralCb() {
            @Override
            public void onResult(final List<IRule> rules) {
                if (rules.size() == 0) {
                    programsMessage.setText(R.string.no_linked_rules);
                    programsList.setVisibility(View.GONE);
                } else {
                    // One rule selects the singular message; two or more select the plural one.
                    programsMessage.setText(rules.size() == 1
                            ? R.string.dialog_linked_to_rules_single_message
                            : R.string.dialog_linked_to_rules_plural_message);

                    programsList.removeAllViews();
                    for (final IRule rule : rules) {
                        final View item = inflater.inflate(R.layout.accessory_program_item, null);
                        final TextView name = (TextView) item.findViewById(R.id.program_name);
                        name.setText(rule.getName());
                        programsList.addView(item);

                        // A 1 px white separator is added after every rule, including the last
                        // one.
                        final View separator = new View(context);
                        separator.setBackgroundColor(0xffffffff);
                        programsList.addView(separator, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                1));
                    }
                    programsList.setVisibility(View.VISIBLE);

                }
                progressGroup.setVisibility(View.GONE);
                programsGroup.setVisibility(View.VISIBLE);
            }
        });
    }

    /*  ____
     * / ___|_ __ ___  _   _ _ __  ___
     *| |  _| '__/ _ \| | | | '_ \/ __|
     *| |_| | | | (_) | |_| | |_) \__ \
     * \____|_|  \___/ \__,_| .__/|___/
     *                      |_|
     */

    private void addAllGroups(final Context context) {
        // programs
        groups.addAll(PeripheralManager.getInstance().getGroups());
        // The three arrays run parallel to groups. Index i is list position i, the group's display
        // name, its state when the list was built, and its current check state.
        mGroupNames = new String[groups.size()];
        mGroupCheckInitialStatus = new boolean[groups.size()];
        mGroupCheckFinalStatus = new boolean[groups.size()];
        // fill arrays
        for (int i = 0;  i < mGroupNames.length; i++) {
            mGroupNames[i] = groups.get(i).getDisplayName(context);
            mGroupCheckInitialStatus[i] = groups.get(i).involvesPeripheral(mPeripheral);
            mGroupCheckFinalStatus[i] = mGroupCheckInitialStatus[i];
        }
    }

    private void performGroupsChanges() {
        // prepare user result
        toastMessageClear();

        // make 2 lists to perform actions, one for creation and one for deletion
        ArrayList<IGroup> groupsToCreate = new ArrayList<IGroup>();
        ArrayList<IGroup> groupsToDelete = new ArrayList<IGroup>();

        // Only rows whose current state differs from the last applied state produce work. Example:
        // initial {true, false}, final {true, true} creates an element in group 1 only.
        for (int n = 0; n < mGroupCheckFinalStatus.length; n++) {
            // if before != after
            if (mGroupCheckFinalStatus[n] != mGroupCheckInitialStatus[n]) {
                // if after
                if ( mGroupCheckFinalStatus[n] ) {
                    // add
                    groupsToCreate.add(groups.get(n));
                } else {
                    // remove
                    groupsToDelete.add(groups.get(n));
                }
                // update previous state ready for next modification
                mGroupCheckInitialStatus[n] = mGroupCheckFinalStatus[n];
            }
        }

        // check possible uiElements to create
        final List<String> params = Lists.newArrayList();
        if (mPeripheral == null) {
            throw new IllegalArgumentException("Need to have mPeripheral");
        }

        final List<UiElementType> types = UiElementType.getUiElementTypeForPeripheral(mPeripheral);
        params.add(mPeripheral.getUid());

        // create
        if (groupsToCreate.size() > 0) {
            for (final UiElementType type : types) {
                for (final IGroup g : groupsToCreate) {
                    final UiElement uiElement = UiElementFactory.create(type.type(), params, UiElement.randomId());
                    if (uiElement != null) {
                        Log.d(TAG, "Create "+type.type()+" in "+g);
                        g.addUiElement(uiElement);
                        // prepare a toast with info for the user
                        toastMessageAdd(g);
                    }
                }
            }
        }

        // delete
        for (final IGroup g : groupsToDelete) {

            ArrayList<UiElement> toDelete = new ArrayList<UiElement>();

            // Matches are collected first and removed afterwards, so the display list is not
            // changed while it is being iterated.
            for (UiElement ui : g.getDisplayList()) {
                if (ui.involvesPeripheral(mPeripheral)) {
                    for (UiElementType type : types) {
                        if (ui.getType().equals(type)) {
                            toDelete.add(ui);
                        } else if (types.size() == 1) {
                            String error = "Removing item from group doesn't handle this type yet: "
                                    + ui.getType().type();
                            Log.e(TAG, error);
                        }
                    }
                }
            }

            // we can only remove what involves periph
            for (UiElement ui : toDelete) {
                Log.d(TAG, "Delete " + ui.getType().toString().toLowerCase()
                        + " from " + g);
                g.removeUiElement(ui);

                // prepare a toast with info for the user
                toastMessageRemove(g);
            }
        }

        // Toast for removal & addition
        toastMessageShow();
    }

    private String mToastMessage;

    private void toastMessageClear() {
        mToastMessage = "";
    }
    private void toastMessageRemove(IGroup g) {
        if (mToastMessage.length() > 0) {
            mToastMessage += "\n";
        }
        // Each entry is the resource pattern formatted with the group's display name. Entries are
        // separated by newlines, and the toast is skipped when nothing changed.
        mToastMessage += String.format(getString(R.string.accessory_removed_from_group),
                           g.getDisplayName(getActivity()));
    }
    private void toastMessageAdd(IGroup g) {
        if (mToastMessage.length() > 0) {
            mToastMessage += "\n";
        }
        mToastMessage += String.format(getString(R.string.accessory_added_to_group),
                           g.getDisplayName(getActivity()));
    }
    private void toastMessageShow() {
        // display
        if (mToastMessage.length() > 0) {
            Toast.makeText(getActivity(), mToastMessage, Toast.LENGTH_SHORT).show();
        }
    }



    // Accessory status
    private static final String MAX_SIZE_PORT_NUMBER = "00000";
    private EditText mAccessoryName;
    // the max with for accessory name (see onCreateView())
    private int mAccessoryNameMaxWidth = -1;
    private TextView mBatteryText;
    private ImageView mBatteryIcon;
    private TextView mStatusText;
    private ImageView mStatusIcon;
    private TextView mVersionText;
    // Rename
    private Button mRenameOkButton;
    // Persistence
    private SparseIntArray mPersistenceValues;
    // To avoid a useless set of persistence, when the peripheral is notified of a changed value
    private int mLastSyncedPersistenceSelection = -1;
    // last set value for persistence to check if the set was applied
    private int mLastPersistenceSet = -1;
    private Spinner mPersistenceSpinner;
    // Connection
    private IPeripheral.Status mPreviousConnectionStatus;
    // Signal strength
    private static final int SIGNAL_VERY_GOOD_THRESHOLD = 0;
    private static final int SIGNAL_GOOD_THRESHOLD = -61;
    private static final int SIGNAL_MEDIUM_THRESHOLD = -71;
    private static final int SIGNAL_LOW_THRESHOLD = -90;
    /**
     * This value marks a missing reading. It is used when the feature, the signal or the latest
     * sample is absent.
     */
    private static final int SIGNAL_UNKNOWN_VALUE = -128;
    private TextView mSignalStrengthText;
    private TextView mSignalQualityText;
    private int mSignalVeryGoodColor;
    private int mSignalGoodColor;
    private int mSignalMediumColor;
    private int mSignalLowColor;
    private int mSignalVeryLowColor;
    private int mSignalUnknownColor;
    // Switch led progress
    private static final int SWITCH_LED_IDLE = 0;
    private static final int SWITCH_LED_WAITING = 1;
    private static final int SWITCH_LED_DONE = 2;
    /**
     * This constant is the message code the handler checks. DELAY_LED_SWITCHED_ON is in
     * milliseconds.
     */
    private static int MSG_LED_SWITCHED_OFF = 974;
    private static int DELAY_LED_SWITCHED_ON = 5000;
    private Button mSwitchLedButton;
    private ProgressBar mSwitchLedProgress;
    private TextView mSwitchLedWaiting;
    private TextView mSwitchLedDone;
    // To turn off the Switch on LED message after the given delay.
    private Handler mHandler;
    // Port static configuration
    private static final String UNKNOWN_VALUE_STRING = "--";
    private CheckBox mStaticPortCheckBox;
    private TextView mStaticPortText;
    private EditText mStaticPortNumber;

    /**
     * Update the accessory status.
     *
     * @param peripheral - Peripheral to update
     */
    private void updateAccessoryStatus(final IPeripheral peripheral) {
        // A section is only made visible when all its views were looked up in onCreateView. The
        // visibility check keeps the update away from views that were never assigned, for example
        // the battery views of a non-BLE peripheral.
        if (mAccessoryStatus.getVisibility() == View.VISIBLE) {
            // Battery
            UIUtils.updateBatteryStatus(mContext, mBatteryIcon, mBatteryText, peripheral);
            // Status
            mStatusText.setText(peripheral.getStatus().getDisplayName(mContext));
            // FIXME: grey out when no battery...
            mStatusIcon.setAlpha(1.0f);
            // Version
            String version = UIUtils.getAccessoryVersion(peripheral);
            if (version.isEmpty()) {
                // no version info
                mVersionText.setVisibility(View.GONE);
            } else {
                mVersionText.setText(version);
                mVersionText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update the connection status of the peripheral
     *
     * @param peripheral - Peripheral to update
     */
    private void updateConnectionStatus(final IPeripheral peripheral) {
        // As in the other update methods, a hidden section means the views below were never
        // assigned.
        if (mAccessoryConnection.getVisibility() == View.VISIBLE) {
            final IPeripheral.Status currentStatus = peripheral.getStatus();

            // Button LED and progress activated only if the accessory is online.
            mSwitchLedButton.setEnabled(currentStatus == IPeripheral.Status.ONLINE);

            // enable signal strength immediately after the node goes online.
            if (mPreviousConnectionStatus != IPeripheral.Status.ONLINE &&
                currentStatus == IPeripheral.Status.ONLINE) {
                // enable signal strength report
                enableSignalStrengthReport(peripheral, true);
            }
            // save current connection status for next update test
            mPreviousConnectionStatus = currentStatus;

            // Offline always shows the grey offline text, whatever signal was last reported.
            if (currentStatus != IPeripheral.Status.ONLINE) {
                displayAccessoryOffline();
            } else {
                // display the current signal strength
                if (peripheral.hasFeature(FeatureType.SIGNAL_STRENGTH)) {
                    final ISignalStrengthFeature signalStrengthFeature =
                            (ISignalStrengthFeature)peripheral.getFeature(FeatureType.SIGNAL_STRENGTH);
                    if (signalStrengthFeature.hasSignal()) {
                        final TimedInt timedSignalStrength = signalStrengthFeature.getLatestSignal();
                        // A missing sample falls back to the unknown display instead of showing a
                        // number.
                        final int signalStrength = timedSignalStrength != null
                             ? timedSignalStrength.getValue()
                             : SIGNAL_UNKNOWN_VALUE;
                        // display signal strength
                        displaySignalStrength(signalStrength);
                    } else {
                        displaySignalStrength(SIGNAL_UNKNOWN_VALUE);
                    }
                } else {
                    displaySignalStrength(SIGNAL_UNKNOWN_VALUE);
                }
            }
        }
    }

    /**
     * Update the persistence selected
     *
     * @param peripheral - Peripheral to update
     */
     private void updatePersistenceSelected(final IPeripheral peripheral) {
        // Only PRESENCE_BALL shows this section, and only then are mPersistenceValues and the
        // spinner created.
        if (mAccessoryPersistence.getVisibility() == View.VISIBLE) {
            final IPresenceFeature feature =
                    (IPresenceFeature)peripheral.getFeature(FeatureType.PRESENCE);
            if (null != feature) {
                // Updating the selection before a user change is applied would lose the
                // user selection, so only sync when no set is pending or it was applied
                if (mLastPersistenceSet == -1 || mLastPersistenceSet == feature.getConfigurationTimer()) {
                    // reset the info, new selection will be a user selection
                    mLastPersistenceSet = -1;
                    // update the spinner with model value
                    mLastSyncedPersistenceSelection = mPersistenceValues.indexOfValue(
                                    feature.getConfigurationTimer());
                    // The marker is stored before setSelection so that the onItemSelected call
                    // this selection triggers sees it and skips sending the value back to the
                    // peripheral.
                    mPersistenceSpinner.setSelection(mLastSyncedPersistenceSelection);
                }
            }
        }
    }

    /**
     * Update the static port configuration
     *
     * @param peripheral - Peripheral to update
     */
    private void updateStaticPortConfig(final IPeripheral peripheral) {
        // Only FOSCAM_NET peripherals show this section and assign the port views.
        if (mAccessoryPortConfig.getVisibility() == View.VISIBLE) {
            // display the current static port configuration
            final ILiveViewFeature liveViewFeature = (ILiveViewFeature)peripheral.
                    getFeature(FeatureType.LIVEVIEW);
            // The model value is not applied while the user is editing the port number.
            if (liveViewFeature != null && !mStaticPortNumber.hasFocus()) {
                final int portNumber = liveViewFeature.getStaticRemotePortConfig();
                // A port of 0 or below counts as no static port. setChecked runs the checkbox
                // listener when the state changes, so an update that unchecks the box also clears
                // the field and sends -1.
                mStaticPortCheckBox.setChecked(portNumber > 0);
                mStaticPortNumber.setText(portNumber > 0 ? String.valueOf(portNumber): "");
            }
            // panel enabled only if the accessory is online.
            mStaticPortCheckBox.setEnabled(peripheral.getStatus() == IPeripheral.Status.ONLINE);
            mStaticPortText.setEnabled(peripheral.getStatus() == IPeripheral.Status.ONLINE);
            // The number field is editable only when the peripheral is online and the box is
            // checked.
            mStaticPortNumber.setEnabled(peripheral.getStatus() != IPeripheral.Status.ONLINE ? false
                    : mStaticPortCheckBox.isChecked());
        }
    }

    /**
     * Apply the static port configuration
     *
     * @param peripheral - Peripheral to update
     * @param portNumber - Static port number
     */
    private void applyStaticPortConfig(final IPeripheral peripheral, int portNumber) {
        // change configuration only if we have it
        if (peripheral.getStatus() == IPeripheral.Status.ONLINE &&
            peripheral.hasFeature(FeatureType.LIVEVIEW)) {
            final ILiveViewFeature liveViewFeature = (ILiveViewFeature)peripheral.
                    getFeature(FeatureType.LIVEVIEW);
            liveViewFeature.setStaticRemotePortConfig(portNumber);
        }
    }
    /**
     * Check the show state result and take action if requested
     *
     * @param peripheral - Peripheral to update
     */
    private void checkShowStateResult(final IPeripheral peripheral) {
        // Check if switch On + Off Led is waiting for update
        if (peripheral.hasFeature(FeatureType.HWACTION)) {
            final IHwActionFeature hwAction = (IHwActionFeature)
                    peripheral.getFeature(FeatureType.HWACTION);
            // A result of 0 with a request pending means success, and a positive result means
            // failure. Other values, or any result arriving without a pending request, leave the
            // state unchanged.
            if (hwAction.getLatestShowStateResult() == 0 && mWaitingForLedSwitching) {
                // notify the user that the switching success
                setSwitchLedState(SWITCH_LED_DONE);
                // Switch back to Idle state, should be off.
                mHandler.sendEmptyMessageDelayed(MSG_LED_SWITCHED_OFF, DELAY_LED_SWITCHED_ON);
                // reset switching state
                mWaitingForLedSwitching = false;
            } else if (hwAction.getLatestShowStateResult() > 0 && mWaitingForLedSwitching) {
                // switching error
                setSwitchLedState(SWITCH_LED_IDLE);
                // reset switching state
                mWaitingForLedSwitching = false;
            }
        }
    }

    /**
     * Check the signal strength status and take action if requested
     *
     * @param peripheral - Peripheral to update
     */
    private void checkSignalStrengthStatus(final IPeripheral peripheral) {
        if (peripheral.hasFeature(FeatureType.SIGNAL_STRENGTH)) {
            final ISignalStrengthFeature signalStrengthFeature =
                    (ISignalStrengthFeature)peripheral.getFeature(FeatureType.SIGNAL_STRENGTH);
            switch (signalStrengthFeature.getReportStatus()) {
                // The report is switched on again after a timeout, so the displayed value keeps
                // refreshing while the page is open.
                case REQ_TIMEOUT_REACHED:
                    // reactivate report
                    enableSignalStrengthReport(peripheral, true);
                    break;
                default:
                    // nothing to do
                    break;
            }
        }
    }

    /**
     * Enable signal strength report.
     *
     * @param peripheral - Peripheral to update
     * @param enable - Enable signal strength if true otherwise disable
     */
    private void enableSignalStrengthReport(final IPeripheral peripheral, boolean enable) {
        // enable signal strength only if the accessory is online.
        if (peripheral.getStatus() == IPeripheral.Status.ONLINE &&
            peripheral.hasFeature(FeatureType.SIGNAL_STRENGTH)) {
            final ISignalStrengthFeature signalStrengthFeature =
                    (ISignalStrengthFeature)peripheral.getFeature(FeatureType.SIGNAL_STRENGTH);
            if (enable) {
                signalStrengthFeature.enableReport(true, 1);
            } else {
                signalStrengthFeature.enableReport(false, 0);
            }
        }
    }

    /**
     * Display a new signal strength on the hmi.
     *
     * @param signalStrength - The new signal strength
     */
    private void displaySignalStrength(int signalStrength) {
        int color = mSignalUnknownColor;
        int qualityId = R.string.signal_unknown;
        String text = UNKNOWN_VALUE_STRING;

        // The comparisons are strict, so a value equal to a threshold falls into the lower band.
        // Examples: -60 is good, -61 is medium, -75 is low, -90 is very low. SIGNAL_UNKNOWN_VALUE
        // is never classified and shows "--".
        if (signalStrength != SIGNAL_UNKNOWN_VALUE) {
            if (signalStrength > SIGNAL_VERY_GOOD_THRESHOLD) {
                color = mSignalVeryGoodColor;
                qualityId = R.string.signal_very_good;
            } else if (signalStrength > SIGNAL_GOOD_THRESHOLD) {
                color = mSignalGoodColor;
                qualityId = R.string.signal_good;
            } else if (signalStrength > SIGNAL_MEDIUM_THRESHOLD) {
                color = mSignalMediumColor;
                qualityId = R.string.signal_medium;
            } else if (signalStrength > SIGNAL_LOW_THRESHOLD) {
                color = mSignalLowColor;
                qualityId = R.string.signal_low;
            } else {
                color = mSignalVeryLowColor;
                qualityId = R.string.signal_very_low;
            }
            text = String.valueOf(signalStrength);
        }
        //Signal value and quality are displayed with the same color
        mSignalStrengthText.setText(text);
        mSignalStrengthText.setTextColor(color);
        mSignalQualityText.setText(qualityId);
        mSignalQualityText.setTextColor(color);
    }

    /**
     * Display signal status in grey when the accessory is offline.
     */
    private void displayAccessoryOffline() {
        mSignalStrengthText.setText(UNKNOWN_VALUE_STRING);
        mSignalStrengthText.setTextColor(mSignalUnknownColor);
        mSignalQualityText.setText(R.string.signal_offline);
        mSignalQualityText.setTextColor(mSignalUnknownColor);
    }

    /**
     * Set the switch led state (show state).
     *
     * @param state - The switch led progress state (idle, waiting or done). The button is
     *                visible only when idle.
     */
    private void setSwitchLedState(int state) {
        // INVISIBLE rather than GONE keeps each view's space, so the row does not change size
        // between states. The button is visible only when idle.
        switch (state) {
            case SWITCH_LED_IDLE:
                mSwitchLedButton.setVisibility(View.VISIBLE);
                mSwitchLedProgress.setVisibility(View.INVISIBLE);
                mSwitchLedWaiting.setVisibility(View.INVISIBLE);
                mSwitchLedDone.setVisibility(View.INVISIBLE);
                break;
            case SWITCH_LED_WAITING:
                mSwitchLedButton.setVisibility(View.INVISIBLE);
                mSwitchLedProgress.setVisibility(View.VISIBLE);
                mSwitchLedWaiting.setVisibility(View.VISIBLE);
                mSwitchLedDone.setVisibility(View.INVISIBLE);
                break;
            case SWITCH_LED_DONE:
                mSwitchLedButton.setVisibility(View.INVISIBLE);
                mSwitchLedProgress.setVisibility(View.INVISIBLE);
                mSwitchLedWaiting.setVisibility(View.INVISIBLE);
                mSwitchLedDone.setVisibility(View.VISIBLE);
                break;
        }
    }
}
