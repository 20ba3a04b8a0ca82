/*
 * Supplies the action-bar view that sums up the current system notifications and opens a popup
 * list of them on click. While the view is attached, the provider and its
 * SystemNotificationSubmenuAdapter are registered with the shared SystemNotificationManager, and
 * each update re-reads the manager's list. An empty list collapses the view to zero width, one
 * item shows as a still or blinking icon, and several items rotate through two stacked text views
 * driven by AnimationHandler messages. Tapping a row runs its tap action and closes the popup.
 */
package com.raltatro.athome.center.systemnotification;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.raltatro.athome.center.R;

import java.util.List;

public class SystemNotificationActionProvider extends ActionProvider implements SystemNotificationManager.IUpdateListener {
    private static final String TAG = "SystemNotificationActionProvider";
    private static final boolean DBG = false;

    private final SystemNotificationManager mSystemNotificationManager;
    private SystemNotificationSubmenuAdapter mSubmenuAdapter;
    private final Context mContext;
    private ListPopupWindow mPopup;
    private View mRootView;
    private AnimationHandler mAnimHandler;
    private final int mActionBarSize;
    private static final int ANIMATION_PERIOD_MS = 3000;

    /**
     * Creates a new instance.
     *
     * @param context Context for accessing resources.
     */
    public SystemNotificationActionProvider(Context context) {
        super(context);
        mContext = context;
        // this call will ensure that the SystemNotificationManager is unique
        // if it is not previously instantiated, we do it here
        mSystemNotificationManager = SystemNotificationManager.getInstance(context);

        // Reads the theme's action bar height; getDimension falls back to 0 if the attribute is
        // missing, and the TypedArray is recycled once read.
        final TypedArray styledAttributes = mContext.getTheme().obtainStyledAttributes(
                        new int[] { android.R.attr.actionBarSize });
        mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
    }

    @Override
    public View onCreateActionView() {
        // Each call builds a fresh popup, adapter and animation handler and replaces the fields,
        // so updateData always works on the newest action view.
        mPopup = new ListPopupWindow(mContext);
        // sets the width of the pop-up content
        mPopup.setContentWidth(mContext.getResources().getDimensionPixelSize(R.dimen.menu_item_drawer_width));
        mPopup.setModal(true);

        mSubmenuAdapter = new SystemNotificationSubmenuAdapter(mContext, mPopup);
        mPopup.setAdapter(mSubmenuAdapter);

        // inflate the action view
        final View v = LayoutInflater.from(mContext).inflate(R.layout.menu_item_system_notification, null);

        mRootView = v.findViewById(android.R.id.background);

        // set animation handler views
        final TextView item1 = (TextView) v.findViewById(R.id.notifIconTop);
        final TextView item2 = (TextView) v.findViewById(R.id.notifIconBottom);
        final AnimationHandler animHandler = new AnimationHandler(mContext, item1, item2, mActionBarSize);
        mAnimHandler = animHandler;
        // The listener below captures these local copies, so detaching an older action view
        // unregisters its own adapter and stops its own handler even after the fields point at a
        // newer one.
        final SystemNotificationSubmenuAdapter submenuAdapter = mSubmenuAdapter;

        mRootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(final View v) {
                // The manager keeps listeners in a set, so attaching again adds no duplicates;
                // updateData then catches up on changes made while detached.
                mSystemNotificationManager
                        .addListener(SystemNotificationActionProvider.this)
                        .addListener(submenuAdapter);
                updateData();
            }

            @Override public void onViewDetachedFromWindow(final View v) {
                // The provider itself stays a listener while a newer action view is in use.
                if (mRootView == v) mSystemNotificationManager.removeListener(SystemNotificationActionProvider.this);
                mSystemNotificationManager.removeListener(submenuAdapter);

                if (mPopup != null) mPopup.dismiss();
                // Only the handler belonging to this action view is stopped.
                animHandler.removeMessages(ANIMATION_MSG);
            }
        });

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchor and item listener are set on every click, so the popup opens below the
                // view that was actually clicked.
                mPopup.setAnchorView(v);
                mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        SystemNotificationItemData notifData = (SystemNotificationItemData) parent
                                .getItemAtPosition(position);
                        Runnable tapAction = notifData.getTapAction();
                        // Rows without a tap action do nothing and leave the popup open.
                        if (tapAction != null) {
                            tapAction.run();
                            mPopup.dismiss();
                        }
                    }
                });
                mPopup.show();
            }

        });

        updateData();
        return v;
    }

    @Override
    public void onSystemNotificationUpdate() {
        // Relies on mRootView and mAnimHandler being set, which holds because the provider
        // registers only when a created view is attached.
        updateData();
    }

    private void updateData() {
        List<SystemNotificationItemData> notifs = mSystemNotificationManager.getSystemNotifications();

        // Empty list: stop rotating, hide the view and set its width to 0 so it takes no room in
        // the action bar.
        if (notifs.isEmpty()) {
            mAnimHandler.stopSwipeAnimation();
            mRootView.setVisibility(View.INVISIBLE);
            mRootView.getLayoutParams().width = 0;
            mRootView.requestLayout();
        } else {
            if (notifs.size() == 1) {
                SystemNotificationItemData snid = notifs.get(0);
                final boolean blinking = snid.isImportant();
                // A lone notification is shown without rotation; it blinks only when marked
                // important.
                mAnimHandler.setSingleIconMode(snid.getBigIconResId(),snid.getShortMessage(),snid.getColor(), blinking);

            } else {
                // Parallel arrays indexed alike: entry n of each comes from notification n, so
                // three notifications give three icons, messages and colours.
                final int[] iconList = new int[notifs.size()];
                final String[] msgList = new String[notifs.size()];
                final int[] bgColorList = new int[notifs.size()];

                for (int n=0; n < notifs.size(); n++) {
                    iconList[n] = notifs.get(n).getBigIconResId();
                    msgList[n] = notifs.get(n).getShortMessage();
                    bgColorList[n] = notifs.get(n).getColor();
                }

                mAnimHandler.setIconListMode(iconList, msgList, bgColorList);
            }

            // Width comes back from the dimension resource because the empty case zeroed it.
            mRootView.getLayoutParams().width = mContext.getResources().getDimensionPixelOffset(R.dimen.menu_item_system_notification_width);
            mRootView.requestLayout();
            mRootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Message code for the repeating swipe step; every post and removal in the handler uses it.
     */
    private final static int ANIMATION_MSG = 111;
    /**
     * Built without a Looper, so it runs on the thread that created the action view; it owns the
     * two stacked TextViews and keeps the list position between updates.
     */
    static class AnimationHandler extends Handler {

        TextView mItem1;
        TextView mItem2;
        /**
         * 1 while mItem1 is the visible view, 0 while mItem2 is; each swipe flips it with (n+1)%2.
         */
        int mCurrentItem;
        int mPositionInItemList;
        float mItem1Y = -1;
        float mItem2Y = -1;
        final int mActionBarSize;
        int[] mIconList;
        String[] mMsgList;
        int[] mBgColorList;
        final boolean mDisplayShortMessageInActionBar;
        final Animation mSingleIconAnimation;

        public AnimationHandler(Context context, TextView item1, TextView item2, int actionBarSize) {
            // Short messages appear beside icons only when the smallest screen width is at least
            // 600dp; otherwise the text is emptied and only the icon shows.
            mDisplayShortMessageInActionBar = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;

            mItem1 = item1;
            mItem2 = item2;
            mActionBarSize = actionBarSize;
            mCurrentItem = 1;

            mSingleIconAnimation = AnimationUtils.loadAnimation(context, R.anim.system_notification_single_icon_anim);
        }

        // call this when there is only one icon in the list
        public void setSingleIconMode(int iconResId, String msg, int bgColor, boolean blinking) {
            mItem1.setText(mDisplayShortMessageInActionBar ? msg : "");
            mItem1.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
            mItem1.setBackgroundColor(bgColor);
            // Puts mItem1 back in its resting position and hides mItem2, undoing any offset left
            // by an earlier swipe.
            mItem1.setTranslationY(0);
            mItem2.setVisibility(View.INVISIBLE);

            if (blinking) {
                // Resetting before starting restarts the blink from its beginning on every update.
                mSingleIconAnimation.reset();
                mItem1.startAnimation(mSingleIconAnimation);
            } else {
                mSingleIconAnimation.cancel();
            }

            stopSwipeAnimation();
            // mItem1 is the visible view again, so a later switch to list mode fills mItem1 first.
            mCurrentItem = 1;
        }

        // call this method when there is a list of icons
        public void setIconListMode(int[] iconList, String[] msgList, int[] bgColorList) {
            mIconList = iconList;
            mMsgList = msgList;
            mBgColorList = bgColorList;
            // Keeps the position when it still fits; position 3 with a new list of 2 items falls
            // back to 0.
            if (mPositionInItemList >= mIconList.length)
                mPositionInItemList = 0;

            setCurrentIconAndMsg(mIconList[mPositionInItemList], mMsgList[mPositionInItemList], mBgColorList[mPositionInItemList]);
            // Schedules a step only if none is pending, so frequent updates do not restart the
            // timer.
            startSwipeAnimation();
            mItem1.clearAnimation();
        }

        public void startSwipeAnimation() {
            // The hasMessages check keeps at most one step queued; a second one would double the
            // swipe rate.
            if (!hasMessages(ANIMATION_MSG))
                sendEmptyMessageDelayed(ANIMATION_MSG, ANIMATION_PERIOD_MS);
        }

        public void stopSwipeAnimation() {
            removeMessages(ANIMATION_MSG);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == ANIMATION_MSG) {

                mPositionInItemList++;
                // Wraps around the list: with 3 items, position 2 advances to 0.
                mPositionInItemList = mPositionInItemList % mIconList.length;
                // The hidden view is filled before mCurrentItem flips, so it receives the next
                // notification.
                setOtherIconResId(mIconList[mPositionInItemList], mMsgList[mPositionInItemList],  mBgColorList[mPositionInItemList]);

                if (mItem1Y == -1)
                    mItem1Y = mItem1.getY();
                if (mItem2Y == -1)
                    mItem2Y = mItem2.getY();

                final TextView v1,v2;
                if (mCurrentItem == 1) {
                    v1 = mItem1;
                    v2 = mItem2;
                } else {
                    v1 = mItem2;
                    v2 = mItem1;
                }

                // The visible view slides up one bar height out of sight while the hidden one is
                // placed one bar below and slides up to 0; an outgoing view left at minus one bar
                // is reset to plus one bar on its next turn.
                v1.animate().translationYBy(-mActionBarSize).start();
                v2.setVisibility(View.VISIBLE);
                v2.setTranslationY(mActionBarSize);
                v2.animate().translationYBy(-mActionBarSize).start();
                mCurrentItem = (mCurrentItem+1) % 2;
                // Re-posting keeps the rotation going until stopSwipeAnimation or a detach removes
                // the message.
                sendEmptyMessageDelayed(ANIMATION_MSG, ANIMATION_PERIOD_MS);
            } else {
                super.handleMessage(msg);
            }
        }

        private void setCurrentIconAndMsg(int resId, String msg, int bgColor) {
            TextView tv;
            if (mCurrentItem == 1)
                tv = mItem1;
            else
                tv = mItem2;
            tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            tv.setText(mDisplayShortMessageInActionBar ? msg : "");
            tv.setBackgroundColor(bgColor);
        }

        /**
         * Fills the currently hidden view, the one the next swipe brings in.
         */
        private void setOtherIconResId(int resId, String msg, int bgColor) {
            TextView tv;
            if (mCurrentItem == 1)
                tv = mItem2;
            else
                tv = mItem1;
            tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            tv.setText(mDisplayShortMessageInActionBar ? msg : "");
            tv.setBackgroundColor(bgColor);
        }
    }
}
