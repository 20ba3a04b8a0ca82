/*
 * Room item for a rule that is triggered manually in on/off mode. A non-clickable checkbox and a
 * play or stop icon show the rule's manual on/off state, and both are refreshed from the rule on
 * each update. A click on an unconfigured item opens the editor; on a configured on/off rule it
 * stops the actions when the item shows on and triggers them otherwise. The new state reaches the
 * view only when the rule reports back through the base class listener.
 */
package com.raltatro.athome.center.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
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

public class RuleOnOffItemUi extends RuleItemUi {

    private View mIconLayout;
    private ImageView mIcon;
    private ProgressBar mProgress;
    private TextView mNameText;
    private OnOffCheckBox mOnOffCheckBox;

    public RuleOnOffItemUi(Context context, RuleUiElement uiElement) {
        super(context, uiElement);
    }

    @Override
    protected void setPressed(boolean pressed) {
        if (mOnOffCheckBox != null)
            mOnOffCheckBox.setPressed(pressed);
    }


    @Override
    protected void onViewGetsVisible(Context context) {
        // Hides the icon for unconfigured rules, although either icon method makes it visible
        // again whenever a rule is present.
        mIconLayout.setVisibility(isConfigured() ? View.VISIBLE : View.GONE);
        final IRule rule = getRule();
        if (rule != null) {
            // The checkbox mirrors the manual on/off state, and the icon follows it: stop while
            // on, play while off.
            mOnOffCheckBox.setChecked(rule.manualTriggerOnOffState());
            if (mOnOffCheckBox.isChecked())
                showStopIcon();
            else
                showPlayIcon();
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
        // The checkbox only shows state; its value is set from the rule, never by tapping it.
        mOnOffCheckBox.setIsTextVisible(false);
        mOnOffCheckBox.setClickable(false);
        // setZ exists only from API 21, which the TargetApi annotation covers; it draws the icon
        // above the checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mOnOffCheckBox.setZ(1.0f);
            mIconLayout.setZ(2.0f);
        }
        // The link container always opens the editor, even for configured rules.
        final View toggleButton = v.findViewById(R.id.link_hh_container);
        toggleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onClickView();
            }});
        final View background = v.findViewById(R.id.itemBackground);
        background.setOnTouchListener(mOnTouchListener);
        // The touch listener is also stored on the view under a tag so it can be read back from
        // the view later.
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
            // Rules in other manual modes ignore the click; the checkbox is not changed here but
            // on the rule update that follows.
            if (rule != null && rule.getManualTriggerMode() == TriggerManual.MODE_ON_OFF) {
                if (mOnOffCheckBox.isChecked())
                    rule.stopActions();
                else
                    rule.triggerActions();
            }

        }
    }

    private void showPlayIcon() {
        // The progress bar is hidden, so the item shows a static icon and no run animation.
        mIconLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mIcon.setVisibility(View.VISIBLE);
        mIcon.setImageResource(R.drawable.ic_play);
    }

    private void showStopIcon() {
        mIconLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mIcon.setVisibility(View.VISIBLE);
        mIcon.setImageResource(R.drawable.ic_stop);
    }
}
