/*
 * Shows one camera peripheral full screen: a scrolling grid of its captured pictures and videos,
 * action bar items to take a picture, record a video or open live view, and popups for battery and
 * capture errors. onCreateView starts a loader whose media list goes into MyCameraGridAdapter,
 * which lays it out as one large top image followed by rows of up to four thumbnails. Each cell is
 * drawn through an ImageLoaderFileRequest whose callbacks switch it between loading, progress,
 * failure and final states. Each peripheral update reruns updatePeripheralInfo, which stores
 * picture and video progress in fields that onPrepareOptionsMenu reads when the menu is
 * invalidated. A long press opens an action mode with multi-selection, a select-all spinner,
 * delete and a share intent built from the selected files.
 */
package com.raltatro.athome.center.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.ILiveViewFeature;
import com.raltatro.athome.center.model.IMediaFile;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPicture;
import com.raltatro.athome.center.model.IPictureFeature;
import com.raltatro.athome.center.model.IVideo;
import com.raltatro.athome.center.model.IVideoFeature;
import com.raltatro.athome.center.model.impl.FileRequestManager.FileRequestContext;
import com.raltatro.athome.center.ui.liveview.CameraLiveViewActivity;
import com.raltatro.athome.center.ui.utils.BitmapRecycler;
import com.raltatro.athome.center.ui.utils.ImageLoaderFileRequest;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.raltatro.athome.center.R;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Only the first entry of the inherited mPeripherals list is ever read here, and an empty list is
 * treated as "no peripheral". mView, also inherited, holds the inflated layout.
 */
public class CameraFullScreenItemUi extends PeripheralFullScreenItemUi {

    /**
     * Action bar title captured on entry, before updatePeripheralInfo replaces it with the
     * peripheral name, so onDestroyView can put it back.
     */
    private String mParentName;
    private ListView mList;
    /**
     * Package-private and set to null in onDestroyView, which is why both loader callbacks check
     * it for null before pushing data.
     */
    MyCameraGridAdapter mAdapter;
    /**
     * The same instance is handed to the adapter; onDestroyView shuts it down and drops the
     * reference.
     */
    private ImageLoaderFileRequest<ImageLoaderTag> mImageLoader;

    /**
     * Labels indexed directly by a progress percent from 0 to 100. Slots 0 and 100 hold the plain
     * loading text and 1 to 99 the formatted percentage, so a progress outside 0..100 would index
     * past the array.
     */
    private String[] mProgressTexts;

    // popup error
    private View mPopupBatteryError;
    private TextView mPopupBatteryErrorText;
    private View mPopupError;
    private TextView mPopupErrorText;
    /**
     * Run once when the user dismisses the error popup, then cleared. A later showErrorPopup call
     * overwrites it before it has run.
     */
    private Runnable mPopupErrorDiscardRunnable;

    // actionbar
    private int mPictureProgress = PROGRESS_NONE;
    /**
     * Non-null only while onPrepareOptionsMenu has installed the progress action view on the
     * picture item. updatePeripheralInfo treats non-null as "update the text in place" and null as
     * "invalidate the menu so it gets built".
     */
    private View mActionbarPictureProgressGroup = null;
    private TextView mActionbarPictureProgressTv = null;
    /**
     * Same contract as mPictureProgress, for video: PROGRESS_NONE means no video request is shown,
     * and any other value puts a progress action view on the video item.
     */
    private int mVideoProgress = PROGRESS_NONE;
    private View mActionbarVideoProgressGroup = null;
    private TextView mActionbarVideoProgressTv = null;

    /**
     * Created in onCreateActionMode. setShareIntent ignores share updates while this is still
     * null.
     */
    private ShareActionProvider mShareActionProvider;

    private static final float ALPHA_NORMAL = 1.0f;
    private static final float ALPHA_CLICKED = 0.5f;
    /**
     * Width over height. A 400 px wide image gets a height of 400 / (4/3) = 300 px.
     */
    private static final float PICTURES_ASPECT_RATIO = 4.0f / 3;
    /**
     * Sentinel for "no request shown", kept apart from any real percent 0..100 and from the 0
     * forced on REQ_RETURNING_IDLE.
     */
    private static final int PROGRESS_NONE = -1;
    /**
     * Key for View.setTag(int, Object), which only accepts resource ids. It stores the media index
     * used for selection, separate from the plain tag set in loadImage that onClick reads.
     */
    private static final int TAG_IMAGE_VIEW_INDEX = R.id.imageView;
    /**
     * Request code for the live view activity. onActivityResult relaunches it with the same code
     * when the result asks for a retry.
     */
    private static final int RETRY_REQUEST_CODE = 974;
    public static final String TAG = "CameraFullScreenItemUi";

    /**
     * Captures the parent title, starts the media loader only when a peripheral exists, wires the
     * popups, builds the progress labels and image loader, then attaches the adapter. With no
     * peripheral no loader runs, the adapter stays empty and the list keeps showing its empty
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be read before updatePeripheralInfo below overwrites the title.
        mParentName = (String) getActivity().getActionBar().getTitle();

        IPeripheral peripheral = (mPeripherals.isEmpty()) ? null : mPeripherals.get(0);

        if (peripheral != null) {
            // Loader id 0. onCreateLoader reads mPeripherals.get(0) unguarded, so it is only
            // registered when that element exists.
            getLoaderManager().initLoader(0, null, mLoaderCallbacksAll);
        }


        mView = inflater.inflate(R.layout.fragment_full_screen_camera, container, false);

        // Hidden until showErrorPopup fades it in. A tap calls discardErrorPopup, which also runs
        // the pending reset for the error being shown.
        mPopupError = mView.findViewById(R.id.popup_error);
        mPopupError.setVisibility(View.GONE);

        mPopupError.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                discardErrorPopup();
            }
        });

        mPopupErrorText = (TextView) mPopupError.findViewById(R.id.popup_error_text);

        mPopupBatteryError = mView.findViewById(R.id.popup_battery_error);
        mPopupBatteryError.setVisibility(View.GONE);

        mPopupBatteryErrorText = (TextView) mPopupBatteryError.findViewById(R.id.popup_battery_error_text);

        // Runs after both popups and their text views are assigned, since it may show either popup
        // straight away.
        updatePeripheralInfo();

        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // nothing here
                // default behavior when null: give all the click to the nearest parents having
                // onclick able. We don't want this behavior
            }
        });

        mList = (ListView) mView.findViewById(R.id.list);

        // 101 slots so that both 0 and 100 are valid indexes.
        mProgressTexts = new String[101];
        mProgressTexts[0] = getString(R.string.loading);
        for (int i = 1; i <= 99; i++) {
            mProgressTexts[i] = getString(R.string.loading_progress, i);
        }
        mProgressTexts[100] = getString(R.string.loading);

        // Each callback gets an ImageLoaderTag that bundles the cell's image, play overlay,
        // progress label and date label, and draws on those rather than on the imageView argument.
        // Loading hides the image and shows the percent text, progress only rewrites that text,
        // success shows the bitmap and fades the label out, and failure leaves a transparent,
        // non-clickable image with an error message.
        mImageLoader = new ImageLoaderFileRequest<ImageLoaderTag>() {

            @Override
            protected void drawImage(ImageView imageView, Drawable drawable, FileRequestContext fileRequestCtxt, Integer progress,
                    ImageLoaderTag tag) {
                if (imageView.getId() == R.id.image_top){
                    Log.d(TAG, "ImageLoader.drawImage TOP");
                }
                // The bitmap goes through BitmapRecycler onto the tag's image view, which is the
                // same view loadImage passed in.
                BitmapRecycler.setImage(tag.mImage, drawable);
                tag.mImage.setVisibility(View.VISIBLE);
                tag.mImage.setAlpha(ALPHA_NORMAL);
                // Clickability is what onClick checks before opening the gallery; drawFailureImage
                // clears it so failed cells do nothing on tap.
                tag.mImage.setClickable(true);
                tag.mText.setVisibility(View.VISIBLE);
                // The label is faded to transparent rather than hidden, so it keeps its place in
                // the cell layout.
                tag.mProgress.animate().alpha(0).start();
                // The play overlay appears only for media that loadImage flagged as VIDEO.
                tag.mVideoPlayView.setVisibility(tag.mIsAVideo ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void drawFailureImage(ImageView imageView, FileRequestContext fileRequestCtxt, Integer progress,
                    ImageLoaderTag tag) {
                if (imageView.getId() == R.id.image_top){
                    Log.d(TAG, "ImageLoader.drawFailureImage TOP");
                }
                tag.mImage.setVisibility(View.VISIBLE);
                // Visible but fully transparent keeps the cell's size and frame while only the
                // error text shows. Alpha 0 is also left untouched by setAlphaNormal and
                // setAlphaClicked.
                tag.mImage.setAlpha(0f);
                tag.mImage.setClickable(false);
                tag.mText.setVisibility(View.INVISIBLE);
                tag.mVideoPlayView.setVisibility(View.GONE);
                tag.mProgress.setText(getString(R.string.error_occured));
                tag.mProgress.setAlpha(1);
            }

            @Override
            protected void drawLoadingImage(ImageView imageView, FileRequestContext fileRequestCtxt, Integer progress,
                    ImageLoaderTag tag) {
                if (imageView.getId() == R.id.image_top){
                    Log.d(TAG, "ImageLoader.drawLoadingImage TOP");
                }
                tag.mImage.setVisibility(View.INVISIBLE);
                tag.mText.setVisibility(View.INVISIBLE);
                tag.mVideoPlayView.setVisibility(View.GONE);
                // progress indexes mProgressTexts directly, so it must be a non-null value from 0
                // to 100.
                tag.mProgress.setText(mProgressTexts[progress]);
                tag.mProgress.setAlpha(1);
            }

            @Override
            protected void drawProgress(ImageView imageView, FileRequestContext token, Integer progress,
                    ImageLoaderTag tag) {
                if (imageView.getId() == R.id.image_top){
                    Log.d(TAG, "ImageLoader.setProgress TOP " + progress);
                }
                tag.mProgress.setText(mProgressTexts[progress]);

            }
        };

        // Built with the activity as context; the adapter's gallery intent is created from this
        // context.
        mAdapter = new MyCameraGridAdapter(getActivity(), mImageLoader);
        mList.setAdapter(mAdapter);
        // While getCount returns 0, that is before the first load or with an empty media list, the
        // list shows loadingView instead of rows.
        mList.setEmptyView(mView.findViewById(R.id.loadingView));

        return mView;
    }

    // give focus to the listview
    @Override
    public void onResume() {
        super.onResume();
        // post to give the time to the view to attach to the window
        if (mList != null){
            // The 200 ms delay lets the list attach first. The runnable checks mList again because
            // onDestroyView may have cleared it during the delay.
            mList.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mList != null){
                        mList.requestFocus();
                    }
                }
            }, 200);
        }
    }

    /**
     * Refreshes the title, popups and action bar progress from the first peripheral. Battery is
     * checked first so that a battery popup suppresses capture errors: those are reset immediately
     * instead of stacking a second popup. Picture and video are then handled the same way, each
     * updating its progress field and either editing the cached action view or invalidating the
     * menu so onPrepareOptionsMenu rebuilds it.
     */
    private void updatePeripheralInfo() {
        IPeripheral peripheral = (mPeripherals.isEmpty()) ? null : mPeripherals.get(0);

        if (peripheral != null) {
            getActivity().getActionBar().setTitle(peripheral.getName());

            // look for general erros - be ware to not stack error popup
            boolean ongoingBatteryError = false;

            // The battery feature is optional. When it is missing or reports no level, the battery
            // popup is left as it was.
            IBatteryV2Feature batteryFeature = (IBatteryV2Feature) peripheral.getFeature(FeatureType.BATTERYV2);

            // Empty is checked before cool-down, so an empty battery wins when both hold. Either
            // case sets ongoingBatteryError for the capture checks below. Only a healthy reading
            // hides the battery popup.
            if ((batteryFeature != null) && batteryFeature.hasLevel()) {
                if (batteryFeature.isEmpty()) {
                    Log.d(TAG, "batteryFeature.isEmpty() true");
                    ongoingBatteryError = true;
                    showBatteryErrorPopup(R.string.peripheral_battery_empty);
                } else if (batteryFeature.isCoolDownPeriod()) {
                    Log.d(TAG, "batteryFeature.isCoolDownPeriod() true");
                    ongoingBatteryError = true;
                    showBatteryErrorPopup(R.string.peripheral_battery_cooldown);
                } else {
                  Log.d(TAG, "batteryFeature OK");
                    discardBatteryErrorPopup();
                }
            }

            // look for action status

            final IPictureFeature feature = (IPictureFeature) peripheral.getFeature(FeatureType.PICTURE);
            // status carries the error flag, error id and progress, while getReqStatus gives the
            // request lifecycle used to pick the progress branch below.
            IPictureFeature.IPictureStatus status = feature.getStatus();
            IPeripheral.RequestStatus reqPicStatus = feature.getReqStatus();

            Log.d(TAG, "updatePeripheralInfo reqPicStatus=" + reqPicStatus + " | isError=" + status.isError());

            // Under a battery error the picture error is reset at once, so it does not return on
            // the next update. Otherwise the reset waits until the user dismisses the popup. Until
            // then repeated updates only refresh its text, because showErrorPopup does not fade it
            // in again while it is visible.
            if (status.isError()) {
                if (ongoingBatteryError) {
                    Log.d(TAG, "status.isError() true - not displayed because there is already a battery error");
                    feature.resetErrorStatus();
                } else {
                    Log.d(TAG, "status.isError() true - showErrorPopup()");
                    showErrorPopup(R.string.error_occured, status.getErrorId(), new Runnable() {

                        @Override
                        public void run() {
                            feature.resetErrorStatus();
                        }
                    });
                }
            }
            // Three cases. While ongoing, progress is updated in place if the action view exists,
            // otherwise the menu is invalidated to create it. On completion or returning idle,
            // progress stays different from PROGRESS_NONE, so the item keeps its action view with
            // the spinner group hidden and video stays disabled. Any other state resets to
            // PROGRESS_NONE.
            if (reqPicStatus == IPeripheral.RequestStatus.REQ_ONGOING) {

                // progress bar
                mPictureProgress = status.getProgress();
                if (mActionbarPictureProgressTv != null) {
                    // the picture item is already here
                    mActionbarPictureProgressTv.setText(String.format("%2d", mPictureProgress));
                    // "%2d" pads to two characters, so 5 becomes " 5". The group is shown only
                    // above 0: a report of 0 leaves it invisible while 37 shows "37".
                    mActionbarPictureProgressGroup.setVisibility(mPictureProgress > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    getActivity().invalidateOptionsMenu();
                }
            } else if ((reqPicStatus == IPeripheral.RequestStatus.REQ_COMPLETED)
                    || (reqPicStatus == IPeripheral.RequestStatus.REQ_RETURNING_IDLE)) {

                if (reqPicStatus == IPeripheral.RequestStatus.REQ_RETURNING_IDLE) {
                    // REQ_RETURNING_IDLE forces 0, while REQ_COMPLETED keeps the last reported
                    // percent. Both keep the field away from PROGRESS_NONE.
                    mPictureProgress = 0;
                } else {
                    mPictureProgress = status.getProgress();
                }

                if (mActionbarPictureProgressTv != null) {
                    // the picture item is already here
                    mActionbarPictureProgressGroup.setVisibility(View.INVISIBLE);
                } else {
                    getActivity().invalidateOptionsMenu();
                }

            } else {
                // No error and No ongoing

                mPictureProgress = PROGRESS_NONE;
                // Invalidation rebuilds the menu through onCreateOptionsMenu, which drops the
                // progress action view and restores the plain item. When no action view is cached,
                // the menu already shows the plain item and is left alone.
                if (mActionbarPictureProgressTv != null) {
                    // the picture item is already here
                    getActivity().invalidateOptionsMenu();
                }
            }

            // Video gets the same error suppression and the same three-way progress handling as
            // picture, driving mVideoProgress and the video action view instead.
            final IVideoFeature vidFeature = (IVideoFeature) peripheral.getFeature(FeatureType.VIDEO);
            IVideoFeature.IVideoStatus vidStatus = vidFeature.getStatus();
            IPeripheral.RequestStatus reqVidStatus = vidFeature.getReqStatus();

            Log.d(TAG, "updatePeripheralInfo reqVidStatus=" + reqVidStatus + " | isError=" + vidStatus.isError());

            // look for the 'isError' scenario before the 'ongoing'
            if (vidStatus.isError()) {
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

            // Same branches as the picture block. A video in any non-NONE state disables the
            // picture item in onPrepareOptionsMenu.
            if (reqVidStatus == IPeripheral.RequestStatus.REQ_ONGOING) {

                // progress bar
                mVideoProgress = vidStatus.getProgress();
                if (mActionbarVideoProgressTv != null) {
                    // the video item is already here
                    mActionbarVideoProgressTv.setText(String.format("%2d", mVideoProgress));
                    mActionbarVideoProgressGroup.setVisibility(mVideoProgress > 0 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    getActivity().invalidateOptionsMenu();
                }
            } else if ((reqVidStatus == IPeripheral.RequestStatus.REQ_COMPLETED)
                    || (reqVidStatus == IPeripheral.RequestStatus.REQ_RETURNING_IDLE)) {

                if (reqVidStatus == IPeripheral.RequestStatus.REQ_RETURNING_IDLE) {
                    mVideoProgress = 0;
                } else {
                    mVideoProgress = vidStatus.getProgress();
                }

                if (mActionbarVideoProgressTv != null) {
                    // the video item is already here
                    mActionbarVideoProgressGroup.setVisibility(View.INVISIBLE);
                } else {
                    getActivity().invalidateOptionsMenu();
                }

            } else {
                // No error and No ongoing

                mVideoProgress = PROGRESS_NONE;
                if (mActionbarVideoProgressTv != null) {
                    // the video item is already here
                    getActivity().invalidateOptionsMenu();
                }
            }
        } else {
            // With no peripheral the title is blanked rather than left at the parent's value.
            getActivity().getActionBar().setTitle("");
        }
    }

    /**
     * Restores the parent title, stops the image loader and ends selection mode. The adapter's
     * onDestroy runs while mList is still set, so deselectAll can still walk the visible rows.
     * Only then are the fields cleared, which makes the pending focus runnable and later loader
     * callbacks skip their work.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getActionBar().setTitle(mParentName);
        mImageLoader.shutdown();
        mImageLoader = null;
        mAdapter.onDestroy();
        mAdapter = null;
        mList = null;
    }

    /**
     * The menu resource is inflated fresh on each build, so any progress action view set earlier
     * disappears with it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_full_screen_camera_item, menu);

        MenuItem liveItem = menu.findItem(R.id.fragment_full_screen_camera_item_live);
        IPeripheral peripheral = (mPeripherals.isEmpty()) ? null : mPeripherals.get(0);
        // Live view is offered only when the first peripheral has the LIVEVIEW feature.
        liveItem.setVisible(peripheral != null && peripheral.hasFeature(FeatureType.LIVEVIEW));
    }

    /**
     * Turns the progress fields into menu state. A picture in progress gets a progress action view
     * and disables video, and a video in progress does the reverse. Live preview is enabled only
     * when neither is in progress. Cached progress views are cleared whenever their field is
     * PROGRESS_NONE.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem takePicture = menu.findItem(R.id.fragment_full_screen_camera_item_take_picture);
        MenuItem takeVideo = menu.findItem(R.id.fragment_full_screen_camera_item_take_video);
        MenuItem livePreview = menu.findItem(R.id.fragment_full_screen_camera_item_live);


        // Returns early when none of the three items is found, for example before
        // onCreateOptionsMenu has populated the menu.
        if (takePicture == null && takeVideo == null && livePreview == null) {
            // the corresponding Menu has not been created yet in onCreateOptionsMenu
            return;
        }

        // Clearing the cached views makes the next ongoing picture update in updatePeripheralInfo
        // invalidate the menu instead of writing to a view that no longer exists.
        if (mPictureProgress == PROGRESS_NONE) {
            mActionbarPictureProgressTv = null;
            mActionbarPictureProgressGroup = null;
            takeVideo.setEnabled(true);
        } else {

            // Replaces the item's icon with the action_progress layout and caches its text and
            // group views, so later progress reports can edit them without rebuilding the menu.
            takePicture.setActionView(R.layout.action_progress);
            mActionbarPictureProgressTv = (TextView) takePicture.getActionView().findViewById(R.id.action_progress_tv);
            mActionbarPictureProgressTv.setText(String.format("%2d", mPictureProgress));
            mActionbarPictureProgressGroup = takePicture.getActionView().findViewById(R.id.action_progress_progress_group);
            mActionbarPictureProgressGroup.setVisibility(mPictureProgress > 0 ? View.VISIBLE : View.INVISIBLE);
            // to deactivate the video when took a picture
            takeVideo.setEnabled(false);
        }

        // Runs after the picture block, so when both are in progress both capture items end up
        // disabled.
        if (mVideoProgress == PROGRESS_NONE) {
            mActionbarVideoProgressTv = null;
            mActionbarVideoProgressGroup = null;
            takePicture.setEnabled(true);
        } else {

            takeVideo.setActionView(R.layout.action_progress);
            mActionbarVideoProgressTv = (TextView) takeVideo.getActionView().findViewById(R.id.action_progress_tv);
            mActionbarVideoProgressTv.setText(String.format("%2d", mVideoProgress));
            mActionbarVideoProgressGroup = takeVideo.getActionView().findViewById(R.id.action_progress_progress_group);
            mActionbarVideoProgressGroup.setVisibility(mVideoProgress > 0 ? View.VISIBLE : View.INVISIBLE);
            // to deactivate the picture when video is ongoing
            takePicture.setEnabled(false);
        }

        // Example: picture at 40 and video at PROGRESS_NONE disables live preview. Only both
        // fields at -1 enable it.
        if (mPictureProgress == PROGRESS_NONE && mVideoProgress == PROGRESS_NONE) {
            livePreview.setEnabled(true);
        } else {
            livePreview.setEnabled(false);
        }
    }

    /**
     * Sets the popup text, fades the popup in only if it is not already visible, and records the
     * action to run when it is dismissed. A detail id of 0 means "message only". When the fragment
     * has no activity, only the message is shown.
     */
    private void showErrorPopup(int messageResId, int messageDetailResId, Runnable discardRunnable) {
        int currentVisibility = mPopupError.getVisibility();

        // 0 is never a valid resource id, so it serves as "no detail".
        if (messageDetailResId == 0) {
            mPopupErrorText.setText(messageResId);
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                String message = activity.getString(messageResId);
                String detail = activity.getString(messageDetailResId);

                mPopupErrorText.setText(message + "\n" + detail);
            } else {
                mPopupErrorText.setText(messageResId);
            }
        }

        // An already visible popup just gets new text, so repeated updates with the same error do
        // not restart the fade.
        if (currentVisibility != View.VISIBLE) {
            mPopupError.setAlpha(0);
            mPopupError.setVisibility(View.VISIBLE);
            mPopupError.animate().alpha(1);
        }
        mPopupErrorDiscardRunnable = discardRunnable;
    }

    /**
     * Hides the popup at once, without a fade, and runs the stored action a single time. It is
     * cleared afterwards so a second dismiss does nothing.
     */
    private void discardErrorPopup() {
        mPopupError.setVisibility(View.GONE);
        if (mPopupErrorDiscardRunnable != null) {
            mPopupErrorDiscardRunnable.run();
            mPopupErrorDiscardRunnable = null;
        }
    }

    /**
     * Dismisses the generic error popup first, which also runs its reset action, so the two popups
     * never show together.
     */
    private void showBatteryErrorPopup(int messageResId) {
        discardErrorPopup();

        int currentVisibility = mPopupBatteryError.getVisibility();

        mPopupBatteryErrorText.setText(messageResId);

        if (currentVisibility != View.VISIBLE) {
            mPopupBatteryError.setAlpha(0);
            mPopupBatteryError.setVisibility(View.VISIBLE);
            mPopupBatteryError.animate().alpha(1);
        }
    }

    /**
     * Called from updatePeripheralInfo once the battery reports neither empty nor cool-down.
     */
    private void discardBatteryErrorPopup() {

        mPopupBatteryError.setVisibility(View.GONE);
    }

    /**
     * After the superclass has processed the update, the whole display is refreshed from the
     * peripheral's current state.
     */
    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        super.onPeripheralUpdate(peripheral);
        updatePeripheralInfo();
    }

    /**
     * Each action fires only while the first peripheral is ONLINE; other states ignore the tap.
     * Starting a picture or video dismisses any error popup, which also runs its reset. The return
     * value always comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        IPeripheral peripheral = (mPeripherals.isEmpty()) ? null : mPeripherals.get(0);

        if (peripheral != null) {

            if (item.getItemId() == R.id.fragment_full_screen_camera_item_take_picture) {

                IPictureFeature pic = (IPictureFeature) peripheral.getFeature(FeatureType.PICTURE);

                // The picture feature is looked up before the status check, but takePicture is
                // only called when the peripheral is online.
                if (peripheral.getStatus() == IPeripheral.Status.ONLINE) {
                    pic.takePicture();
                    discardErrorPopup();
                }
            } else if (item.getItemId() == R.id.fragment_full_screen_camera_item_take_video) {

                IVideoFeature vid = (IVideoFeature) peripheral.getFeature(FeatureType.VIDEO);

                if (peripheral.getStatus() == IPeripheral.Status.ONLINE) {
                    vid.takeVideo();
                    discardErrorPopup();
                }

            } else if (item.getItemId() == R.id.fragment_full_screen_camera_item_live) {

                if (peripheral.getStatus() == IPeripheral.Status.ONLINE) {

                    ILiveViewFeature feature = (ILiveViewFeature) peripheral.getFeature(FeatureType.LIVEVIEW);
                    if (feature != null) {
                        Intent intent = new Intent(getActivity(), CameraLiveViewActivity.class);
                        // The peripheral is identified by its uid under the "uid" key;
                        // onActivityResult relaunches with the same key.
                        intent.putExtra("uid", peripheral.getUid());
                        // Started for a result so that the returned intent can request a retry.
                        startActivityForResult(intent, RETRY_REQUEST_CODE);
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only RETRY_REQUEST_CODE with RESULT_OK is handled. The relaunch reuses the same request
     * code, so retries chain for as long as each live view session returns RETRY true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RETRY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The RETRY flag defaults to false when the extra is absent.
                boolean remoteRequestedLiveviewRetry = data.getExtras().getBoolean("RETRY", false);
                if (remoteRequestedLiveviewRetry) {
                    IPeripheral peripheral = (mPeripherals.isEmpty()) ? null : mPeripherals.get(0);
                    if (peripheral != null) {
                        Intent intent = new Intent(getActivity(), CameraLiveViewActivity.class);
                        intent.putExtra("uid", peripheral.getUid());
                        startActivityForResult(intent, RETRY_REQUEST_CODE);
                    }
                }
            }
        }
    }

    /**
     * The loaded media list replaces the adapter's data, and a reset replaces it with an empty
     * list. setData also clears the selection and the share intent. Both callbacks do nothing once
     * onDestroyView has cleared mAdapter.
     */
    private final LoaderManager.LoaderCallbacks<List<IMediaFile>> mLoaderCallbacksAll = new LoaderManager.LoaderCallbacks<List<IMediaFile>>() {

        @Override
        public void onLoaderReset(Loader<List<IMediaFile>> loader) {
            if (mAdapter != null) {
                mAdapter.setData(Lists.<IMediaFile> newArrayList());
            }
        }

        @Override
        public void onLoadFinished(Loader<List<IMediaFile>> loader, List<IMediaFile> allMedia) {
            if (mAdapter != null) {
                mAdapter.setData(allMedia);
            }
        }

        @Override
        public Loader<List<IMediaFile>> onCreateLoader(int id, Bundle args) {
            // The loader comes from the picture feature of the first peripheral; onCreateView
            // registers it only when that peripheral exists.
            IPictureFeature feature = (IPictureFeature) mPeripherals.get(0).getFeature(FeatureType.PICTURE);
            return feature.createCameraLoader();
        }
    };

    /**
     * Maps media onto list rows: row 0 shows media 0 at full width, and each later row shows
     * mNbImagePerLine consecutive media. Selections are keyed by media index rather than row, so
     * they survive row recycling and are redrawn in getView. It also handles taps, press dimming
     * and the long-press selection action mode.
     */
    class MyCameraGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        /**
         * Two view types let the ListView recycle top and line rows separately, so a convertView
         * always matches the holder class its type expects.
         */
        private static final int VIEWTYPE_TOP = 0;
        private static final int VIEWTYPE_LINE = 1;

        private List<IMediaFile> mData;
        /**
         * Only true values are stored: deselecting deletes the key, so size() is the selected
         * count.
         */
        private final SparseBooleanArray mSelections = new SparseBooleanArray();
        /**
         * Starts at 3 until getView first measures the list, then is clamped to 1..4 to match the
         * four cells in the line layout.
         */
        private int mNbImagePerLine = 3;
        /**
         * The number of media taken by the top row; the row and index formulas subtract it.
         */
        private int mTopOffset = 1;
        private int mTopImageWidth = 0, mTopImageHeight = 0;
        private int mLineImageWidth = 0, mLineImageHeight = 0;
        private int mListWidth = 0;

        /**
         * When true, the next onItemSelected is swallowed instead of toggling selection. It is set
         * on each long press that opens the action mode. While it is true, reverseItemSelection
         * does not refresh the count title.
         */
        private boolean mIsSpinnerFirstSelected = true;
        /**
         * True means the next spinner pick selects everything; each handled pick flips it.
         */
        private boolean mSelectOrDeselectAll = true;

        private final LayoutInflater mInflater;
        private final ImageLoaderFileRequest<ImageLoaderTag> mImageLoader;

        /**
         * Set in onPrepareActionMode and cleared in onDestroyActionMode. Non-null means selection
         * mode: taps toggle selection, presses no longer dim, and selection is drawn on rows.
         */
        private ActionMode mActionMode;
        private SelectionModeSpinnerAdapter mSpinnerAdapter;
        /**
         * Package-private so SelectionModeSpinnerAdapter can flag it before changing its title or
         * entries.
         */
        SelectAgainSpinner mSpinner;

        private Context mContext;

        public MyCameraGridAdapter(Context context, ImageLoaderFileRequest<ImageLoaderTag> imageLoader) {
            mInflater = LayoutInflater.from(context);
            mImageLoader = imageLoader;
            mContext = context;
        }

        /**
         * New data clears the whole selection and share intent, since the stored indices refer to
         * the old list. The count title then reads 0 before the list redraws.
         */
        public void setData(List<IMediaFile> lst) {
            mData = lst;
            deselectAll();
            updateCountDisplay();
            notifyDataSetChanged();
        }

        /**
         * Example: 8 media with 3 per line gives ceil((8 - 1) / 3) = 3 line rows plus the top row,
         * so 4. A single media item gives ceil(0 / 3) = 0 lines plus the top, so 1. A null or
         * empty list returns 0 so the empty view shows.
         */
        @Override
        public int getCount() {
            if (mData == null || mData.size() == 0) {
                return 0;
            }
            // round int up (ceil)
            int s = (int) Math.ceil((float) (mData.size() - mTopOffset) / mNbImagePerLine);
            // add the top image
            return s + 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? VIEWTYPE_TOP : VIEWTYPE_LINE;
        }

        /**
         * A row holds several media, so there is no single item per position; row views read mData
         * directly.
         */
        @Override
        public IPicture getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recomputes the grid geometry whenever the list's measured width changes, then fills a
         * top or line row. Example: 1080 px wide with a 300 px line-width dimen gives 3 per line.
         * With a 12 px margin, cells are (1080 - 24) / 3 = 352 px wide and about 264 high. The top
         * would be 1080 by 810; if the list is 700 high the cap is 665. Then double_multiple = 665
         * / 132 = 5, so the width becomes 352 * 5 / 2 + (2 - 1) * 12 = 892, about 669 high.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (mListWidth != mList.getMeasuredWidth()) {
                mListWidth = mList.getMeasuredWidth();
                int listHeight = mList.getMeasuredHeight();
                int imageWidth = getResources().getDimensionPixelSize(R.dimen.full_screen_camera_image_line_width);
                // Integer division gives how many dimen-wide images fit; a list narrower than one
                // image still gets 1 column.
                mNbImagePerLine = mListWidth / imageWidth;
                if (mNbImagePerLine < 1) {
                    mNbImagePerLine = 1;
                } else if (mNbImagePerLine > 4) {
                    mNbImagePerLine = 4;
                }
                int margin = getResources().getDimensionPixelSize(R.dimen.full_screen_camera_image_line_margin);
                // n cells share the width with n - 1 gaps, because newLineView zeroes the last
                // cell's right margin.
                int listWidthWithoutMargins = mListWidth - (mNbImagePerLine - 1) * margin;
                mLineImageWidth = listWidthWithoutMargins / mNbImagePerLine;

                mLineImageHeight = (int) (mLineImageWidth / PICTURES_ASPECT_RATIO);

                Log.d(TAG, "listWidthDip=" + mListWidth + " / imageWidth=" + imageWidth + "=> mNbImagePerLine="+ mNbImagePerLine);

                // make the top image fits into the list and have a padding/margin to have minimum the scroll effect
                mTopImageWidth = mListWidth;
                mTopImageHeight = (int) (mTopImageWidth / PICTURES_ASPECT_RATIO);
                // The top image may take at most 95% of the list height. Past that it shrinks to a
                // multiple of half a line cell's width, plus the margins between the whole cells
                // it spans.
                int maxHeight = (int) (listHeight * 0.95f);
                if (mTopImageHeight > maxHeight) {
                    // top view is too big
                    int double_multiple = maxHeight / (mLineImageHeight / 2);
                    mTopImageWidth = mLineImageWidth * double_multiple / 2;
                    if (double_multiple / 2 > 1) {
                        mTopImageWidth += (double_multiple / 2 - 1) * margin;
                    }
                    mTopImageHeight = (int) (mTopImageWidth / PICTURES_ASPECT_RATIO);
                }
                // Sizes and hidden columns are applied only in newTopView and newLineView, when a
                // row is first inflated.
                notifyDataSetChanged();
            }

            View v = convertView;
            if (getItemViewType(position) == VIEWTYPE_TOP) {

                if (v == null) {
                    v = newTopView();
                }

                final ViewHolderTop holder = (ViewHolderTop) v.getTag();

                // The top row always shows the first media item, whatever its type.
                IMediaFile wrapper = mData.get(0);
                Log.d(TAG, "getView TOP "+holder.image);
                loadImage(holder.image, mTopImageWidth, mTopImageHeight, holder.videoPlay, holder.loading, holder.text, wrapper,
                        0);
                setText(holder.text, wrapper);
                holder.image.setTag(TAG_IMAGE_VIEW_INDEX, 0);
                // Selection is drawn only while the action mode is active; outside it the item
                // looks deselected even if mSelections still holds its index.
                if (mSelections.get(0) && mActionMode != null){
                    selectItem(holder.image);
                } else {
                    deselectItem(holder.image);
                }
            } else if (getItemViewType(position) == VIEWTYPE_LINE) {

                if (v == null) {
                    v = newLineView(position);
                }

                ViewHolderLine holder = (ViewHolderLine) v.getTag();

                // Media index of column 0 for this row. With 3 per line and a top offset of 1, row
                // 1 gives 3 - 2 = 1, which is media 1 to 3, and row 2 gives 6 - 2 = 4, which is
                // media 4 to 6.
                int firstImageIndex = (mNbImagePerLine * position)- (mNbImagePerLine - mTopOffset);

                for (int col = 0; col < holder.imageViews.length; col++) {
                    ImageView iv = holder.imageViews[col];
                    TextView tv = holder.textViews[col];
                    TextView loading = holder.progressViews[col];
                    View videoPlay = holder.videoPlays[col];

                    // Columns at or beyond mNbImagePerLine are skipped; newLineView already set
                    // them to GONE.
                    if (mNbImagePerLine > col) {

                        if (firstImageIndex + col < mData.size()) {
                            IMediaFile wrapper = mData.get(firstImageIndex + col);
                            // Line cells are requested at the dimen sizes, not at the on-screen
                            // cell size computed above.
                            int width = getResources().getDimensionPixelSize(R.dimen.full_screen_camera_image_line_width);
                            int height = getResources().getDimensionPixelSize(R.dimen.full_screen_camera_image_line_height);
                            // Shown again because a recycled row may have had this label hidden as
                            // a trailing empty cell.
                            loading.setVisibility(View.VISIBLE);
                            loadImage(iv, width, height, videoPlay, loading, tv, wrapper, firstImageIndex + col);
                            setText(tv, wrapper);
                            iv.setTag(TAG_IMAGE_VIEW_INDEX, firstImageIndex + col);
                            if (mSelections.get(firstImageIndex + col)&& mActionMode != null){
                                selectItem(iv);
                            } else {
                                deselectItem(iv);
                            }
                        } else {
                            // Trailing cells of the last row. With 8 media and 3 per line, row 3
                            // covers indices 7 to 9, so column 0 shows media 7 and columns 1 and 2
                            // are hidden along with their frames.
                            iv.setVisibility(View.INVISIBLE);
                            ((View) (iv.getParent())).setVisibility(View.INVISIBLE);
                            tv.setVisibility(View.INVISIBLE);
                            loading.setVisibility(View.INVISIBLE);
                            videoPlay.setVisibility(View.INVISIBLE);
                        }

                    }
                    // otherwise do nothing, these views are hidden in newLineView
                }
            }

            return v;
        }

        /**
         * Inflates the top row and sizes the image frame and play overlay to the current top size.
         * Both layout params are cast to RelativeLayout.LayoutParams, so the layout must place
         * them in a RelativeLayout.
         */
        private View newTopView() {
            View v = mInflater.inflate(R.layout.full_screen_camera_image_top, null);
            ViewHolderTop viewholder = new ViewHolderTop(v);
            v.setTag(viewholder);
            viewholder.image.setOnClickListener(this);
            viewholder.image.setOnLongClickListener(this);
            viewholder.image.setOnTouchListener(this);
            viewholder.image.setTag(TAG_IMAGE_VIEW_INDEX, 0);
            View imageFrame = (View) viewholder.image.getParent();
            // The size goes on the image's parent frame, which also carries the selected state
            // drawn by selectItem.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
            lp.width = mTopImageWidth;
            lp.height = mTopImageHeight;
            RelativeLayout.LayoutParams videoPlayParams = (RelativeLayout.LayoutParams) viewholder.videoPlay.getLayoutParams();
            videoPlayParams.width = mTopImageWidth;
            videoPlayParams.height = mTopImageHeight;
            return v;
        }

        /**
         * Inflates a line row, wires tap, long-press and touch listeners on all four cells, sizes
         * the frames and play overlays to the current cell size, and hides the columns beyond
         * mNbImagePerLine. The row's first media index is tagged at creation; getView re-tags
         * cells on reuse.
         */
        private View newLineView(int position) {
            View v = mInflater.inflate(R.layout.full_screen_camera_image_line, null);
            ViewHolderLine viewHolder = new ViewHolderLine(v);
            v.setTag(viewHolder);

            // Same index formula as getView; the tags set here are overwritten whenever the row is
            // reused.
            int firstImageIndex = (mNbImagePerLine * position)- (mNbImagePerLine - mTopOffset);

            // set listeners
            int i = 0;
            for (View iv : viewHolder.imageViews) {
                iv.setOnClickListener(this);
                iv.setOnLongClickListener(this);
                iv.setOnTouchListener(this);
                iv.setTag(TAG_IMAGE_VIEW_INDEX, firstImageIndex+i);
                i++;
            }
            // set sizes
            for (View iv : viewHolder.imageViews) {
                View imageFrame = (View) iv.getParent();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
                lp.width = mLineImageWidth;
                lp.height = mLineImageHeight;
            }
            for (View iv : viewHolder.videoPlays) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                lp.width = mLineImageWidth;
                lp.height = mLineImageHeight;
            }
            // remove space at the end of the line
            if (mNbImagePerLine > 1) {
                // The last visible cell loses its right margin so the row exactly fills the width
                // computed in getView.
                View iv = viewHolder.imageViews[mNbImagePerLine-1];
                View imageFrame = (View) iv.getParent();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
                lp.rightMargin = 0;
              }

            // handle images which need to be invisible if we do not shown them because of small devices
            for (int col = mNbImagePerLine; col < 4; col++) {
                // On narrow lists the unused cells, their frames, labels and progress views are
                // set to GONE so they take no space.
                viewHolder.imageViews[col].setVisibility(View.GONE);
                ((View)(viewHolder.imageViews[col].getParent())).setVisibility(View.GONE);
                viewHolder.textViews[col].setVisibility(View.GONE);
                viewHolder.progressViews[col].setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * Starts a full-size file request if one is missing and hands it to the image loader with
         * a tag for this cell's views. The plain tag holds the media index that onClick reads; the
         * keyed TAG_IMAGE_VIEW_INDEX tag used for selection is set separately by the callers.
         */
        private void loadImage(ImageView iv, int ivWidth, int ivHeight, View videoPlay, TextView progressView, TextView textView, IMediaFile rcs, int position) {
            FileRequestContext ctx = rcs.requestFullsizedIfMissing();
            iv.setVisibility(View.VISIBLE);
            ((View) (iv.getParent())).setVisibility(View.VISIBLE);
            // onClick reads this tag with getTag() to open the gallery at the tapped media.
            iv.setTag(position);
            boolean isVideo = rcs.getMediaType() == IMediaFile.MediaType.VIDEO;
            mImageLoader.loadImage(iv, ctx, ivWidth, ivHeight, new ImageLoaderTag(iv, videoPlay, progressView, textView, isVideo));
        }

        /**
         * The date is formatted by DateFormatUtils and upper-cased with the default locale.
         */
        private void setText(TextView tv, IMediaFile rcs) {
            Date date = rcs.getTime();
            String dateFormatted = DateFormatUtils.smarterDate(date, CameraFullScreenItemUi.this.getActivity());
            tv.setText(dateFormatted.toUpperCase(Locale.getDefault()));
        }

        /**
         * In selection mode a tap only toggles selection. Otherwise only a clickable cell, one
         * that drawImage finished, opens the gallery, and only once its full-size file request is
         * done; a pending request shows a wait toast instead. A null request context does nothing.
         */
        @Override
        public void onClick(View v) {
            if (mActionMode != null) {
                reverseItemSelection(v);
            } else {
                if (v.isClickable()) {
                    // open the gallery
                    final int clickPosition = (Integer)v.getTag();
                    // clickPosition comes from the plain tag set in loadImage and indexes mData.
                    FileRequestContext ctx = mData.get(clickPosition).requestFullsizedIfMissing();
                    if (ctx != null) {
                        if (!ctx.isDone()) {
                            Toast.makeText(getActivity(), R.string.full_screen_camera_wait_message, Toast.LENGTH_SHORT).show();
                        } else {
                            String peripheralName = mPeripherals.get(0).getName();
                            String piscture_directory = null;
                            String video_directory = null;
                            // The gallery gets the parent directory of the first picture and of
                            // the first video in the list. Either stays null when the list holds
                            // no media of that type.
                            for(int i = 0; i < mData.size(); i++){
                                IMediaFile new_rcs = mData.get(i);
                                if (piscture_directory == null){
                                    if (new_rcs instanceof IPicture){
                                        piscture_directory = new_rcs.getFullFile().getParent();
                                    }
                                }
                                if (video_directory == null){
                                    if (new_rcs instanceof IVideo){
                                        video_directory = new_rcs.getFullFile().getParent();
                                    }
                                }
                            }
                            // Uses the adapter's context, the activity passed in onCreateView.
                            Intent intent = new Intent(mContext, CameraGalleryActivity.class);
                            intent.putExtra("picture_directory",piscture_directory);
                            intent.putExtra("video_directory",video_directory);
                            intent.putExtra("position",clickPosition);
                            intent.putExtra("peripheral_name",peripheralName);
                            startActivity(intent);
                        }
                    }
                }
            }
        }

        /**
         * Outside selection mode, a press dims every child of the cell's frame and release or
         * cancel restores them. Returning false leaves the event to the view, so click and long
         * click still fire.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mActionMode == null) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setAlphaClicked(v);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setAlphaNormal(v);
                    break;
                default:
                    break;
                }
            }
            // Not consuming the event is required for onClick and onLongClick to be delivered.
            return false;
        }

        /**
         * The first long press selects the pressed cell and opens the action mode. During the mode
         * it returns false, so the press is not consumed and the release is delivered as a tap
         * that toggles selection.
         */
        @Override
        public boolean onLongClick(View v) {
            boolean res = true;
            if (mActionMode != null) {
                // The mode is already open, so the press is left unconsumed for the tap handling.
                res = false;
            } else {
                // The cell is selected before the mode starts, which is why the spinner title
                // starts at 1. Both flags are reset so the new spinner's first callback is
                // swallowed and its first pick selects all.
                reverseItemSelection(v);
                mSelectOrDeselectAll = true;
                mIsSpinnerFirstSelected = true;
                getActivity().startActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // The mode reference is stored here rather than in onCreateActionMode.
                        // Returning false reports that the menu was not changed.
                        mActionMode = mode;
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Ending the mode, by back, by Done or by the last deselect, clears the
                        // whole selection and empties the share intent.
                        mActionMode = null;
                        deselectAll();
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Inflate a menu resource providing context menu items
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.context_menu_selection_mode, menu);

                        MenuItem item = menu.findItem(R.id.context_menu_selection_mode_share);
                        // Access the object responsible for putting together the content of an action item
                        mShareActionProvider = (ShareActionProvider) item.getActionProvider();

                        // The spinner has one entry that toggles between select all and deselect
                        // all. Its collapsed view shows the selected count instead, starting at 1
                        // for the long-pressed item.
                        String[] objects = { getActivity().getString(R.string.select_all) };
                        // Spinner.setTitle() does not exist.
                        String title = 1 + " " + getActivity().getString(R.string.selected);

                        mSpinnerAdapter = new SelectionModeSpinnerAdapter(getActivity(), objects, title);
                        mSpinner = new SelectAgainSpinner(getActivity());
                        mSpinner.setLayoutParams(new  ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
                        mSpinner.setAdapter(mSpinnerAdapter);
                        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The first selection callback after the mode opens is swallowed,
                                // not treated as a pick.
                                if (mIsSpinnerFirstSelected) {
                                    mIsSpinnerFirstSelected = false;
                                } else {
                                    // Select all swaps the entry text to deselect all. Deselect
                                    // all clears the selection and ends the mode, which resets
                                    // everything through onDestroyActionMode.
                                    if (mSelectOrDeselectAll) {
                                        selectAll();
                                        updateCountDisplay();
                                        mSpinnerAdapter.setData(new String[] { getActivity().getString(R.string.deselect_all) });
                                    } else {
                                        deselectAll();
                                        if (mActionMode != null){
                                            mActionMode.finish();
                                        }
                                    }
                                    // Alternates so that successive picks select, then deselect.
                                    mSelectOrDeselectAll = mSelectOrDeselectAll ? false : true;
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        mode.setCustomView(mSpinner);
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                        case R.id.context_menu_selection_mode_trash:
                            // Requests deletion of each selected media index that still falls
                            // inside the current list; stale indices past its end are skipped.
                            for (int i=0; i< mSelections.size();i++) {
                                int key = mSelections.keyAt(i);
                                // get the object by the key.
                                if (key < mData.size()){
                                    IMediaFile rcs = mData.get(key);
                                    rcs.requestDelete();
                                }
                            }
                            break;
                        default:
                            break;
                        }
                        // Returning false leaves the action mode open after the action.
                        return false;
                    }
                });
                updateShareIntent(mData, mSelections);
            }
            return res;
        }

        /**
         * Ends any open selection mode and clears the selection and share intent; called from
         * onDestroyView.
         */
        protected void onDestroy() {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            deselectAll();
        }

        /**
         * Toggles one cell by its keyed media index and keeps the mode and share intent in step.
         * An empty selection ends the mode and empties the share intent; otherwise the intent is
         * rebuilt from all selected files.
         */
        private void reverseItemSelection(View v) {
            final int key = (Integer) v.getTag(TAG_IMAGE_VIEW_INDEX);
            if (mSelections.get(key)) {
                deselectItem(v);
                mSelections.delete(key);
            } else {
                selectItem(v);
                mSelections.put(key, true);
            }
            // Deselecting the last item ends the mode, the same as the deselect-all path.
            if (isAllUnchecked()) {
                if (mActionMode != null){
                    mActionMode.finish();
                }
                clearShareIntent();
            } else {
                updateShareIntent(mData, mSelections);
            }

            // Skipped while the spinner's first callback is still pending, so the title is left as
            // built in onCreateActionMode.
            if (!mIsSpinnerFirstSelected) {
                updateCountDisplay();
            }
        }

        /**
         * Nothing happens before the first action mode has created the spinner adapter.
         */
        private void updateCountDisplay() {
            if (mSpinnerAdapter != null) {
                mSpinnerAdapter.setTitle(getCheckedCount() + " " + getActivity().getString(R.string.selected));
            }
        }

        private boolean isAllUnchecked() {
            return (mSelections.size() == 0);
        }

        private int getCheckedCount() {
            return mSelections.size();
        }

        /**
         * Selection is shown through the parent frame's selected state, and the press dimming is
         * cleared.
         */
        private void selectItem(View view) {
            final View parent = (View) view.getParent();
            parent.setSelected(true);
            setAlphaNormal(view);
        }

        private void deselectItem(View view) {
            final View parent = (View) view.getParent();
            parent.setSelected(false);
            setAlphaNormal(view);
        }

        /**
         * Exact float comparison: only children at exactly ALPHA_CLICKED change. Children at other
         * alphas, such as a failed image at 0 or a label mid-fade, are left alone.
         */
        private void setAlphaNormal(View v) {
            ViewGroup vg = (ViewGroup) v.getParent();
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // Float equality works here because both values are set from the same constants.
                if (child.getAlpha() == ALPHA_CLICKED) {
                    child.setAlpha(ALPHA_NORMAL);
                }
            }
        }

        private void setAlphaClicked(View v) {
            ViewGroup vg = (ViewGroup) v.getParent();
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child.getAlpha() == ALPHA_NORMAL) {
                    child.setAlpha(ALPHA_CLICKED);
                }
            }
        }

        /**
         * Marks every media index and visually selects the cells on screen. Rows scrolled into
         * view later are drawn selected by getView, since they read mSelections.
         */
        private void selectAll() {
            mSelections.clear();
            for (int i=0; i< mData.size(); i++) {
                mSelections.append(i, true);
            }
            for (int i = 0; i < mList.getChildCount(); i++) {
                View v = mList.getChildAt(i);
                // The first child is the top row only when the list is scrolled to the top;
                // otherwise every child is a line row.
                if (mList.getFirstVisiblePosition() == 0 && i == 0) {
                    ViewHolderTop holder = (ViewHolderTop) v.getTag();
                    selectItem(holder.image);
                } else {
                    ViewHolderLine holder = (ViewHolderLine) v.getTag();
                    for (ImageView imageView : holder.imageViews) {
                        if (imageView.getVisibility() == View.VISIBLE){
                            selectItem(imageView);
                        }
                    }
                }
            }
            updateShareIntent(mData, mSelections);
        }

        /**
         * Clears the selection and the visible highlight and empties the share intent. The list
         * check lets it run when no list is set.
         */
        private void deselectAll() {
            mSelections.clear();
            if (mList != null) {
                for (int i = 0; i < mList.getChildCount(); i++) {
                    View v = mList.getChildAt(i);
                    if (mList.getFirstVisiblePosition() == 0 && i == 0) {
                        ViewHolderTop holder = (ViewHolderTop) v.getTag();
                        deselectItem(holder.image);
                    } else {
                        ViewHolderLine holder = (ViewHolderLine) v.getTag();
                        for (ImageView imageView : holder.imageViews) {
                            if (imageView.getVisibility() == View.VISIBLE) {
                                deselectItem(imageView);
                            }
                        }
                    }
                }
            }
            clearShareIntent();
        }

        /**
         * Backs the action mode spinner. Its collapsed view always shows mTitle, the selected
         * count, whatever item is selected, and its dropdown rows show the entries at action bar
         * height.
         */
        private class SelectionModeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

            /**
             * Fallback dropdown row height in pixels, used when the theme does not resolve
             * actionBarSize.
             */
            private int mItemHeight = 100;
            private LayoutInflater mInflater;
            private String mTitle;
            private TextView mSpinnerText;
            private String[] mData;

            public SelectionModeSpinnerAdapter(Context context, String[] objects, String title) {
                mInflater = LayoutInflater.from(context);
                mTitle = title;
                mData = objects;

                TypedValue tv = new TypedValue();
                // Converts the theme's action bar size to pixels so that the dropdown rows match
                // the bar.
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    mItemHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }

            }

            /**
             * Flags the spinner before notifying, so the layout that follows is not taken for the
             * user picking the same entry again.
             */
            public void setTitle(String str) {
                mSpinner.prepareToUpdateTitle();
                mTitle = str;
                notifyDataSetChanged();
            }
            
            /**
             * Flags a data change so the spinner's next onLayout does not count as a first layout.
             */
            public void setData(String [] objects){
                mSpinner.prepareToUpdateData();
                mData = objects;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return mData.length;
            }

            @Override
            public Object getItem(int position) {
                return mData[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Every collapsed view is filled with the count title instead of the entry at
             * position. mSpinnerText is the view this adapter last inflated.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
                    mSpinnerText = (TextView) convertView;
                }
                mSpinnerText.setText(mTitle);
                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                // Dropdown rows are sized once, at inflation, to the action bar height.
                if (convertView == null) {

                    convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight));
                }

                ((TextView) convertView).setText(mData[position]);
                return convertView;
            }
        }

        /**
         * A Spinner does not report a pick of the entry that is already selected. With a single
         * entry every pick is such a re-pick, so this subclass calls the listener itself from
         * onLayout when the selection is unchanged. Its flags keep layouts caused by first
         * display, title updates or data updates from counting as picks.
         */
        private class SelectAgainSpinner extends Spinner {

            private int lastSelected = 0;
            private boolean isDataChanged = false;
            private boolean isPrepareToUpdate = false;

            public SelectAgainSpinner(Context context) {
                super(context);
            }

            public SelectAgainSpinner(Context context, AttributeSet attrs) {
                super(context, attrs);
            }

            public SelectAgainSpinner(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
            }

            /**
             * Suppresses the re-pick check for exactly the next layout; onLayout clears the flag.
             */
            public void prepareToUpdateTitle() {
                isPrepareToUpdate = true;
            }
            
            /**
             * Makes a changed layout count as a possible re-pick instead of a first start. It is
             * never cleared in this class.
             */
            public void prepareToUpdateData() {
                isDataChanged = true;
            }

            /**
             * Fires the listener when the selected position equals the one recorded at the last
             * unchanged layout and this layout is neither a first start nor a title refresh.
             * Example: a first layout with changed true and no data change counts as a first start
             * and fires nothing; a later unchanged layout at the same position fires once.
             */
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                boolean isFirstStart = changed;
                if (changed && isDataChanged) {
                    isFirstStart = false;
                }
                // This synthetic callback also passes through mIsSpinnerFirstSelected, so the very
                // first one after the mode opens is swallowed.
                if (lastSelected == getSelectedItemPosition() && getOnItemSelectedListener() != null && !isFirstStart
                        && !isPrepareToUpdate) {
                    getOnItemSelectedListener().onItemSelected(this, this.getSelectedView(), this.getSelectedItemPosition(),
                            this.getSelectedItemId());
                }

                // The position is recorded only on unchanged layouts, giving the baseline for the
                // next comparison.
                if (!changed) {
                    lastSelected = getSelectedItemPosition();
                }
                // The title-update flag lasts for one layout only.
                isPrepareToUpdate = false;
                super.onLayout(changed, left, top, right, bottom);
            }
        }
    }

    /**
     * Holds the four fixed cells of a line row; the adapter uses only the first mNbImagePerLine,
     * which is why the column count is clamped to 4.
     */
    private class ViewHolderLine {
        public final ImageView[] imageViews = new ImageView[4];
        public final TextView[] textViews = new TextView[4];
        public final TextView[] progressViews = new TextView[4];
        public final View[] videoPlays = new View[4];

        public ViewHolderLine(View view) {
            imageViews[0] = (ImageView) view.findViewById(R.id.image1);
            imageViews[1] = (ImageView) view.findViewById(R.id.image2);
            imageViews[2] = (ImageView) view.findViewById(R.id.image3);
            imageViews[3] = (ImageView) view.findViewById(R.id.image4);
            textViews[0] = (TextView) view.findViewById(R.id.title1);
            textViews[1] = (TextView) view.findViewById(R.id.title2);
            textViews[2] = (TextView) view.findViewById(R.id.title3);
            textViews[3] = (TextView) view.findViewById(R.id.title4);
            progressViews[0] = (TextView) view.findViewById(R.id.image1_loading);
            progressViews[1] = (TextView) view.findViewById(R.id.image2_loading);
            progressViews[2] = (TextView) view.findViewById(R.id.image3_loading);
            progressViews[3] = (TextView) view.findViewById(R.id.image4_loading);
            videoPlays[0] = view.findViewById(R.id.image1_video_play);
            videoPlays[1] = view.findViewById(R.id.image2_video_play);
            videoPlays[2] = view.findViewById(R.id.image3_video_play);
            videoPlays[3] = view.findViewById(R.id.image4_video_play);
        }
    }

    /**
     * Holds the single cell of the top row.
     */
    private class ViewHolderTop {
        public final ImageView image;
        public final TextView text;
        public final TextView loading;
        public final View videoPlay;

        public ViewHolderTop(View view) {
            image = (ImageView) view.findViewById(R.id.image_top);
            text = (TextView) view.findViewById(R.id.title_top);
            loading = (TextView) view.findViewById(R.id.image_top_loading);
            videoPlay = view.findViewById(R.id.image_top_video_play);
        }
    }

    /**
     * Per-request bundle handed to the image loader callbacks. The video flag decides whether
     * drawImage shows the play overlay.
     */
    private class ImageLoaderTag {

        public final ImageView mImage;

        public final View mVideoPlayView;

        public final TextView mProgress;

        public final TextView mText;

        final boolean mIsAVideo;

        private ImageLoaderTag(ImageView image, View imageVideoPlay, TextView progress, TextView textView, boolean isAVideo) {
            mImage = image;
            mVideoPlayView = imageVideoPlay;
            mProgress = progress;
            mText = textView;
            mIsAVideo = isAVideo;
        }
    }

    /**
     * Rebuilds an ACTION_SEND_MULTIPLE intent of any MIME type listing a file Uri for each
     * selected index within the data. Indices at or past the end of the list are skipped.
     */
    private void updateShareIntent(List<IMediaFile> Data, SparseBooleanArray mSelections) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");

        ArrayList<Uri> fileList = Lists.newArrayList();
        // Walks the data rather than the selection, so the Uris come out in list order.
        for (int i = 0; i < Data.size(); i++) {
            if (mSelections.get(i)) {
                IMediaFile wrapper = Data.get(i);
                Uri uri = Uri.fromFile(wrapper.getFullFile());
                fileList.add(uri);
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList);
        setShareIntent(shareIntent);
    }

    /**
     * Nothing happens until onCreateActionMode has set the provider.
     */
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * A bare ACTION_SEND without EXTRA_STREAM replaces the previous intent, so no selected files
     * stay attached after the selection is cleared.
     */
    private void clearShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        setShareIntent(shareIntent);
    }
}
