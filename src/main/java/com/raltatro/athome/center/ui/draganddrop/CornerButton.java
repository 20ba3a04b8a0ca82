/*
 * Runs the corner button of the creation screen as one shared instance, which doubles as the drop
 * target for deleting dragged elements. `create` must run before any other method, because it
 * looks up the button, background and icon views and installs the drag listener. A tap opens the
 * creation bar. During a drag, the drag listener swaps the plus icon for a trash icon and shows
 * the delete subtitle. Entering the button enlarges the icon and activates the background, a drop
 * hands the dragged intent to `UiElementDragAnimator`, and the end of the drag restores the icon
 * and subtitle.
 */
package com.raltatro.athome.center.ui.draganddrop;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;

class CornerButton implements View.OnClickListener {
    /**
     * Created lazily by the first `getInstance` call and reused after that, so the view fields set
     * by `create` are shared by every caller.
     */
    private static CornerButton INSTANCE;

    public static CornerButton getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new CornerButton();
        }
        return INSTANCE;
    }
    
    private View mCornerToggle;
    private Context mContext;
    private TextView mSubtitleText;
    
    /**
     * The trash icon grows from 1 to this factor on drag enter, returns from it to 1 on exit, and
     * shrinks from it to 0 on drop.
     */
    private final float TRASH_SCALE_FACTOR = 1.5f;
    private final long TRASH_SCALE_DURATION = 150;
    
    private View mBackground;
    private ImageView mIcon;
    /**
     * True only between a drag entering the button and the next exit, drop or drag end; read
     * through `isDraggedToTrashIcon`.
     */
    private boolean misDragToTrashIcon = false;

    CornerButton() {
    }
    
    /**
     * Binds the three child views from the given root and keeps its context for loading
     * animations; calling `show` here only animates if the button is not already visible.
     */
    void create(FrameLayout rootView, TextView subtitle) {
        mCornerToggle = rootView.findViewById(R.id.corner_button_layout);
        mBackground = rootView.findViewById(R.id.corner_button_background);
        mIcon = (ImageView)rootView.findViewById(R.id.corner_button_icon);
        mSubtitleText = subtitle;
        mContext = rootView.getContext();
        
        initOnDragListener();
        
        show();
    }

    /**
     * Pivot 1f relative to self is the view's right and bottom edge, so the button grows out of
     * its bottom-right corner over 100 ms. The click listener is attached again here because
     * `dismiss` removes it.
     */
    private void show() {
        if (mCornerToggle.getVisibility() != View.VISIBLE) {
            mCornerToggle.setVisibility(View.VISIBLE);
            
            Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
            animation.setDuration(100);
            mCornerToggle.startAnimation(animation);
            
            mCornerToggle.setOnClickListener(this);
        }
    }

    /**
     * Visibility becomes GONE only when the shrink animation ends, so the shrink stays visible.
     * The click listener is removed at once, so taps during the shrink do nothing.
     */
    void dismiss() {
        if (mCornerToggle.getVisibility() != View.GONE) {
            Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    mCornerToggle.setVisibility(View.GONE);
                }
            });
            mCornerToggle.startAnimation(animation);
            
            mCornerToggle.setOnClickListener(null);
        }
    }

    /**
     * With fill-after off, the button slides `deltaX` pixels sideways and then snaps back, because
     * its layout position never changes; for example, `moveTo(200, 300)` slides 200 px right over
     * 300 ms.
     */
    void moveTo(int deltaX, long duration) {
        Animation animation = new TranslateAnimation(0, deltaX, 0, 0);
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(false);
        mCornerToggle.startAnimation(animation);
    }

    /**
     * Mirror of `moveTo`: the button starts drawn `deltaX` pixels away and slides back to its real
     * position.
     */
    void returnFrom(int deltaX, long duration) {
        Animation animation = new TranslateAnimation(deltaX, 0, 0, 0);
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(false);
        mCornerToggle.startAnimation(animation);
    }
    
    /**
     * Shrinks the button into its bottom-right corner, and fill-after holds it at zero size. At
     * the end the view is set INVISIBLE and the image is swapped. Setting INVISIBLE is what lets
     * the `show` check pass, so `show` then replays the grow animation with the new icon.
     */
    private void changeToIcon(final int iconResourceId) {
        Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        animation.setDuration(100);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mCornerToggle.setVisibility(View.INVISIBLE);
                mIcon.setImageResource(iconResourceId);
                show();
            }
        });
        mCornerToggle.startAnimation(animation);
    }
    
    private void changeToTrashIcon() {
        changeToIcon(R.drawable.workstationmanager_delete_icon);
    }
    
    private void changeToPlusIcon() {
        changeToIcon(R.drawable.workstationmanager_plus_icon);
    }
    
    boolean isDraggedToTrashIcon() {
        return misDragToTrashIcon;
    }
    
    /**
     * Opens the creation bar only for clicks on the corner layout, and only while the bar is not
     * already showing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.corner_button_layout && !UiElementCreationBar.getInstance().isCreationBarShowing()) {
            UiElementCreationBar.getInstance().showCreationBar();
        }
    }

    /**
     * Scales the icon about its centre (pivot 0.5), and fill-after keeps it enlarged until
     * `dragExitAnimation` or `dragDropAnimation` replaces this animation.
     */
    private void dragEnterAnimation() {
        Animation animation = new ScaleAnimation(1f, TRASH_SCALE_FACTOR, 1f, TRASH_SCALE_FACTOR,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(TRASH_SCALE_DURATION);
        animation.setFillAfter(true);
        mIcon.startAnimation(animation);
    }
    
    private void dragExitAnimation() {
        Animation animation = new ScaleAnimation(TRASH_SCALE_FACTOR, 1f, TRASH_SCALE_FACTOR, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(TRASH_SCALE_DURATION);
        animation.setFillAfter(true);
        mIcon.startAnimation(animation);
    }
    
    /**
     * Shrinks the icon from its enlarged size to nothing. When that ends, `clearAnimation` returns
     * the icon to its normal drawn size, and 150 ms later the button morphs back to the plus icon
     * through `changeToIcon`.
     */
    private void dragDropAnimation() {
        Animation animation = new ScaleAnimation(
                TRASH_SCALE_FACTOR, 0f, TRASH_SCALE_FACTOR, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(TRASH_SCALE_DURATION);
        animation.setFillAfter(true);
        mIcon.startAnimation(animation);
        
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mIcon.clearAnimation();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        changeToPlusIcon();
                    }
                }, 150 );
            }
        });
    }
    
    /**
     * Sets the background's activated state, so the background shows whatever its drawable defines
     * for that state until `cancelRedBackground` clears it.
     */
    private void showRedBackground() {
        mBackground.setActivated(true);
    }
    
    private void cancelRedBackground() {
        mBackground.setActivated(false);
    }
    
    /**
     * The entered flag lives as a Boolean tag on the icon view; `isDragEntered` reads a missing
     * tag as false.
     */
    private void markIsDragEntered(boolean isEntered) {
        mIcon.setTag(Boolean.valueOf(isEntered));
    }
    
    private boolean isDragEntered() {
        Object tag = mIcon.getTag();
        return (null != tag && (Boolean)tag);
    }
    
    /**
     * Values accepted by `setSubtitle`; any other value is ignored by its default branch.
     */
    static final int SUBTITLE_NORMAL = 0;
    static final int SUBTITLE_CREATE = 1;
    static final int SUBTITLE_DELETE = 2;
    
    void setSubtitle(int subtitleState) {
        switch (subtitleState) {
        case SUBTITLE_NORMAL:
            subtitleChangeAnimation(R.string.workstationmanager_creation_bar_normal_subtitle);
            break;
        case SUBTITLE_CREATE:
            subtitleChangeAnimation(R.string.workstationmanager_creation_bar_create_subtitle);
            break;
        case SUBTITLE_DELETE:
            subtitleChangeAnimation(R.string.workstationmanager_creation_bar_delete_subtitle);
            break;
        default:
            break;
        }
    }
    
    /**
     * The new text is set only when the out-animation ends, so the text changes while hidden and
     * then plays the in-animation.
     */
    private void subtitleChangeAnimation(final int textResId) {
        Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.corner_button_subtitle_out);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mSubtitleText.setText(textResId);
                
                Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.corner_button_subtitle_in);
                mSubtitleText.startAnimation(animationIn);
            }
        });
        mSubtitleText.startAnimation(animationOut);
    }
    
    /**
     * Returning true for every event, `ACTION_DRAG_STARTED` included, keeps this view receiving
     * the events of the whole drag.
     */
    private void initOnDragListener() {
        misDragToTrashIcon = false;
        mCornerToggle.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                // Every drag start turns the button into the trash target and clears the entered
                // flag left by an earlier drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    UiElementCreationBar.getInstance().onDragStart();
                    
                    changeToTrashIcon();
                    setSubtitle(SUBTITLE_DELETE);
                    markIsDragEntered(false);
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    showRedBackground();
                    dragEnterAnimation();
                    markIsDragEntered(true);
                    
                    misDragToTrashIcon = true;
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    dragExitAnimation();
                    cancelRedBackground();
                    markIsDragEntered(false);
                    
                    misDragToTrashIcon = false;
                    break;
                // Takes the intent from the first clip item. The entered flag stays true, because
                // a drop here follows an enter. That lets `ACTION_DRAG_ENDED` skip
                // `changeToPlusIcon`, since `dragDropAnimation` already schedules it.
                case DragEvent.ACTION_DROP:
                    ClipData.Item item = event.getClipData().getItemAt(0);
                    Intent intent = item.getIntent();
                    dragDropAnimation();
                    
                    UiElementDragAnimator.INSTANCE.onDragActionDrop(mContext, intent);
                    
                    misDragToTrashIcon = false;
                    break;
                // If the drag never entered the button or left it again, the icon is reverted
                // here. The subtitle then shows the create text if the creation bar is open, and
                // the normal text if it is not.
                case DragEvent.ACTION_DRAG_ENDED:
                    cancelRedBackground();
                    misDragToTrashIcon = false;
                    
                    UiElementCreationBar.getInstance().onDragFinish();
                    
                    if (!isDragEntered()) {
                        changeToPlusIcon();
                    }
                    if (UiElementCreationBar.getInstance().isCreationBarShowing()) {
                        setSubtitle(SUBTITLE_CREATE);
                    } else {
                        setSubtitle(SUBTITLE_NORMAL);
                    }
                    break;
                }
                
                return true;
            }
        });
    }
}
