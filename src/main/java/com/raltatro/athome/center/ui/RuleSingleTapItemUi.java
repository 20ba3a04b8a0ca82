/*
 * Room item for a rule triggered by a single tap, showing a progress animation while the rule runs
 * and a play icon when it is idle. A tap on a configured single-tap rule triggers its actions and
 * starts the animation at once. When a refresh finds the rule stopped, the play icon comes back
 * only after the animation has been visible for at least RUN_ANIMATION_MINIMAL_DURATION_MS, using
 * a delayed task on UiThread. Starting a new animation cancels any pending task.
 */
package com.raltatro.athome.center.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.RuleUiElement;
import com.raltatro.athome.center.model.impl.TriggerManual;
import com.raltatro.athome.lib.utils.UiThread;

public class RuleSingleTapItemUi extends RuleItemUi {
    /**
     * Shortest time in milliseconds the run animation stays visible, so quick rules still show
     * feedback.
     */
    private static final int RUN_ANIMATION_MINIMAL_DURATION_MS = 1000;

    private View mIconLayout;
    private ImageView mIcon;
    private ProgressBar mProgress;
    private TextView mNameText;
    private OnOffCheckBox mOnOffCheckBox;
    /**
     * Time the last run animation started on the elapsedRealtime clock; at 0 the elapsed time is
     * the whole uptime, so in practice an idle rule shows the play icon at once.
     */
    private long mRunAnimationStartTimeMs = 0;

    public RuleSingleTapItemUi(Context context, RuleUiElement uiElement) {
        super(context, uiElement);
    }

    @Override
    protected void setPressed(boolean pressed) {
        if (mOnOffCheckBox != null)
            mOnOffCheckBox.setPressed(pressed);
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        mIconLayout.setVisibility(isConfigured() ? View.VISIBLE : View.GONE);
        final IRule rule = getRule();
        if (rule != null) {
            if (rule.isRunning())
                showRunAnimation();
            else {
                Log.d("RuleSingleTapItemUi", "rule stop running");
                // For example, an animation started at 5000 and a stop seen at 5300 gives 300 ms,
                // so the play icon is scheduled 700 ms later; a stop seen at 6200 shows it
                // immediately.
                final long animationDuration = SystemClock.elapsedRealtime() - mRunAnimationStartTimeMs;
                if (animationDuration > RUN_ANIMATION_MINIMAL_DURATION_MS)
                    showPlayIcon();
                else
                    UiThread.runDelayed(RUN_ANIMATION_MINIMAL_DURATION_MS - animationDuration, mShowPlayIconRunnable);
            }
        }
        mNameText.setText(getName());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        final View v = inflater.inflate(R.layout.layout_ruleitemui_run, root, false);

        mIconLayout = v.findViewById(R.id.icon_layout);
        mIcon = (ImageView)v.findViewById(R.id.popup_picto);
        mProgress = (ProgressBar)v.findViewById(R.id.popup_progress);
        mNameText = (TextView)v.findViewById(R.id.item_name);
        mOnOffCheckBox = (OnOffCheckBox)v.findViewById(R.id.onoff_checkbox);
        mOnOffCheckBox.setIsTextVisible(false);
        mOnOffCheckBox.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mOnOffCheckBox.setZ(1.0f);
            mIconLayout.setZ(2.0f);
        }
        final View toggleButton = v.findViewById(R.id.link_hh_container);
        toggleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickView();
            }});

        final View background = v.findViewById(R.id.itemBackground);
        background.setOnTouchListener(mOnTouchListener);
        background.setTag(R.id.tag_save_ontouch_listener, mOnTouchListener);

        setCreatedView(v);
        return v;
    }


    @Override
    public void onClick(View v) {
        if(!isConfigured())
            onClickView();
        else {
            final IRule rule = getRule();
            // Only rules in single-tap mode react; the animation starts now instead of waiting for
            // the rule's running update.
            if (rule != null && rule.getManualTriggerMode() == TriggerManual.MODE_SINGLE_TAP) {
                rule.triggerActions();
                showRunAnimation();
            }

        }
    }


    private void showPlayIcon() {
        // The progress bar vanishes instantly while the icon fades in, and the checkbox turns off.
        mProgress.setAlpha(0.0f);
        mIcon.animate().alpha(1.0f);
        mOnOffCheckBox.setChecked(false);
    }

    private void showRunAnimation() {
        // Cancels a delayed play icon left over from the previous stop, which would otherwise end
        // this new animation early.
        UiThread.removeTask(mShowPlayIconRunnable);
        mRunAnimationStartTimeMs = SystemClock.elapsedRealtime();
        mProgress.animate().alpha(1.0f);
        mIcon.setAlpha(0.0f);
        mOnOffCheckBox.setChecked(true);
    }

    /**
     * A single instance is kept so that removeTask can find and cancel the scheduled call.
     */
    private Runnable mShowPlayIconRunnable = new Runnable() {
        @Override
        public void run() {
            showPlayIcon();
        }
    };
}
