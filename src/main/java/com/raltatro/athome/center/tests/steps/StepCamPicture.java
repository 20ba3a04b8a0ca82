/*
 * Runs a manual test step that asks a camera peripheral for a picture, shows transfer progress in
 * a dialog, then shows the received image so an operator can confirm it. onTestStart starts the
 * capture and posts CheckStepsRunnable to the manual handler, which turns the current internal
 * state into dialog actions. The service callback moves the state from INIT to WIP on the first
 * progress report and to DISPLAY_DIALOG when image data arrives, rerunning that same runnable each
 * time. updateDialog refreshes the inflated view from the shared mPictureComplete and mPictureData
 * fields, and decodes the image downsampled toward the size computed in the constructor.
 */
package com.raltatro.athome.center.tests.steps;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.tests.peripherals.BleMiniCam;
import com.raltatro.athome.gattlib.helpers.camera.CnxImageData;
import com.raltatro.athome.gattlib.services.CameraService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

public class StepCamPicture extends StepRootManual {
    private static final String TAG = "StepCamPicture";

    /**
     * Same object as the base peripheral, kept with its camera type so takePicture can be called
     * on it.
     */
    private BleMiniCam mBleMiniCam;
    /**
     * Target size for the decoded picture, set once in the constructor and capped at 640x480.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Largest camera resolution, used as the cap and as the 640:480 ratio for the target size.
     */
    private static final int MAX_WIDTH = 640;
    private static final int MAX_HEIGHT = 480;

    /**
     * Holds the description text and picture views. It is stored as the tag of the inflated view
     * so that updateDialog and the WIP case can read the views back.
     */
    static class ManualViewHolder {
        TextView sDesc;
        ImageView sPicture;
    }

    /**
     * INTERNAL_STATE_DONE, used by CheckStepsRunnable, is inherited rather than declared with
     * these.
     */
    private static final int INTERNAL_STATE_INIT = 0;
    private static final int INTERNAL_STATE_WIP = 1;
    private static final int INTERNAL_STATE_DISPLAY_DIALOG = 2;
    /**
     * Last full-transfer percentage from the camera service, appended to the text while in WIP.
     */
    private int mProgress = 0;
    /**
     * Set together when image data arrives. updateDialog only decodes mPictureData once
     * mPictureComplete is true, so the initial null is never passed to the decoder.
     */
    private boolean mPictureComplete = false;
    private byte [] mPictureData = null;

    /**
     * getRealSize needs API 17, hence the annotation. The display height read here is replaced by
     * one derived from the capped width. For example, a 1080x1920 display gives width 640 and
     * height 480.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public StepCamPicture(BleMiniCam peripheral, Context context) {
        super(peripheral, context);
        mBleMiniCam = peripheral;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        mWidth = displaySize.x;
        mHeight = displaySize.y;

        // Limit the maximum size with the highest camera resolution : 640x480
        if (mWidth > MAX_WIDTH)
            mWidth = MAX_WIDTH;
        // Height follows the 640:480 ratio of the capped width: width 600 gives 600*480/640 = 450,
        // and width 320 gives 240.
        mHeight = mWidth * MAX_HEIGHT / MAX_WIDTH;
        if (mHeight > MAX_HEIGHT) {
            mHeight = MAX_HEIGHT;
            mWidth = mHeight * MAX_WIDTH / MAX_HEIGHT;
        }
   }

    @Override
    public int getDescriptionId() {
        return R.string.step_cam_picture;
    }

    /**
     * Resets every per-run field first, so a rerun never shows the previous picture or progress.
     * If takePicture returns false, the camera error is posted at once. Otherwise the runnable
     * runs in INIT state and opens the first dialog.
     */
    @Override
    public void onTestStart() {
        Log.d(TAG, "onTestStart");
        mInternalState = INTERNAL_STATE_INIT;
        mProgress = 0;
        mPictureComplete = false;
        mPictureData = null;
        // star take picture
        if (!mBleMiniCam.takePicture()) {
            // an error has occured send the result now !
            postResult(Constants.STATUS_ERROR_CAM_PICTURE, mCheckStepsRunnable);
        }
        else
            // post a check Steps now.
            mManualHandler.post(mCheckStepsRunnable);
    }

    @Override
    public ServiceHandler.Callback getHandlerCb() {
        return mHandlerCallback;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * The holder must be set as the tag before updateDialog runs, because updateDialog and the WIP
     * case read it back from the tag. If the picture is already complete, the new view shows it
     * straight away.
     */
    @Override
    public View ManualViewInflate(LayoutInflater inflater, ViewGroup parent) {
        Log.d(TAG, "ManualViewInflate");
        mManualView = inflater.inflate(R.layout.layout_dialog_manual_right_image,parent, false);
        if (mManualView != null) {
            ManualViewHolder holder = new ManualViewHolder();
            holder.sDesc = (TextView) mManualView.findViewById(R.id.manual_text_id);
            holder.sPicture = (ImageView) mManualView.findViewById(R.id.manual_image_id);
            mManualView.setTag(holder);
            updateDialog();
        }
        return mManualView;
    }

    /**
     * Before the picture arrives, only the capture text is shown and the image view is hidden.
     * Afterwards the text asks the operator to check the picture, and mPictureData is decoded
     * scaled toward mWidth x mHeight.
     */
    private void updateDialog() {
        Log.d(TAG, "updateDialog");
        if (mManualView != null) {
            ManualViewHolder holder = (ManualViewHolder)mManualView.getTag();
            if (holder != null) {
                if (!mPictureComplete) {
                    holder.sDesc.setText(R.string.step_cam_picture);
                    holder.sPicture.setVisibility(View.GONE);
                }
                else {
                    holder.sDesc.setText(R.string.rif_operator_check_picture);
                    holder.sPicture.setImageBitmap(decodeSampledBitmapFromArray(mPictureData,
                            mWidth, mHeight));
                    holder.sPicture.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * After the base handling, the success status is posted together with CheckStepsRunnable,
     * whose DONE case sends mResult.
     */
    @Override
    protected void onSuccess() {
        super.onSuccess();
        postResult(Constants.STATUS_SUCCESS, mCheckStepsRunnable);
    }

    /**
     * An operator rejection is reported as an aborted status, not as a camera error.
     */
    @Override
    public void onError() {
        postResult(Constants.STATUS_ERROR_ABORTED, mCheckStepsRunnable);
    }

    /**
     * Runs on the manual handler for every state change and every progress refresh. The WIP case
     * needs mManualView to be inflated already, since it reads the holder without a check. With
     * progress 42, the text becomes the step text followed by " : 42%".
     */
    private class CheckStepsRunnable implements Runnable {
        @Override
        public void run() {
            // Be carreful each displayDialog call must correspond to a dismissDialog.
            Log.d(TAG, "CheckStepsRunnable "+mInternalState+" "+mProgress);
            switch (mInternalState) {
                case INTERNAL_STATE_INIT:
                    showDialog();
                    break;
                case INTERNAL_STATE_WIP:
                    {
                        ManualViewHolder holder = (ManualViewHolder)mManualView.getTag();
                        holder.sDesc.setText(mContext.getString(R.string.step_cam_picture)+
                                                   " : "+mProgress+"%");
                    }
                    break;
                // The progress dialog is dismissed before the OK dialog opens, keeping the
                // show/dismiss pairing required above.
                case INTERNAL_STATE_DISPLAY_DIALOG:
                    dismissDialog();
                    showDialogWithOk();
                    break;
                case INTERNAL_STATE_DONE:
                    sendStepResult(mResult);
                    break;
            }
        }
    };
    private CheckStepsRunnable mCheckStepsRunnable = new CheckStepsRunnable();

    /**
     * Dispatches on the type of the message object: image data, progress status or error status.
     * Any other object returns false.
     */
    private ServiceHandler.Callback mHandlerCallback = new ServiceHandler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = true;
            if (msg.obj instanceof CnxImageData) {
                CnxImageData data = (CnxImageData) msg.obj;
                // Both fields are set before the state change, so the DISPLAY_DIALOG pass and
                // updateDialog see the finished picture.
                mPictureComplete = true;
                mPictureData = data.finalFile;
                setState(INTERNAL_STATE_DISPLAY_DIALOG, 0, mCheckStepsRunnable);
            }
            else if (msg.obj instanceof CameraService.ProgressStatus) {
                CameraService.ProgressStatus progress = (CameraService.ProgressStatus) msg.obj;
                mProgress = progress.getFullProgress();
                Log.d(TAG, "progress ="+mProgress);
                // setState has already now that we are in WIP display dialog should have already
                // done : do it now !!
                if (mInternalState == INTERNAL_STATE_INIT) {
                    setState(INTERNAL_STATE_WIP, 0, mCheckStepsRunnable);
                }
                else
                if (mInternalState == INTERNAL_STATE_WIP) {
                    mManualHandler.post(mCheckStepsRunnable);
                }
            }
            else if (msg.obj instanceof CameraService.ErrorStatus) {
                Log.d(TAG, "error ="+msg.obj);
                postResult(Constants.STATUS_ERROR_CAM_PICTURE, mCheckStepsRunnable);
            }
            else
                ret = false;
            return ret;
        }
    };

    /**
     * Works on the dimensions filled in by a bounds-only decode. If either side exceeds the
     * target, it keeps the smaller of the rounded height and width ratios. Example: a 640x480
     * image with a 400x300 target gives round(1.6) = 2 on both sides, so the sample size is 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills the image dimensions
     * into options without building a bitmap. The second decodes with the computed sample size.
     * picture must be non-null, since its length is read.
     */
    private static Bitmap decodeSampledBitmapFromArray(byte[] picture, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
    }
}
