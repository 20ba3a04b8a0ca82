/*
 * Shows a camera peripheral as a grid item with the newer of its latest still picture and latest
 * video snapshot, plus capture progress, an error icon, battery state and the snapshot date. The
 * constructor looks up the picture, video and battery features once, and onCreateView binds the
 * views. onViewGetsVisible reads the features, picks the file to show and refreshes each view. The
 * shared static image loader calls onViewGetsVisible again as a transfer advances and when a
 * decoded image is drawn. mLastRequestedFile keeps a file request from being handed to the loader
 * twice, and mFileTransfertProgress carries the loader's percentage into the status text.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.CustomApplication;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPicture;
import com.raltatro.athome.center.model.IPictureFeature;
import com.raltatro.athome.center.model.IVideo;
import com.raltatro.athome.center.model.IVideoFeature;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.impl.FileRequestManager;
import com.raltatro.athome.center.ui.utils.BitmapRecycler;
import com.raltatro.athome.center.ui.utils.ImageLoaderFileRequest;
import com.raltatro.athome.center.utils.DateFormatUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Class to show camera peripheral.<br>
 * Shows the latest still picture or video snapshot of the camera, whichever is the most recent.
 */
public class CameraPeripheralUi extends PeripheralItemUi  {
    /** Loads the snapshots and refreshes the item while the file is transferred */
    private static ImageLoaderFileRequest<CameraPeripheralUi> sImageLoader = new ImageLoaderFileRequest<CameraPeripheralUi>(
            CustomApplication.getUiElementWidth(), CustomApplication.getUiElementHeight()) {
        // Stores the transfer percentage on the item and redraws it straight away on the calling
        // thread, unlike the two callbacks below, which post the redraw to the image view.
        @Override
        protected void drawProgress(ImageView target, FileRequestManager.FileRequestContext image, Integer progress,
                CameraPeripheralUi tag) {
            tag.setFileTransfertProgress(progress);
            tag.onViewGetsVisible(tag.getContext());
        }

        // Records the progress, then posts a full refresh through the image view so
        // onViewGetsVisible runs on the thread that owns the views.
        @Override
        protected void drawLoadingImage(ImageView target, FileRequestManager.FileRequestContext image, Integer progress,
                CameraPeripheralUi tag) {
            tag.setFileTransfertProgress(progress);
            // The final copy lets the anonymous Runnable capture the tag.
            final CameraPeripheralUi sTag = tag;
            target.post(new Runnable() {
                @Override
                public void run() {
                    sTag.onViewGetsVisible(sTag.getContext());
                }
            });
        }

        // BitmapRecycler places the decoded image, then a posted refresh updates the status text,
        // date and play icon around it.
        @Override
        protected void drawImage(ImageView target, Drawable decodedImage, FileRequestManager.FileRequestContext image,
                Integer progress, CameraPeripheralUi tag) {
            BitmapRecycler.setImage(target, decodedImage);
            final CameraPeripheralUi sTag = tag;
            target.post(new Runnable() {
                @Override
                public void run() {
                    sTag.onViewGetsVisible(sTag.getContext());
                }
            });
        }
    };

    /** View which shows the still or video snapshot */
    private ImageView mImageView;
    /** View which shows the date of the still or video snapshot */
    private TextView mTimeText;

    /**
     * The progress group is shown while a capture request is ongoing, completed or returning to
     * idle; the value group inside it holds the percentage and is hidden while that percentage is
     * 0.
     */
    private View mPictureTakingProgressGroup;
    private View mPictureTakingProgressValueGroup;
    private TextView mPictureTakingProgressValueTv;
    private ImageView mVideoPlayIcon;
    private View mErrorIcon;
    private TextView mGeneralStatusTv;
    private TextView mPeripheralNameTv;

    /**
     * Created in onCreateView, so onViewGetsVisible must not run before the view exists.
     */
    private BatteryIndicatorManager mBatteryIndicatorManager;
    /**
     * Last percentage reported by the loader; it is shown in the status text while the file is not
     * done and is not reset when the view is recreated.
     */
    private int mFileTransfertProgress = 0;

    /**
     * Keep track of the still or video snapshot which was last requested, so that the same snapshot is not loaded twice.
     */
    private FileRequestManager.FileRequestContext mLastRequestedFile;

    /** Keep track of still pictures */
    private final IPictureFeature mPictureFeature;

    /** Keep track of videos */
    private final IVideoFeature mVideoFeature;

    /** Keep track of battery level */
    private final IBatteryV2Feature mBatteryFeature;

    /**
     * Any of the three features may be absent; the casts keep null, and onViewGetsVisible checks
     * each for null before use.
     */
    public CameraPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral) {
        super(context, uiElement, peripheral);
        mPictureFeature = (IPictureFeature)peripheral.getFeature(FeatureType.PICTURE);
        mVideoFeature = (IVideoFeature)peripheral.getFeature(FeatureType.VIDEO);
        mBatteryFeature = (IBatteryV2Feature)peripheral.getFeature(FeatureType.BATTERYV2);
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.athome_blue;
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.grid_peripheral_camera, root, false);
        mBatteryIndicatorManager = new BatteryIndicatorManager(v, getPeripheral());
        mImageView = (ImageView) v.findViewById(R.id.camera_item_image);
        mTimeText = (TextView) v.findViewById(R.id.camera_item_time);
        mPictureTakingProgressGroup = v.findViewById(R.id.camera_item_progress_group);
        mPictureTakingProgressValueGroup = v.findViewById(R.id.camera_item_progress_value_group);
        mPictureTakingProgressValueTv = (TextView) v.findViewById(R.id.camera_item_progress_value_text);
        mVideoPlayIcon = (ImageView) v.findViewById(R.id.camera_item_video_play);
        mErrorIcon = v.findViewById(R.id.camera_item_error_icon);
        mGeneralStatusTv = (TextView) v.findViewById(R.id.camera_item_status_text);
        mPeripheralNameTv = (TextView) v.findViewById(R.id.camera_item_name);
        setBackgroundColorView(null);
        // Clearing the last request makes a recreated view load its snapshot again, even if the
        // feature returns the same request object.
        mLastRequestedFile = null;
        mImageView.setTag(getPeripheral().getName());
        setCreatedView(v);
        return v;
    }

    /**
     * Rebuilds the whole item from the feature states: capture progress, error icon, which file to
     * show, its loading, and the text and icons around it.
     */
    @Override
    protected void onViewGetsVisible(Context context) {
        mBatteryIndicatorManager.updateState();
        // Video is checked after the picture, so when both are busy the video's progress is the
        // one shown.
        int takingProgress = 0;

        // latest still picture
        FileRequestManager.FileRequestContext latestPicture = null;
        IPictureFeature.IPictureStatus picStatus = null;
        IPeripheral.RequestStatus reqPicStatus = IPeripheral.RequestStatus.REQ_UNKNOWN;
        Date pictureDate = null;
        if (mPictureFeature != null) {
            picStatus = mPictureFeature.getStatus();
            reqPicStatus = mPictureFeature.getReqStatus();
            IPicture picture = mPictureFeature.getLatestPicture();
            if (picture != null) {
                pictureDate = picture.getTime();
                // The returned request context is what is compared with mLastRequestedFile and
                // handed to the loader below.
                latestPicture = picture.requestFullsizedIfMissing();
            }
        }
        if (picStatus != null && picStatus.isBusy()) {
            takingProgress = picStatus.getProgress();
        }

        // latest video
        FileRequestManager.FileRequestContext latestVideo = null;
        IVideoFeature.IVideoStatus vidStatus = null;
        IPeripheral.RequestStatus reqVidStatus = IPeripheral.RequestStatus.REQ_UNKNOWN;
        Date videoDate = null;
        if (mVideoFeature != null) {
            vidStatus = mVideoFeature.getStatus();
            reqVidStatus = mVideoFeature.getReqStatus();
            IVideo video = mVideoFeature.getLatestVideo();
            if (video != null) {
                videoDate = video.getTime();
                latestVideo = video.requestFullsizedIfMissing();
            }
        }
        if (vidStatus != null && vidStatus.isBusy()) {
            takingProgress = vidStatus.getProgress();
        }

        // capture progress
        if (reqPicStatus != IPeripheral.RequestStatus.REQ_ONGOING
                && reqVidStatus != IPeripheral.RequestStatus.REQ_ONGOING) {
            // Neither request is ongoing here. The group is hidden unless either request is
            // completed or returning to idle. For example, picture REQ_COMPLETED and video
            // REQ_UNKNOWN keep the group visible with its value hidden.
            if (reqPicStatus != IPeripheral.RequestStatus.REQ_COMPLETED
                    && reqVidStatus != IPeripheral.RequestStatus.REQ_COMPLETED
                    && reqPicStatus != IPeripheral.RequestStatus.REQ_RETURNING_IDLE
                    && reqVidStatus != IPeripheral.RequestStatus.REQ_RETURNING_IDLE) {
                mPictureTakingProgressGroup.setVisibility(View.GONE);
            } else {
                mPictureTakingProgressGroup.setVisibility(View.VISIBLE);
                mPictureTakingProgressValueGroup.setVisibility(View.INVISIBLE);
            }
        } else {
            // "%2d" pads to two characters, so 5 shows as " 5" and 100 shows as "100".
            mPictureTakingProgressValueTv.setText(String.format("%2d", takingProgress));
            mPictureTakingProgressGroup.setVisibility(View.VISIBLE);
            mPictureTakingProgressValueGroup.setVisibility(takingProgress == 0 ? View.INVISIBLE : View.VISIBLE);
        }

        // the error icon is not shown while the battery is the cause
        boolean ongoingBatteryError = false;
        // A battery error counts only when the level is known and the battery is empty or in its
        // cool-down period.
        if (mBatteryFeature != null && mBatteryFeature.hasLevel()
                && (mBatteryFeature.isEmpty() || mBatteryFeature.isCoolDownPeriod())) {
            ongoingBatteryError = true;
        }
        // && binds tighter than ||, so the icon shows when either the picture or the video status
        // reports an error and there is no battery error.
        if (!ongoingBatteryError
                && (picStatus != null && picStatus.isError() || vidStatus != null && vidStatus.isError())) {
            mErrorIcon.setVisibility(View.VISIBLE);
        } else {
            mErrorIcon.setVisibility(View.GONE);
        }

        // show the most recent of the still picture and the video
        boolean isVideo = false;
        FileRequestManager.FileRequestContext fileRequest = null;
        Date fileDate = null;
        if (latestPicture != null && latestVideo == null) {
            fileRequest = latestPicture;
            fileDate = pictureDate;
        } else if (latestVideo != null && latestPicture == null) {
            fileRequest = latestVideo;
            fileDate = videoDate;
            isVideo = true;
        } else if (latestPicture != null && latestVideo != null) {
            // A tie goes to the still picture; with both dated at the same millisecond, the
            // picture is shown.
            if (pictureDate.getTime() >= videoDate.getTime()) {
                fileRequest = latestPicture;
                fileDate = pictureDate;
            } else {
                fileRequest = latestVideo;
                fileDate = videoDate;
                isVideo = true;
            }
        }

        String dateFormatted;
        if (fileDate != null) {
            // The friendly date text is upper-cased in the default locale; with no file the date
            // text is empty.
            dateFormatted = DateFormatUtils.smarterDate(fileDate, mContext).toUpperCase(Locale.getDefault());
        } else {
            dateFormatted = "";
        }

        // Comparison is by reference, so a new request object for the same file is loaded again.
        // Passing this as the tag routes the loader callbacks back to this item.
        if (fileRequest != null && fileRequest != mLastRequestedFile) {
            mLastRequestedFile = fileRequest;
            sImageLoader.loadImage(mImageView, fileRequest, mImageView.getWidth(), mImageView.getHeight(), this);
        }

        if (fileRequest != null) {
            // Once the file is done, the date replaces the status and name, and the play icon
            // marks a video.
            if (fileRequest.isDone()) {
                mGeneralStatusTv.setVisibility(View.GONE);
                mTimeText.setText(dateFormatted);
                mTimeText.setVisibility(View.VISIBLE);
                mPeripheralNameTv.setVisibility(View.GONE);
                if (isVideo) {
                    mVideoPlayIcon.setVisibility(View.VISIBLE);
                } else {
                    mVideoPlayIcon.setVisibility(View.GONE);
                }
            } else {
                // file still being transferred
                mGeneralStatusTv.setText(mContext.getString(R.string.camera_file_transfer_progress, mFileTransfertProgress));
                // The percentage in this text comes from the loader callbacks and keeps the last
                // value they stored.
                mGeneralStatusTv.setVisibility(View.VISIBLE);
                mTimeText.setText(dateFormatted);
                mTimeText.setVisibility(View.VISIBLE);
                mPeripheralNameTv.setVisibility(View.GONE);
                mVideoPlayIcon.setVisibility(View.GONE);
            }
        } else {
            // no snapshot at all: show the peripheral name
            mGeneralStatusTv.setText(R.string.camera_no_picture);
            mGeneralStatusTv.setVisibility(View.VISIBLE);
            mTimeText.setVisibility(View.GONE);
            mPeripheralNameTv.setText(getPeripheral().getName());
            mPeripheralNameTv.setVisibility(View.VISIBLE);
            mVideoPlayIcon.setVisibility(View.GONE);
        }
        // Runs last so that, when the peripheral is offline, it hides the status text any branch
        // above may have shown.
        updateBackgroundColor();
    }

    /**
     * Dims the snapshot when the peripheral is not online
     */
    @Override
    protected void updateBackgroundColor() {
        // Online gives full opacity; any other status, including unknown, gives 0.5.
        float alpha = mPeripheral.getStatus() == IPeripheral.Status.ONLINE ? 1.0f : 0.5f;
        mImageView.setAlpha(alpha);
        if (mPeripheral.getStatus() != IPeripheral.Status.ONLINE) {
            mGeneralStatusTv.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from the loader callbacks, each just before they trigger a redraw.
     */
    private void setFileTransfertProgress(int percent) {
        mFileTransfertProgress = percent;
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        return prepareFullScreenItemUi(new CameraFullScreenItemUi());
    }
}
