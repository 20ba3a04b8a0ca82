/*
 * Shows one peripheral's live camera stream and the controls that drive it, looked up by the "uid"
 * argument through PeripheralManager. The fragment listens for peripheral updates: each update
 * refreshes the control panel (pan/tilt arrows, zoom, preset positions, stream and LED spinners)
 * from the camera-control feature, and refreshes the action bar's picture and video progress and
 * error popup. User input goes the other way: arrow presses, drags on the video frame, list taps
 * and spinner picks become calls on the camera-control feature. The live view is created in
 * onCreateView, started in onResume, stopped in onPause and destroyed in onDestroyView. Fullscreen
 * mode hides the control panel and survives recreation through the saved instance state.
 */
package com.raltatro.athome.center.ui.liveview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFoscamFeature;
import com.raltatro.athome.center.model.IFoscamFeature.CamCapabilities;
import com.raltatro.athome.center.model.IFoscamFeature.FoscamRequestType;
import com.raltatro.athome.center.model.ILiveViewFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.IPeripheral.Status;
import com.raltatro.athome.center.model.IPictureFeature;
import com.raltatro.athome.center.model.IPictureFeature.IPictureStatus;
import com.raltatro.athome.center.model.IVideoFeature;
import com.raltatro.athome.center.model.IVideoFeature.IVideoStatus;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.impl.CameraControlAndSettings.CamLedMode;
import com.raltatro.athome.center.model.impl.CameraControlAndSettings.CamMoveDirection;
import com.raltatro.athome.center.model.impl.CameraControlAndSettings.CamZoom;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.impl.VideoStreamParams;
import com.raltatro.athome.center.R;

import java.util.ArrayList;
import java.util.List;

public class CameraLiveViewFragment
    extends Fragment
    implements PeripheralUpdateListener, LiveView.ProgressCb {
    /**
     * Log tag shared by this class and its nested touch managers.
     */
    private static final String TAG                 = "CameraLiveViewFragment";
    /**
     * Sentinel for "no picture or video request in progress". It differs from a progress of 0,
     * which still keeps the progress action view in the menu but hidden.
     */
    private static final int    PROGRESS_NONE       = -1;

    /**
     * Interval between repeated moves while an arrow is held. A press lasting about 1.2 s gives
     * moves at roughly 0, 500 and 1000 ms.
     */
    private static final int    MOVE_AUTO_REPEAT_PERIOD_MS = 500; //ms

    /**
     * Looked up from the "uid" argument in onCreate and stays null when the argument or the
     * peripheral is missing; most refresh paths check it before use.
     */
    private IPeripheral   mPeripheral;
    /**
     * Non-null only when the peripheral has the live-view feature. Its connection info feeds
     * mCameraLiveView, and onDestroy uses it to request the live-view state off.
     */
    private ILiveViewFeature mLiveViewFeature;
    /**
     * Non-null only when the peripheral has the camera-control feature. The touch managers and the
     * LED and stream listeners all send commands through it.
     */
    private IFoscamFeature mFoscamFeature;

    private Spinner mStreamSpinner;
    private Spinner          mLedSpinner;
    private ViewGroup        mLedGroup;
    private ViewGroup        mStreamGroup;
    private ViewGroup        mZoomGroup;
    private ViewGroup        mPositionGroup;

    private ProgressBar      mProgressBar;

    private View             mControlPanel;
    private FrameLayout      mFrameView;

    private LiveView         mCameraLiveView;

    /**
     * Holds the eight arrow views so listeners and visibility can be applied to all at once. It is
     * cleared in onDestroyView, so a recreated view does not add the arrows a second time.
     */
    private ArrayList<View>   mArrows = new ArrayList<>(8);
    private View              mLeftArrow;
    private View              mRightArrow;
    private View              mUpArrow;
    private View              mDownArrow;
    private View              mTopLeftArrow;
    private View              mTopRightArrow;
    private View              mBottomLeftArrow;
    private View              mBottomRightArrow;
    private View              mZoomIn;
    private View              mZoomOut;
    private ListView          mPositionList;

    private View              mPopupError;
    private TextView          mPopupErrorText;
    /**
     * Runs once when the error popup is dismissed, so the feature that raised the error can reset
     * its error status. Each new popup replaces it.
     */
    private Runnable          mPopupErrorDiscardRunnable;

    /**
     * Restored from the saved state in onCreateView. It decides both the control panel's
     * visibility and which fullscreen menu item is visible.
     */
    private boolean mFullscreenMode;
    /**
     * Tracks whether capability-based visibility has been applied to the current view.
     * onDestroyView resets it, so a new view hierarchy gets its visibility applied again.
     */
    private boolean mCapabilitiesReceived = false;

    /**
     * Last picture progress, or PROGRESS_NONE. onPrepareOptionsMenu reads it to decide whether the
     * take-picture item shows a progress action view.
     */
    private int               mPictureProgress = PROGRESS_NONE;
    private View              mActionbarPictureProgressGroup = null;
    /**
     * Non-null only while the menu was built with the picture progress action view.
     * updatePeripheralInfo uses this to choose between updating the text in place and invalidating
     * the menu.
     */
    private TextView          mActionbarPictureProgressTv = null;

    /**
     * Video counterpart of mPictureProgress, handled the same way.
     */
    private int               mVideoProgress = PROGRESS_NONE;
    private View              mActionbarVideoProgressGroup = null;
    /**
     * Non-null only while the take-video item carries the progress action view, mirroring the
     * picture fields.
     */
    private TextView          mActionbarVideoProgressTv = null;

    /**
     * Built in onCreate, before any view exists, so the listeners can be attached as soon as
     * onCreateView finds the arrows and the frame.
     */
    private ArrowPressManager mArrowPressManager;
    private DragManager       mDragManager;

    /**
     * Filled from the feature's video stream parameters in updateViewsWithParams. Its items'
     * indexes are sent back when the user picks a stream.
     */
    ArrayAdapter<VideoStreamParams> mStreamAdapter;

    /**
     * Resolves the peripheral and its optional features once per fragment instance. It registers
     * for updates only when at least one of the two features exists, which is the same condition
     * onDestroy uses to unregister.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            String uid = arguments.getString("uid");
            if (uid != null) {
                boolean needListen = false;
                mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);

                if (mPeripheral != null && mPeripheral.hasFeature(FeatureType.LIVEVIEW)) {
                    needListen = true;
                    mLiveViewFeature = (ILiveViewFeature) mPeripheral.getFeature(FeatureType.LIVEVIEW);
                }

                if (mPeripheral != null && mPeripheral.hasFeature(FeatureType.FOSCAM)) {
                    needListen = true;
                    mFoscamFeature = (IFoscamFeature) mPeripheral.getFeature(FeatureType.FOSCAM);
                }

                if (needListen) {
                    mPeripheral.registerPeripheralUpdateListener(this);
                }
            }
        }

        // Both managers are created even when the camera-control feature is null. DragManager
        // checks for null before moving.
        mArrowPressManager = new ArrowPressManager(mFoscamFeature, MOVE_AUTO_REPEAT_PERIOD_MS);
        mDragManager = new DragManager(mFoscamFeature);
    }

    /**
     * Builds the control panel and the live view. The error popup views are looked up before
     * updatePeripheralInfo, because that call may show the popup, and the stream adapter exists
     * before updateViewsWithParams fills it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_liveview, container, false);

        mZoomOut = v.findViewById(R.id.foscam_zoom_out);
        // Each tap sends a single zoom step; taps are ignored when the peripheral has no
        // camera-control feature.
        mZoomOut.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFoscamFeature != null) {
                        mFoscamFeature.doZoom(CamZoom.ZOOM_OUT);
                    }
                }
            });

        mZoomIn = v.findViewById(R.id.foscam_zoom_in);
        mZoomIn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFoscamFeature != null) {
                        mFoscamFeature.doZoom(CamZoom.ZOOM_IN);
                    }
                }
            });

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);

        mLeftArrow = v.findViewById(R.id.foscam_go_left);
        mRightArrow = v.findViewById(R.id.foscam_go_right);
        mUpArrow = v.findViewById(R.id.foscam_go_top);
        mDownArrow = v.findViewById(R.id.foscam_go_bottom);
        mTopLeftArrow = v.findViewById(R.id.foscam_go_topleft);
        mTopRightArrow = v.findViewById(R.id.foscam_go_topright);
        mBottomLeftArrow = v.findViewById(R.id.foscam_go_bottomleft);
        mBottomRightArrow = v.findViewById(R.id.foscam_go_bottomright);
        mArrows.add(mLeftArrow);
        mArrows.add(mRightArrow);
        mArrows.add(mUpArrow);
        mArrows.add(mDownArrow);
        mArrows.add(mTopLeftArrow);
        mArrows.add(mTopRightArrow);
        mArrows.add(mBottomLeftArrow);
        mArrows.add(mBottomRightArrow);
        mPositionList = (ListView) v.findViewById(R.id.foscam_position_list);
        mStreamSpinner = (Spinner) v.findViewById(R.id.foscam_stream_spinner);
        mLedSpinner = (Spinner) v.findViewById(R.id.foscam_led_spinner);

        mProgressBar.setVisibility(View.GONE);

        mZoomGroup = (ViewGroup)v.findViewById(R.id.foscam_zoom_group);
        mPositionGroup = (ViewGroup)v.findViewById(R.id.foscam_position_group);
        mStreamGroup = (ViewGroup)v.findViewById(R.id.foscam_stream_group);
        mLedGroup = (ViewGroup)v.findViewById(R.id.foscam_led_group);

        // One shared ArrowPressManager serves all eight arrows; it tells them apart by view id
        // through getDirectionFromArrowView.
        for (View arrow : mArrows) {
            arrow.setOnTouchListener(mArrowPressManager);
        }
        // Rows are PresetPositionAdapter items. A tap runs the item's short-press action, and
        // every item built by the adapter has one.
        mPositionList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PresetPositionAdapter.Item item = (PresetPositionAdapter.Item) parent.getAdapter().getItem(position);
                    if (item.mShortPressRunnable != null) {
                        item.mShortPressRunnable.run();
                    }
                }
            });
        // Returning false when the item has no long-press action (the center and save rows) leaves
        // the long press unconsumed by this listener.
        mPositionList.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    PresetPositionAdapter.Item item = (PresetPositionAdapter.Item) parent.getAdapter().getItem(position);
                    if (item.mLongPressRunnable != null) {
                        item.mLongPressRunnable.run();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        mStreamAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_title);
        mStreamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStreamSpinner.setAdapter(mStreamAdapter);
        // The selected item's own index is sent, not the spinner position, so the spinner order
        // does not have to match the camera's stream numbering.
        mStreamSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mFoscamFeature != null) {
                        VideoStreamParams params = (VideoStreamParams) parent.getItemAtPosition(position);
                        mFoscamFeature.selectStream(params.getIndex());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // nothing to do
                }
            });

        mLedSpinner.setAdapter(getLedSpinnerAdapter(true));
        // Spinner positions map to modes as 0 = off, 1 = on, 2 = auto, the same mapping
        // updateViewsWithParams uses when it selects an entry. Any other position falls to the
        // default branch and means off.
        mLedSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CamLedMode mode = CamLedMode.LED_MODE_AUTO;
                    switch (position) {
                    case 1:
                        mode = CamLedMode.LED_MODE_MANUAL_ON;
                        break;
                    case 2:
                        mode = CamLedMode.LED_MODE_AUTO;
                        break;
                    default:
                        mode = CamLedMode.LED_MODE_MANUAL_OFF;
                        break;
                    }
                    // The equality check keeps a programmatic selection that already matches the
                    // camera's mode from sending that mode back.
                    if (mFoscamFeature != null) {
                        if (mFoscamFeature.getLedMode() != mode) {
                            mFoscamFeature.setLedMode(mode);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // nothing to do
                }
            });

        // specially dedicated to error messages
        mPopupError = v.findViewById(R.id.popup_error);
        mPopupError.setVisibility(View.GONE);
        // Tapping the popup dismisses it and runs its discard action, which resets the error on
        // the feature that reported it.
        mPopupError.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    discardErrorPopup();
                }
            });
        mPopupErrorText = (TextView) mPopupError.findViewById(R.id.text);

        // Runs after the popup views are bound, since it may show the error popup straight away.
        updatePeripheralInfo();

        if (savedInstanceState != null) {
            mFullscreenMode = savedInstanceState.getBoolean("mFullscreenMode");
        }

        setHasOptionsMenu(true);

        // frameView will contain the liveview
        mFrameView = (FrameLayout)v.findViewById(R.id.liveview_container);
        // A drag over the video area pans the camera by an amount relative to the frame size; see
        // DragManager.
        mFrameView.setOnTouchListener(mDragManager);

        mControlPanel = v.findViewById(R.id.foscam_controls);

        // size put to 200,200 as an initial dimension
        mCameraLiveView = new FoscamLiveView(this.getActivity(), 200, 200);

        if (mLiveViewFeature != null) {
            LiveViewConnectionInfo connectionInfo = mLiveViewFeature.getStreamConnectionInfo();
            // Only valid connection info is passed; otherwise the live view keeps none until
            // onResume reads the info again.
            if (connectionInfo.isValid()) {
                mCameraLiveView.setConnectionInfo(connectionInfo.clone());
            }
        }

        FrameLayout.LayoutParams paramsLiveView;
        // Add the view in the frame layout for the liveview
            paramsLiveView= new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The live view is centered in the frame and keeps its own wrap-content size.
        mFrameView.addView(mCameraLiveView, paramsLiveView);
        // register itself to get information about LiveView progress and error
        mCameraLiveView.registerProgressCb(this);

        // then initialise liveview
        if (!mCameraLiveView.init()) {
        }

        // Applies the current feature state to the controls, then applies the restored fullscreen
        // flag to the panel and the menu.
        updateViewsWithParams();
        updateFullscreenModeUi();
        return v;
    }

    /**
     * With auto mode disabled the spinner loads a shorter array, so off and on keep positions 0
     * and 1 and position 2 is not offered.
     */
    private SpinnerAdapter getLedSpinnerAdapter(boolean enableAutoMode) {
        // creating adapter for spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                            this.getActivity(),
                            enableAutoMode ? R.array.foscam_led_modes : R.array.foscam_led_modes_no_auto,
                            R.layout.spinner_title
                        );

        // dropdown/popup view
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    /** Shows an error popup with provided messages.
     *  @param messageId Resource id of the first log line. Can be a simple message.
     *  @param messageDetailId Resource id with more details for error messages.
     *  A common use is messageId is a generic error like "An error occured"
     *  and messageDetailId is "No battery","No SD card".
     *  Hint: use R.string in resId parameter.
     */
    private void showErrorPopup(int messageId, int messageDetailId, Runnable discardRunnable) {
        int visibility = mPopupError.getVisibility();
        if (messageDetailId == 0) {
            mPopupErrorText.setText(messageId);
        } else {
            Activity c = getActivity();
            if (c != null) {
                String mainMsg = c.getString(messageId);
                String detailMsg= c.getString(messageDetailId);
                mPopupErrorText.setText(mainMsg+"\n"+detailMsg);
            } else {
                mPopupErrorText.setText(messageId);
            }
        }
        if (visibility != View.VISIBLE) {
            mPopupError.setAlpha(0f);
            mPopupError.setVisibility(View.VISIBLE);
            mPopupError.animate().alpha(1);
        }
        mPopupErrorDiscardRunnable = discardRunnable;
    }

    /**
     * Nulling the runnable after it runs keeps a second dismiss, such as a tap after taking a
     * picture, from resetting the error twice.
     */
    private void discardErrorPopup() {
        mPopupError.setVisibility(View.GONE);
        if (mPopupErrorDiscardRunnable != null) {
            mPopupErrorDiscardRunnable.run();
            mPopupErrorDiscardRunnable = null;
        }
    }

    /**
     * Refreshes the action bar title, the error popup and the picture and video progress. It reads
     * the PICTURE and VIDEO features without a null check, so it relies on the peripheral
     * providing both. Each request status leads to one of three states. Ongoing updates the
     * progress text in place, or rebuilds the menu if no progress view exists yet. Completed or
     * returning-idle keeps a progress value but hides the group. Any other status sets
     * PROGRESS_NONE and rebuilds the menu if a progress view still exists.
     */
    private void updatePeripheralInfo() {
        if (mPeripheral != null) {
            // show name on action bar
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle(mPeripheral.getName());

            boolean ongoingBatteryError = false;

            // update take picture
            final IPictureFeature feature = (IPictureFeature) mPeripheral.getFeature(FeatureType.PICTURE);
            IPictureStatus status = feature.getStatus();
            RequestStatus reqPicStatus = feature.getReqStatus();
            Log.d(TAG, "updatePeripheralInfo reqPicStatus=" + reqPicStatus + " | isError=" + status.isError());
            if (status.isError()) {
                // show error if there is no battery error popup already displayed. Battery error popup must not be hidden or closed others error popups
                if (ongoingBatteryError) {
                    Log.d(TAG, "status.isError() true - not displayed because there is already a battery error");
                    feature.resetErrorStatus();
                } else {
                    Log.d(TAG, "status.isError() true - showErrorPopup()");
                    // The runnable resets the picture error only when the popup is dismissed, so
                    // the error stays set while the user can see it.
                    showErrorPopup(R.string.error_occured, status.getErrorId() , new Runnable() {
                        @Override
                        public void run() {
                            feature.resetErrorStatus();
                        }
                    });
                }
            }
            // The value is formatted as "%2d", which pads to two characters: a progress of 7 shows
            // " 7". The group is visible only for progress above 0.
            if (reqPicStatus==RequestStatus.REQ_ONGOING) {
                mPictureProgress = status.getProgress();
                if (mActionbarPictureProgressTv != null) {
                    mActionbarPictureProgressTv.setText(String.format("%2d", mPictureProgress));
                    mActionbarPictureProgressGroup.setVisibility(mPictureProgress > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    // take_picture item was not created, ask to recreate menu
                    getActivity().invalidateOptionsMenu();
                }
            } else if (reqPicStatus==RequestStatus.REQ_COMPLETED || reqPicStatus==RequestStatus.REQ_RETURNING_IDLE) {
                // request is over
                if (reqPicStatus==RequestStatus.REQ_RETURNING_IDLE) {
                    mPictureProgress = 0;
                } else {
                    mPictureProgress = status.getProgress();
                }
                if (mActionbarPictureProgressTv != null) {
                    mActionbarPictureProgressGroup.setVisibility(View.INVISIBLE);
                } else {
                    // take_picture item was not created, ask to recreate menu
                    getActivity().invalidateOptionsMenu();
                }
            } else {
                // other states resets progress
                // takepicture item will be recreated on next menu creation.
                mPictureProgress = PROGRESS_NONE;
                if (mActionbarPictureProgressTv != null) {
                    // change to normal TAKE_PICTURE item (not actionview only)
                    // otherwise mActionbarPictureProgressTv will remain filled and updated
                    getActivity().invalidateOptionsMenu();
                }
            }

            // update take video
            final IVideoFeature vidFeature = (IVideoFeature) mPeripheral.getFeature(FeatureType.VIDEO);
            IVideoStatus vidStatus = vidFeature.getStatus();
            RequestStatus reqVidStatus = vidFeature.getReqStatus();
            Log.d(TAG, "updatePeripheralInfo reqVidStatus=" + reqVidStatus + " | isError=" + vidStatus.isError());
            if (vidStatus.isError()) {
                // show error if there is no battery error popup already displayed. Battery error popup must not be hidden or closed others error popups
                if (ongoingBatteryError) {
                    Log.d(TAG, "vidStatus.isError() true - not displayed because there is already a battery error");
                    vidFeature.resetErrorStatus();
                } else {
                    Log.d(TAG, "vidStatus.isError() true - showErrorPopup()");
                    showErrorPopup(R.string.error_occured, vidStatus.getErrorId(), new Runnable() {
                        @Override
                        public void run() {
                            vidFeature.resetErrorStatus();
                        }
                    });
                }
            }
            // Same rules as the picture branch: the progress action view shows the formatted value
            // and is visible only above 0.
            if (reqVidStatus==RequestStatus.REQ_ONGOING) {
                mVideoProgress = vidStatus.getProgress();
                if (mActionbarVideoProgressTv != null) {
                    mActionbarVideoProgressTv.setText(String.format("%2d", mVideoProgress));
                    mActionbarVideoProgressGroup.setVisibility(mVideoProgress>0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    // take_video item was not created, ask to recreate menu
                    getActivity().invalidateOptionsMenu();
                }
            } else if (reqVidStatus==RequestStatus.REQ_COMPLETED || reqVidStatus==RequestStatus.REQ_RETURNING_IDLE) {
                // request is over
                if (reqVidStatus==RequestStatus.REQ_RETURNING_IDLE) {
                    mVideoProgress = 0;
                } else {
                    mVideoProgress = vidStatus.getProgress();
                }
                if (mActionbarVideoProgressTv != null) {
                    mActionbarVideoProgressGroup.setVisibility(View.INVISIBLE);
                } else {
                    // take_video item was not created, ask to recreate menu
                    getActivity().invalidateOptionsMenu();
                }
            } else {
                // other states resets progress
                // takevideo item will be recreated on next menu creation.
                mVideoProgress = PROGRESS_NONE;
                if (mActionbarVideoProgressTv != null) {
                    // change to normal TAKE_VIDEO item (not actionview only)
                    // otherwise mActionbarVideoProgressTv will remain filled and updated
                    getActivity().invalidateOptionsMenu();
                }
            }

        } else {
            // With no peripheral resolved, the title is cleared instead of keeping an earlier one.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("");
        }
    }

    /**
     * Releases the live view and stops any pending arrow repeat before the views go away. It also
     * resets the per-view state so a recreated view starts from scratch.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCameraLiveView != null) {
            mCameraLiveView.destroy();
        }
        if (mArrowPressManager != null) {
            mArrowPressManager.clear();
        }
        mArrows.clear();
        mCapabilitiesReceived = false;
    }

    /**
     * Asks the peripheral to turn live view off and unregisters the listener under the same
     * condition used to register it in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLiveViewFeature != null) {
            mLiveViewFeature.requestLiveViewState(false);
        }
        if (mLiveViewFeature != null || mFoscamFeature != null) {
            mPeripheral.unregisterPeripheralUpdateListener(this);
        }
    }

    /**
     * Builds the menu state from the progress fields. While a picture is in progress, take-video
     * is disabled and take-picture shows a progress action view, and the reverse holds for video.
     * When a progress is PROGRESS_NONE, its view fields are nulled so updatePeripheralInfo
     * rebuilds the menu instead of writing into a stale view.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem fullscreenEnter = menu.findItem(R.id.fullscreen_enter);
        MenuItem fullscreenExit  = menu.findItem(R.id.fullscreen_exit);
        MenuItem takePicture = menu.findItem(R.id.take_picture);
        MenuItem takeVideo   = menu.findItem(R.id.take_video);


        // Only one of the two fullscreen items is visible at a time, chosen by mFullscreenMode.
        fullscreenEnter.setVisible(!mFullscreenMode);
        fullscreenExit.setVisible(mFullscreenMode);

        if (mPictureProgress == PROGRESS_NONE) {
            mActionbarPictureProgressTv = null;
            mActionbarPictureProgressGroup = null;
            takeVideo.setEnabled(true);
        } else {
            takePicture.setActionView(R.layout.refresh_progress);
            mActionbarPictureProgressTv = (TextView) takePicture.getActionView().findViewById(R.id.refresh_progress_text);
            mActionbarPictureProgressTv.setText(String.format("%2d", mPictureProgress));
            mActionbarPictureProgressGroup  = takePicture.getActionView().findViewById(R.id.refresh_progrest_group);
            mActionbarPictureProgressGroup.setVisibility(mPictureProgress > 0 ? View.VISIBLE : View.INVISIBLE);
            takeVideo.setEnabled(false);
        }

        if (mVideoProgress == PROGRESS_NONE) {
            mActionbarVideoProgressTv = null;
            mActionbarVideoProgressGroup = null;
            takePicture.setEnabled(true);
        } else {
            takeVideo.setActionView(R.layout.refresh_progress);
            mActionbarVideoProgressTv = (TextView) takeVideo.getActionView().findViewById(R.id.refresh_progress_text);
            mActionbarVideoProgressTv.setText(String.format("%2d", mVideoProgress));
            mActionbarVideoProgressGroup  = takeVideo.getActionView().findViewById(R.id.refresh_progrest_group);
            mActionbarVideoProgressGroup.setVisibility(mVideoProgress > 0 ? View.VISIBLE : View.INVISIBLE);
            takePicture.setEnabled(false);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.camera_live_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Without a peripheral, every item returns false, including the fullscreen items. Picture and
     * video requests are sent only while the peripheral is ONLINE, but the click counts as handled
     * either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (mPeripheral != null) {
            switch(item.getItemId()) {
            case R.id.fullscreen_enter:
                mFullscreenMode = true;
                updateFullscreenModeUi();
                handled = true;
                break;

            case R.id.fullscreen_exit:
                mFullscreenMode = false;
                updateFullscreenModeUi();
                handled = true;
                break;

            case R.id.take_picture:
                IPictureFeature picFeature = (IPictureFeature) mPeripheral.getFeature(FeatureType.PICTURE);
                if (mPeripheral.getStatus()==Status.ONLINE) {
                    picFeature.takePicture();
                    // Starting a new capture dismisses any shown error, which also runs the
                    // error's reset action.
                    discardErrorPopup();
                }
                handled = true;
                break;

            case R.id.take_video:
                IVideoFeature vidFeature = (IVideoFeature) mPeripheral.getFeature(FeatureType.VIDEO);
                if (mPeripheral.getStatus()==Status.ONLINE) {
                    vidFeature.takeVideo();
                    discardErrorPopup();
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * The stream is started on every resume and stopped on every pause, so it runs only while the
     * fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        // getting again the last connection info (it can have changed through onUpdate)
        if (mLiveViewFeature != null) {
            LiveViewConnectionInfo connectionInfo = mLiveViewFeature.getStreamConnectionInfo();
            if (connectionInfo.isValid()) {
                mCameraLiveView.setConnectionInfo(connectionInfo.clone());
            }
        }

        // startLive initializes the live view first if it is not already initialized, so a resume
        // after a stop can start again.
        startLive();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLive();
    }

    /**
     * Only the fullscreen flag is saved; every other piece of state is rebuilt from the peripheral
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mFullscreenMode", mFullscreenMode);
    }

    /**
     * Maps an arrow view id to its direction. It returns null for any other view, and the caller
     * then skips the press.
     */
    private static CamMoveDirection getDirectionFromArrowView(View v) {
        CamMoveDirection current;
        switch (v.getId()) {
        case R.id.foscam_go_left:           current = CamMoveDirection.MOVE_LEFT;           break;
        case R.id.foscam_go_right:          current = CamMoveDirection.MOVE_RIGHT;          break;
        case R.id.foscam_go_top:            current = CamMoveDirection.MOVE_TOP;            break;
        case R.id.foscam_go_bottom:         current = CamMoveDirection.MOVE_BOTTOM;         break;
        case R.id.foscam_go_topleft:        current = CamMoveDirection.MOVE_TOP_LEFT;       break;
        case R.id.foscam_go_topright:       current = CamMoveDirection.MOVE_TOP_RIGHT;      break;
        case R.id.foscam_go_bottomleft:     current = CamMoveDirection.MOVE_BOTTOM_LEFT;    break;
        case R.id.foscam_go_bottomright:    current = CamMoveDirection.MOVE_BOTTOM_RIGHT;   break;
        default: return null;
        }
        return current;
    }


    /**
     * Turns one drag gesture on the video frame into a single relative move. The start point is
     * recorded on touch down. On up or cancel, the displacement is divided by the view's width and
     * height, multiplied by 10 and truncated toward zero. For example, a 350 px drag to the right
     * on a 1000 px wide frame gives 3.5, sent as 3. A drag shorter than a tenth of the frame in a
     * direction sends 0 for that axis.
     */
    private static class DragManager implements OnTouchListener {
        private final IFoscamFeature mFoscam;
        // start point
        float startX;
        /**
         * Coordinates of the first pointer at touch down, in view pixels.
         */
        float startY;

        public DragManager(IFoscamFeature foscamInstance) {
            mFoscam = foscamInstance;
        }

        @SuppressLint("ClickableViewAccessibility") @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret;

            Log.d(TAG, "onTouch " + String.format("#%x", v.getId()) + " " + event.getAction());
            // getAction is compared without masking, so secondary-pointer events fall to the
            // default branch and are not consumed.
            switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                if (event.getPointerCount()>0) {
                    PointerCoords coords = new PointerCoords();
                    event.getPointerCoords(0, coords);
                    startX = coords.x;
                    startY = coords.y;
                }
            } ret = true; break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: 
                if (event.getPointerCount()>0) {
                    PointerCoords coords = new PointerCoords();
                    event.getPointerCoords(0, coords);
                    float dx = coords.x - startX;
                    float dy = coords.y - startY;

                    float refX = v.getWidth();
                    float refY = v.getHeight();
                    dx /= refX;
                    dy /= refY;
                    dx *= 10;
                    dy *= 10;

                    Log.d(TAG, "ACTION_UP DRAGGED dx="+dx+" dy="+dy);
                    if (mFoscam != null) {
                        mFoscam.doMove((int)dx,(int)dy);
                    }
                }

                ret = true; break;

            default:
                ret = false;
                break;
            }

            return ret;
        }
    }

    /**
     * Turns an arrow press-and-hold into repeated moves. start sends an immediate move message.
     * Each handled message moves once in the current direction and, unless stopping, schedules the
     * next one after mRepeatPeriodMs. stop ends the repeat loop while keeping the direction. clear
     * also drops the direction and any pending start. The Handler is created with the looper of
     * the thread that builds this manager, in onCreate, so moves run on that thread.
     */
    private static class ArrowPressManager implements OnTouchListener {
        private CamMoveDirection mCurrentDirection = null;
        private final IFoscamFeature mFoscam;
        private final int mRepeatPeriodMs;
        private boolean mStopping;

        @SuppressLint("HandlerLeak")
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A message moves the camera only while a direction is set, so a pending message
                // handled after clear does nothing. Unless stopping, every message, START or
                // REPEAT, schedules the next REPEAT, which keeps the loop going.
                if (mCurrentDirection != null && (msg.what == MSG_MOVE_START || msg.what == MSG_MOVE_REPEAT)) {
                    Log.d(TAG, "ArrowPressManager doMove("+mCurrentDirection+")");
                    mFoscam.doMove(mCurrentDirection);
                }
                if (!mStopping) {
                    mHandler.sendEmptyMessageDelayed(MSG_MOVE_REPEAT, mRepeatPeriodMs);
                }
                super.handleMessage(msg);
            }
        };

        static final int MSG_MOVE_START = 1;
        static final int MSG_MOVE_REPEAT = 2;


        public ArrowPressManager(IFoscamFeature foscamInstance, int autoRepeatPeriodMs) {
            mFoscam = foscamInstance;
            mRepeatPeriodMs = autoRepeatPeriodMs;
        }

        /**
         * On down, the arrow is marked pressed by hand, because consuming the event here keeps the
         * view's own touch handling from running. Up and cancel always clear the pressed state and
         * stop repeating, even for a view with no direction.
         */
        @SuppressLint("ClickableViewAccessibility") @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret;
            CamMoveDirection current;

            Log.d(TAG, "onTouch " + String.format("#%x", v.getId()) + " " + event.getAction());
            switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                current = getDirectionFromArrowView(v);
                if (current != null) {
                    v.setPressed(true);
                    this.start(current);
                }
                ret = true; break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                this.stop();
                ret = true; break;

            default:
                ret = false;
                break;
            }

            return ret;
        }

        /**
         * Calling clear first removes any messages left from an earlier direction, so only one
         * repeat loop runs at a time. A null direction is rejected because null is how the handler
         * recognizes the cleared state.
         */
        public void start(CamMoveDirection dir) {
            if (dir ==null) {
                throw new IllegalArgumentException("ArrowPressManager.start() do not support null argument. If you want to stop, use stop() instead");
            }
            Log.d(TAG, "ArrowPressManager start("+dir+")");
            clear();
            mStopping = false;
            mCurrentDirection = dir;
            mHandler.sendEmptyMessage(MSG_MOVE_START);
        }

        /**
         * Only pending REPEAT messages are removed. A START already queued still moves once, but
         * mStopping keeps it from scheduling more.
         */
        public void stop() {
            Log.d(TAG, "ArrowPressManager stop()");
            mStopping = true;
            mHandler.removeMessages(MSG_MOVE_REPEAT);
        }

        /**
         * Called from start and from onDestroyView so no move is sent once the arrows are gone.
         */
        public void clear() {
            mStopping = true;
            mCurrentDirection = null;
            mHandler.removeMessages(MSG_MOVE_START);
            mHandler.removeMessages(MSG_MOVE_REPEAT);
        }

    }

    /**
     * Builds the preset list rows in this order: a center row (tap moves to the default position),
     * one row per saved position, then a save row only when named presets are supported. For
     * example, two saved positions with named presets supported give four rows: center, the two
     * positions, save. A tap on a saved position moves there. A long press asks to delete it when
     * named presets are supported, or otherwise asks to overwrite it with the current position.
     */
    private class PresetPositionAdapter extends BaseAdapter {
        List<Item> mData;
        final IFoscamFeature mFoscam;
        final Context mContext;
        final LayoutInflater mInflater;


        public PresetPositionAdapter(Context context, IFoscamFeature foscam) {
            mContext = context;
            mFoscam = foscam;
            mInflater = LayoutInflater.from(mContext);
            // Final so the long-press runnables below can read it when they run later.
            final boolean supportsNamedPresets = foscam.supportCapability(IFoscamFeature.CamCapabilities.CAM_CAPABILITY_NAMED_PRESET_POSITION);
            mData = new ArrayList<>();

            Item mCentralItem = new Item(getString(R.string.foscam_default_center), new Runnable() {
                @Override
                public void run() {
                    mFoscam.doMove(CamMoveDirection.MOVE_DEFAULT);
                }
            },
            null);
            mData.add(mCentralItem);

            // Saved positions are read from the fragment's camera-control field, while moves and
            // saves go through the feature passed in. updateViewsWithParams passes that same
            // field.
            for (final String pos : mFoscamFeature.getSavedPositions()) {
                final Item mNamedItem = new Item(pos, new Runnable() {
                    @Override
                    public void run() {
                        mFoscam.moveToPosition(pos);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // With named presets a position can be removed, so the dialog offers
                        // delete. Without them positions are fixed slots, so the dialog offers to
                        // overwrite the slot with the current view.
                        if (supportsNamedPresets) {
                            new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.action_delete)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mFoscam.deletedSavedPosition(pos);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                        } else {
                            new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.foscam_position_overwrite)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mFoscam.saveCurrentPosition(pos);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                        }
                    }
                });
                mData.add(mNamedItem);
            }

            // Adding a new named position only makes sense when the camera supports names, so the
            // save row exists only in that case.
            if (supportsNamedPresets) {
                Item mAddItem = new Item(getString(R.string.foscam_position_save), new Runnable() {
                    @Override
                    public void run() {
                        View editPosName = mInflater.inflate(R.layout.position_edit, null);
                        final EditText edit = (EditText)editPosName.findViewById(R.id.editName);
                        edit.setHint(R.string.foscam_position_save_hint);
                        new AlertDialog.Builder(getActivity())
                        .setView(editPosName)
                        .setTitle(R.string.foscam_position_save)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The text typed in the dialog becomes the new position's name as
                                // is.
                                mFoscam.saveCurrentPosition(edit.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                    }
                },
                null);
                mData.add(mAddItem);
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Item getItem(int position) {
            return mData.get(position);
        }

        /**
         * Rows have no stable ids of their own, so the position doubles as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView text = (TextView) convertView;
            Item item = mData.get(position);
            text.setText(item.mName);
            return convertView;
        }

        /** Represents an item in the list of available preset positions. */
        private class Item {
            final String mName;
            final Runnable mShortPressRunnable;
            final Runnable mLongPressRunnable;
            public Item(String name, Runnable shortPressRunnable, Runnable longPressRunnable) {
                mName = name;
                mShortPressRunnable = shortPressRunnable;
                mLongPressRunnable = longPressRunnable;
            }
        }
    }

    private void checkLiveViewState() {
    }

    /**
     * Initializes the live view on demand, since onDestroyView destroys it and init may not have
     * completed earlier, then starts streaming.
     */
    private void startLive () {
        if (mCameraLiveView != null) {
            if (!mCameraLiveView.isInitialized()) {
                mCameraLiveView.init();
            }
            if (!mCameraLiveView.start()) {
            }
        }
    }

    private void stopLive () {
        if (mCameraLiveView != null) {
            mCameraLiveView.stop();
        }
    }

    /**
     * Progress callbacks can arrive off the UI thread, so the bar is updated through
     * runOnUiThread. A detached fragment, with no activity, skips the update.
     */
    @Override
    public void displayProgress (final boolean in) {
        Activity c = getActivity();
        if (c != null) {
            c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // we put it visible to show the activity indicator
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(in ? View.VISIBLE : View.GONE);
                        }
                    }
                });
        }
    }

    @Override
    public void onError (int errorStringId) {
    }

    /**
     * Each peripheral update first refreshes the controls from the camera-control feature, then
     * the title, errors and menu progress.
     */
    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {

        //update live view state
        if(mLiveViewFeature != null) {
            checkLiveViewState();
        }

        updateViewsWithParams();
        updatePeripheralInfo();
    }

    /**
     * Refreshes the control panel from the camera-control feature's current state. It does nothing
     * when the peripheral has no such feature. The LED and stream selections are applied only once
     * their requests are done, so the spinners do not show a value that is still pending. The
     * preset list adapter is rebuilt on every call so it picks up added or removed saved
     * positions.
     */
    private void updateViewsWithParams() {
        if (mFoscamFeature != null) {
            // The capability-driven visibility is applied only the first time capabilities are
            // seen for the current view. The flag keeps later updates from redoing it. Stream and LED groups are shown
            // whatever the capabilities are.
            if (mFoscamFeature.capabilitiesReceived() && !mCapabilitiesReceived) {
                mCapabilitiesReceived = true;
                updateZoomVisibility(mFoscamFeature.supportCapability(CamCapabilities.CAM_CAPABILITY_ZOOM));
                updateArrowsVisibility(mFoscamFeature.supportCapability(CamCapabilities.CAM_CAPABILITY_PAN_TILT));
                updatePositionVisibility(mFoscamFeature.supportCapability(CamCapabilities.CAM_CAPABILITY_PAN_TILT));
                updateStreamVisibility(true);
                updateLedVisibility(true);
            }

            if (mFoscamFeature.hasLedMode()) {
                if (mFoscamFeature.capabilitiesReceived() &&
                            !mFoscamFeature.supportCapability(CamCapabilities.CAM_CAPABILITY_AUTO_LED_MODE)) {
                    // When auto mode is unsupported, the spinner gets the shorter two-entry
                    // adapter; this is redone on every update.
                    mLedSpinner.setAdapter(getLedSpinnerAdapter(false));
                }
                if (mFoscamFeature.isReqStatusDone(FoscamRequestType.REQ_FOSCAM_LED)) {
                    CamLedMode mode = mFoscamFeature.getLedMode();
                    // Selection indexes follow the spinner listener's mapping: 0 = off, 1 = on, 2
                    // = auto. Auto is selected only when supported, because position 2 is absent
                    // from the shorter adapter.
                    switch (mode) {
                    case LED_MODE_MANUAL_OFF:
                        mLedSpinner.setSelection(0, true);
                        break;
    
                    case LED_MODE_MANUAL_ON:
                        mLedSpinner.setSelection(1, true);
                        break;
    
                    case LED_MODE_AUTO:
                        if (mFoscamFeature.supportCapability(CamCapabilities.CAM_CAPABILITY_AUTO_LED_MODE)) {
                            mLedSpinner.setSelection(2, true);
                        }
                        break;
    
                    default:
                        // nothing to do
                        break;
                    }
                }
            }
    
            if (mFoscamFeature.hasSavedPosition()) {
            }

            // keep the list scroll position across the adapter change
            int firstVisiblePosition = mPositionList.getFirstVisiblePosition();
            View v = mPositionList.getChildAt(0);
            int offset = (v == null) ? 0 : (v.getTop() - mPositionList.getPaddingTop());

            // update the adapter
            mPositionList.setAdapter(new PresetPositionAdapter(getActivity(), mFoscamFeature));
            mPositionList.setSelectionFromTop(firstVisiblePosition, offset);

            // populate stream params list
            if (mFoscamFeature.hasVideoStreamParams()
                    && mFoscamFeature.isReqStatusDone(FoscamRequestType.REQ_FOSCAM_VIDEOSTREAM_PARAMS)) {
                mStreamAdapter.clear();
                List<VideoStreamParams> data = mFoscamFeature.getVideoStreamParams();
                for (VideoStreamParams streamParams : data) {
                    mStreamAdapter.add(streamParams);
                }

                if (mFoscamFeature.isReqStatusDone(FoscamRequestType.REQ_FOSCAM_SELECT_STREAM)) {
                    int select = mFoscamFeature.getSelectedVideoStream();
                    // The selected index must fall within [0, nbSupportedVideoStreams); for
                    // example, with 3 streams an index of 3 or -1 leaves the spinner selection
                    // unchanged.
                    if (select >= 0 && select < mFoscamFeature.nbSupportedVideoStreams()) {
                        mStreamSpinner.setSelection(select, true);
                    }
                }
            }
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu swap the enter and exit items. The panel is
     * hidden in fullscreen so the frame can take its space. It calls getActivity without a null
     * check, so it must run while attached.
     */
    private void updateFullscreenModeUi() {
        Activity activity = getActivity();
        activity.invalidateOptionsMenu();
        mControlPanel.setVisibility(mFullscreenMode ? View.GONE : View.VISIBLE);
    }

    /**
     * The arrows are toggled one by one from mArrows, because they have no group view of their own
     * here.
     */
    private void updateArrowsVisibility(boolean visible) {
        for (View arrow : mArrows) {
            arrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    private void updateZoomVisibility(boolean visible) {
        if (mZoomGroup != null) {
            mZoomGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    private void updatePositionVisibility(boolean visible) {
        if (mPositionGroup != null) {
            mPositionGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    private void updateStreamVisibility(boolean visible) {
        if (mStreamGroup != null) {
            mStreamGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    private void updateLedVisibility(boolean visible) {
        if (mLedGroup != null) {
            mLedGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
