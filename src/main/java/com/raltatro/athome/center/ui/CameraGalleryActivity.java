/*
 * Shows a full-screen, swipeable gallery of picture and video files gathered from up to two
 * directories named in the launching intent, sorted newest first by a time read from each file
 * name. A ViewPager-based gallery is fed by an inner PagerAdapter, which decodes each page's
 * bitmap on a background task and keeps one zoom attacher per page position; the zoom state of the
 * current page decides whether a swipe may change page. The action bar shows the current file's
 * date, the peripheral name and a share action, and a Handler hides it a few seconds after it
 * appears; single taps toggle it, and a tap on a video's centred play icon opens an external
 * player. Deleting asks the peripheral manager to remove the file, drops it from the list and
 * rebuilds the adapter.
 */
package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.TimedValue;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.utils.BitmapUtils;
import com.raltatro.athome.center.ui.utils.CustomCameraGallery;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity state is shared between touch handling, page changes and menu actions;
 * mCurrentPagePosition is read by the delete, play and zoom-reset code, so it has to follow the
 * page actually shown.
 */
public class CameraGalleryActivity extends BaseActivity {

    /** Bundle extra input parameter containing a string representing the picture's directory */
    public static final String PICTURE_DIRECTORY_KEY = "picture_directory";

    /** Bundle extra input parameter containing a string representing the video's directory */
    public static final String VIDEO_DIRECTORY_KEY = "video_directory";

    /** Bundle extra input parameter containing the initial position */
    public static final String FILE_INIT_POSITION_KEY = "position";

    /** Bundle extra input parameter containing the peripheral name */
    public static final String FILE_PERIPHERAL_NAME_KEY = "peripheral_name";

    /**
     * Only message code understood by DynamicActionBarHandler; any other what value is ignored
     * there.
     */
    private static final int MSG_HIDE_ACTION_BAR = 0;
    /**
     * Delay in milliseconds (4000 = 4 s) before the action bar hides itself; showing the bar,
     * changing page and closing a menu each restart it.
     */
    private static final int ACTION_BAR_REMAIN_TIME = 4000;

    // Comparator used to sort files, newest first
    private static final Comparator<TimedValue<File>> FILE_COMPARATOR = new Comparator<TimedValue<File>>() {
        @Override
        public int compare(TimedValue<File> lhs, TimedValue<File> rhs) {
            long o1 = lhs.getTimeInMs();
            long o2 = rhs.getTimeInMs();
            // Descending order: a file stamped 2000 ms gets -1 against one stamped 1000 ms, so it
            // comes first; comparing instead of subtracting keeps the sign right for times far
            // apart, where a long difference cast to int could flip.
            return o1 > o2 ? -1 : (o1 == o2 ? 0 : 1);
        }
    };

    // Default width & height used to decode a bitmap
    private static int mDecodeDefaultWidth = 0;
    /**
     * Screen size stored by onCreate and used by BitmapLoaderTask as the decode target when a
     * PhotoView has no size yet; being static, it is shared by every instance of this activity.
     */
    private static int mDecodeDefaultHeight = 0;

    // Main view
    private CustomCameraGallery mGallery;
    // File path list
    private List<TimedValue<File>> mImageFileList = Lists.newArrayList();

    /**
     * Page to open, taken from the intent and then overridden by a saved instance state when one
     * exists.
     */
    private int mInitPosition;
    private String mPeripheralName;
    private CameraGalleryPagerAdapter mAdapter;
    /**
     * Null until onCreateOptionsMenu runs; setShareIntent does nothing while it is null.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * Delivers the delayed hide message; pending messages are removed in onDestroy.
     */
    private Handler mHandler;
    private GestureDetector mGestureDetector;

    // Use for stocking current position
    private int mCurrentPagePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_gallery);

        mGallery = (CustomCameraGallery) findViewById(R.id.camera_gallery_view);

        Intent intent = getIntent();

        // Files from both directories go into one list; a name for which getTimeFromFullFileName
        // returns 0 or less is skipped and never shown.
        if(intent != null) {
            String pictureDirectory = intent.getStringExtra(PICTURE_DIRECTORY_KEY);
            if (pictureDirectory != null) {
                File dir = new File(pictureDirectory);
                // listFiles returns null when the path is not a readable directory, hence the null
                // checks before iterating.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        long time = FilesTable.getTimeFromFullFileName(files[i].getName());
                        if (time > 0) {
                            mImageFileList.add(new TimedValue<File>(time, files[i]));
                        }
                    }
                }
            }

            String videoDirectory = intent.getStringExtra(VIDEO_DIRECTORY_KEY);
            if (videoDirectory != null) {
                File dir = new File(videoDirectory);
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        long time = FilesTable.getTimeFromFullFileName(files[i].getName());
                        if (time > 0) {
                            mImageFileList.add(new TimedValue<File>(time, files[i]));
                        }
                    }
                }
            }

            // Sort
            Collections.sort(mImageFileList, FILE_COMPARATOR);
            // The position indexes the sorted newest-first list, so a caller has to compute it
            // against that same order.
            mInitPosition = intent.getIntExtra(FILE_INIT_POSITION_KEY, 0);
            mPeripheralName = intent.getStringExtra(FILE_PERIPHERAL_NAME_KEY);
        }

        if (savedInstanceState != null) {
            // After recreation the page saved in onSaveInstanceState wins over the intent's
            // initial position.
            mInitPosition = savedInstanceState.getInt("currentPosition");
        }

        // Seeding the current position lets the first onPageSelected reset the zoom of the page
        // shown at start.
        mCurrentPagePosition = mInitPosition;

        mGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On every page change the hide timer restarts if the bar is showing, the title
                // and share intent follow the new file, swiping is re-allowed because any zoom
                // lock belonged to the old page, and the old page is put back to scale 1.0.
                keepActionBarStatus();
                updateTitle(position);
                updateShareIntent(position);
                mGallery.setIsPageChangeable(true);
                if(mCurrentPagePosition != -1) {
                    // Reset the zoom level of the previously shown page
                    mAdapter.restorePreviousZoomedPage(mCurrentPagePosition);
                }
                mCurrentPagePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mGestureDetector = new GestureDetector(this, mSimpleOnGestureListener);
        // The adapter holds the same list object as mImageFileList, so removals from that list
        // change what the adapter reports.
        mAdapter = new CameraGalleryPagerAdapter(this, mImageFileList);
        mGallery.setAdapter(mAdapter);
        mGallery.setCurrentItem(mInitPosition);
        mGallery.setPageTransformer(true, new CustomCameraGallery.DepthPageTransformer());

        // Init handler
        mHandler = new DynamicActionBarHandler(getActionBar(), mGallery);
        // The bar starts visible and hides after 4 s unless a menu opening or a tap on the bar's
        // toggle removes this message first.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_ACTION_BAR, ACTION_BAR_REMAIN_TIME);

        // Display size in pixels, e.g. 1080 by 1920, becomes the fallback decode size for every
        // page.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDecodeDefaultWidth = size.x;
        mDecodeDefaultHeight = size.y;

        UIUtils.alwaysShowOverflowMenu(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.button_actionmenu_cameragallery, menu);
        MenuItem shareItem = menu.findItem(R.id.action_camera_gallery_share);
        // The share provider exists only after inflation, so the title and share intent of the
        // first page are also set here, not only in onPageSelected.
        mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        // Customize action bar
        customizeActionBar();
        // With no files, get(mInitPosition) would throw, so title and share intent are left unset.
        if (!mImageFileList.isEmpty()) {
            updateTitle(mInitPosition);
            updateShareIntent(mInitPosition);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Matches the system UI to the bar when the activity becomes visible again: a shown bar
        // gets normal system UI (0), a hidden bar gets the dimmed low-profile mode.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                mGallery.setSystemUiVisibility(0);
            } else {
                mGallery.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_camera_gallery_delete:
                // Remove file from peripheral
                File file = mImageFileList.get(mCurrentPagePosition).getValue();
                PeripheralManager.getInstance().requestFileRemoval(file);
                removePicture(mCurrentPagePosition);
                Toast.makeText(this, "Removed.", Toast.LENGTH_SHORT).show();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the page shown now, which onCreate reads back under the same key.
        outState.putInt("currentPosition", mGallery.getCurrentItem());
    }


    @Override
    protected void onDestroy() {
        // Pending hide messages are dropped so the handler does not touch the bar after
        // destruction; attachers are released and the share menu emptied before the superclass
        // call.
        mHandler.removeCallbacksAndMessages(null);
        mAdapter.cleanup();
        // Clear any existing Android share menu.
        clearShareIntent();
        super.onDestroy();
    }

    /**
     * Picks the page to show after removal: with pages 0 to 3 and page 2 removed, newIndex is 1;
     * with page 0 removed and more pages left, index 0 now shows what was page 1; with the only
     * page removed the activity finishes and newIndex stays -1, so title and share intent are not
     * refreshed.
     */
    private void removePicture(int position) {
        // Index to restore
        int newIndex = -1;
        // If first picture must be removed
        if(mGallery.getCurrentItem() == 0) {
            if ((mAdapter.getCount() > 1)) {
                // And if current picture is not the only one then show the next one starting at 0.
                newIndex = 0;
            } else {
                // Else finish the activity.
                finish();
            }
        } else {
            newIndex = position - 1;
        }
        // Remove file from local list
        mImageFileList.remove(position);
        // Update picture list
        mAdapter.cleanup();
        // A new adapter over the shortened list replaces the old one after its attachers are
        // released, so no attacher keyed by an old position carries over to the shifted indices.
        mAdapter = new CameraGalleryPagerAdapter(this, mImageFileList);
        mGallery.setAdapter(mAdapter);
        // Update current item
        mGallery.setCurrentItem(newIndex);
        if (newIndex >= 0) {
            mCurrentPagePosition = newIndex;
            updateTitle(newIndex);
            updateShareIntent(newIndex);
        }
    }

    /**
     * Set action bar background and behaviors
     */
    private void customizeActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Set semi-transparent background
            ColorDrawable backgroundDraw = new ColorDrawable(Color.BLACK);
            // Alpha 200 out of 255 gives a semi-transparent black bar over the photo.
            backgroundDraw.setAlpha(200);
            actionBar.setBackgroundDrawable(backgroundDraw);
            actionBar.setHomeButtonEnabled(true);

            // Add listener when the menu bar is visible
            actionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    // Every menu showing keep action bar visible
                    if(isVisible) {
                        // Keep the action visible
                        mHandler.removeMessages(MSG_HIDE_ACTION_BAR);
                    } else {
                        // Quit keeping it visible
                        mHandler.sendEmptyMessageDelayed(MSG_HIDE_ACTION_BAR, ACTION_BAR_REMAIN_TIME);
                    }
                }
            });
        }
    }

    private void updateTitle(int position) {
        // Title and subtitle are set only when a peripheral name was passed; the title is the
        // file's time formatted by DateFormatUtils.smarterDate.
        if (mImageFileList != null && mPeripheralName != null) {
            ActionBar actionBar = getActionBar();
            // Set title
            actionBar.setTitle(DateFormatUtils.smarterDate(mImageFileList.get(position).getTime(), this));
            // Set subtitle
            actionBar.setSubtitle(mPeripheralName);
        }
    }

    private void updateShareIntent(int position) {
        if (mImageFileList != null) {
            // Update share intent.
            File imageFile = mImageFileList.get(position).getValue();
            Intent intent = new Intent(Intent.ACTION_SEND);
            // A path containing "Videos" selects the video MIME type; the same path test picks the
            // video handling in the play-icon check and in BitmapLoaderTask.
            if(imageFile.getAbsolutePath().contains("Videos")) {
                intent.setType("video/*");
            } else {
                intent.setType("image/*");
            }
            // The shared stream is a file URI built from the file itself.
            Uri uri = Uri.fromFile(imageFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            setShareIntent(intent);
        }
    }

    private void clearShareIntent() {
        // Remove all Android share menu.
        Intent intent = new Intent(Intent.ACTION_SEND);
        setShareIntent(intent);
    }

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Reverse the status of the action bar between visible & invisible.
     * Invisible action bar will be visible and visible action bar will be calling 'hide' method
     */
    private void reverseActionBarStatus() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && mHandler != null) {
            // Hiding also cancels the pending hide; showing schedules a hide 4 s later, so a bar
            // shown by a tap disappears unless touched again.
            if (actionBar.isShowing()) {
                actionBar.hide();
                mHandler.removeMessages(MSG_HIDE_ACTION_BAR);
                mGallery.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                actionBar.show();
                mGallery.setSystemUiVisibility(0);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_ACTION_BAR, ACTION_BAR_REMAIN_TIME);
            }
        }
    }

    /**
     * Keep current status of the action bar
     * If the action bar is already visible, then re-sending the delay msg
     */
    private void keepActionBarStatus() {
        ActionBar actionBar = getActionBar();
        // Only a visible bar gets its timer restarted; a hidden bar stays hidden across page
        // changes.
        if (actionBar != null && mHandler != null && actionBar.isShowing()) {
            mHandler.removeMessages(MSG_HIDE_ACTION_BAR);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_ACTION_BAR, ACTION_BAR_REMAIN_TIME);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches inside the action bar's height while the bar is shown go straight to normal
        // dispatch, skipping the zoom lock and gesture detector so pressing bar buttons does not
        // toggle the bar; for example a 56 dp bar at density 3 covers raw y 0 to 168.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            if (getActionBar().isShowing() && ev.getRawY() <= actionBarHeight) {
                // Do not consume touch with this Activity
                return super.dispatchTouchEvent(ev);
            }
        }

        // When a finger lifts on a zoomed photo, swiping is locked; MyMatrixChangeListener unlocks
        // it once the image reaches a horizontal edge.
        if (mAdapter != null && mGallery != null && mAdapter.isCurrentPhotoZoomed() && ev.getAction() == MotionEvent.ACTION_UP) {
            mGallery.setIsPageChangeable(false);
        }

        // Gesture event
        if (mGestureDetector != null) {
            // The detector sees every event below the bar, which drives onSingleTapUp.
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on a video's play icon starts playback and is consumed; any other single tap
            // toggles the action bar.
            if (actionWhenClickOnPlayIcon(e.getRawX(), e.getRawY())) {
                return true;
            }
            reverseActionBarStatus();
            return false;
        }
    };

    /**
     * Check if a touch event happens on the "play" icon to play a video
     * @param x raw x coordinate of the touch
     * @param y raw y coordinate of the touch
     * @return true if icon clicked else false
     */
    private boolean actionWhenClickOnPlayIcon(float x, float y) {
        boolean playSelected = false;
        // Only pages whose path contains "Videos" can have a play icon to hit.
        if (mCurrentPagePosition != -1 && mImageFileList.get(mCurrentPagePosition).getValue().getAbsolutePath().contains("Videos")) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenWidth = size.x;
            int screenHeight = size.y;

            int playIconSizePixel = BitmapUtils.getPlayIconSize();
            // The icon is a square centred on the screen: with a 1080 by 1920 screen and a 200 px
            // icon it spans x 440 to 640 and y 860 to 1060, edges included.
            int playIconLeft = screenWidth / 2 - playIconSizePixel / 2;
            int playIconEndOnX = playIconLeft + playIconSizePixel;
            int playIconTop = screenHeight / 2 - playIconSizePixel / 2;
            int playIconEndOnY = playIconTop + playIconSizePixel;

            if (x >= playIconLeft && y >= playIconTop && x <= playIconEndOnX && y <= playIconEndOnY) {
                // Call application to play a video
                playCurrentVideoFile();
                playSelected = true;
            }
        }
        return playSelected;
    }

    private void playCurrentVideoFile() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String urlPath = "file://" + mImageFileList.get(mCurrentPagePosition).getValue().getAbsolutePath();
        intent.setDataAndType(Uri.parse(urlPath), "video/*");
        startActivity(intent);
    }


    /**
     * Holds the action bar and pager view rather than the activity; a hide message hides the bar
     * and switches the pager to low-profile system UI.
     */
    private static class DynamicActionBarHandler extends Handler {
        private ActionBar mActionBar;
        private View mPager;

        public DynamicActionBarHandler(ActionBar actionBar, View pager) {
            mActionBar = actionBar;
            mPager = pager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_ACTION_BAR:
                    mActionBar.hide();
                    mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    break;
            }
        }
    }

    /**
     * Builds one page view per list entry and keeps each page's zoom attacher keyed by position;
     * it reads and sets the activity's mGallery to lock or unlock swiping.
     */
    public class CameraGalleryPagerAdapter extends PagerAdapter {
        private List<TimedValue<File>> mFileList;
        private int mScreenWidth;

        /**
         * Tolerance in pixels around the screen edges within which a zoomed image counts as having
         * reached an edge.
         */
        private static final int BOUNDARY_RANGE = 20;

        /**
         * Filled by BitmapLoaderTask.onPostExecute; a position has no entry until its bitmap has
         * loaded.
         */
        private Map<Integer, PhotoViewAttacher> mPhotoAttachers = Maps.newHashMap();

        public CameraGalleryPagerAdapter(Context context, List<TimedValue<File>> fileList) {
            mFileList = fileList;
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            mScreenWidth = size.x;
        }

        /**
         * Resets the given page to scale 1.0 without animation; a page with no attacher yet is
         * left alone.
         */
        public void restorePreviousZoomedPage(int previousPosition) {
            PhotoViewAttacher photoViewAttacher = mPhotoAttachers.get(previousPosition);
            if(photoViewAttacher != null) {
                photoViewAttacher.setScale(1.0f, false);
            }
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page keys are the page views themselves, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The attacher for this position stays in mPhotoAttachers until onPostExecute replaces
            // it or cleanup releases it.
            View view = (View) object;
            // Remove view
            container.removeView(view);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            File file = mFileList.get(position).getValue();
            Context context = container.getContext();
            PhotoView photoView = new PhotoView(context);
            // Decoding starts for every page, including a file not yet present on disk.
            new BitmapLoaderTask(photoView, position).execute(file);
            View v = null;
            // A missing file gets a centred large spinner instead of the PhotoView; the loader
            // task still targets that PhotoView, which is not added to the container.
            if (!file.exists()) {
                ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
                FrameLayout fl = new FrameLayout(context);

                FrameLayout.LayoutParams logParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                logParams.gravity = Gravity.CENTER;
                fl.addView(pb, logParams);
                container.addView(fl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                v = fl;
            } else {
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                v = photoView;
            }
            return v;
        }

        public void cleanup() {
            // Releases every attacher held in the map; entries are not removed.
            for(Map.Entry<Integer, PhotoViewAttacher> entry : mPhotoAttachers.entrySet()) {
                if(entry.getValue() != null) {
                    entry.getValue().cleanup();
                }
            }
        }

        private class MyMatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

            @Override
            public void onMatrixChanged(RectF rect) {
                // With a 1080 px screen, a zoomed image whose left edge is at -15 is within 20 px
                // of the left edge, so swiping stays allowed; at left -300 and right 1500 it is
                // locked; an unzoomed page always allows swiping.
                if(isCurrentPhotoZoomed()) {
                    // Disable viewpager slide unless the zoomed view has reached one of its edges
                    if(rect.left >= -BOUNDARY_RANGE || rect.right <= (mScreenWidth + BOUNDARY_RANGE)) {
                        mGallery.setIsPageChangeable(true);
                    } else {
                        mGallery.setIsPageChangeable(false);
                    }
                } else {
                    mGallery.setIsPageChangeable(true);
                }
            }
        }

        private class BitmapLoaderTask extends AsyncTask<File, Void, Bitmap> {
            /**
             * The task keeps only a weak reference, so a page discarded while decoding can still
             * be reclaimed.
             */
            private final WeakReference<PhotoView> mPhotoViewReference;
            private final int mPosition;

            public BitmapLoaderTask(PhotoView photoView, int position) {
                // Only use weak reference for the PhotoView to let the GC work properly
                mPhotoViewReference = new WeakReference<PhotoView>(photoView);
                mPosition = position;
            }

            @Override
            protected Bitmap doInBackground(File... params) {
                File file = params[0];
                Bitmap bitmap;
                // Videos use the stored thumbnail for this file if FilesTable has one, else a
                // frame taken from the video, then get the play icon drawn on top.
                if(file.getPath().contains("Videos")) {
                    bitmap = FilesTable.getThumbForFile(PeripheralManager.getInstance().getHome(), file);
                    if (bitmap == null) {
                        bitmap = BitmapUtils.getThumbnailFromVideoFile(file.getPath());
                    }
                    // Overlay play icon
                    bitmap = BitmapUtils.overlayIconOnBitmap(getResources(), bitmap, R.drawable.play_button_little);
                } else {
                    int realWidth = 0;
                    int realHeight = 0;

                    // View size read from the background thread is 0 before layout, so the screen
                    // size from onCreate is used in that case.
                    if (mPhotoViewReference != null) {
                        PhotoView photoView = mPhotoViewReference.get();
                        // Use the PhotoView size when it is known
                        if (photoView != null) {
                          realWidth = photoView.getWidth();
                          realHeight = photoView.getHeight();
                        }
                    }

                    if (realWidth <= 0 || realHeight <= 0) {
                        realWidth = mDecodeDefaultWidth;
                        realHeight = mDecodeDefaultHeight;
                    }

                    bitmap = BitmapUtils.decodeSampleBitmapFromFile(file, realWidth, realHeight);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap leaves the page blank; if the PhotoView has been collected, the
                // bitmap is recycled instead of shown.
                if (mPhotoViewReference != null && bitmap != null) {
                    // Check if the PhotoView is still alive
                    PhotoView photoView = mPhotoViewReference.get();
                    if (photoView != null) {
                        photoView.setImageBitmap(bitmap);
                        //Clear old attacher for the same photoView
                        PhotoViewAttacher oldPhotoViewAttacher =  mPhotoAttachers.get(mPosition);
                        if(oldPhotoViewAttacher != null) {
                            oldPhotoViewAttacher.cleanup();
                        }
                        // Create new photoViewAttacher
                        PhotoViewAttacher photoAttacher = new PhotoViewAttacher(photoView);
                        photoAttacher.setOnMatrixChangeListener(new MyMatrixChangeListener());
                        mPhotoAttachers.put(mPosition, photoAttacher);
                    } else {
                        bitmap.recycle();
                    }
                }
            }
        }

        public boolean isCurrentPhotoZoomed() {
            int index = mGallery.getCurrentItem();
            PhotoViewAttacher photoViewAttacher = mPhotoAttachers.get(index);
            // The page counts as zoomed when its attacher's scale differs from 1.0 by at least
            // 0.001: 1.0005 counts as unzoomed, 1.5 as zoomed, and a page with no attacher as
            // unzoomed.
            return photoViewAttacher != null && !(Math.abs(photoViewAttacher.getScale() - 1.0f) < 0.001);
        }
    }

}
