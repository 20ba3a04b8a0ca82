/*
 * Room item that shows whether a rule is enabled and toggles it. The checkbox mirrors isEnabled on
 * every rule update. A click on an unconfigured item opens the editor; on a configured rule that
 * is not manually triggerable it flips the enabled flag and commits the rule.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.RuleUiElement;

public class RuleSwitchItemUi extends RuleItemUi {

    private TextView mNameText;
    private OnOffCheckBox mOnOffCheckBox;

    public RuleSwitchItemUi(Context context, RuleUiElement uiElement) {
        super(context, uiElement);
    }

    @Override
    protected void setPressed(boolean pressed) {
        if (mOnOffCheckBox != null)
            mOnOffCheckBox.setPressed(pressed);
    }


    @Override
    protected void onViewGetsVisible(Context context) {
        final IRule rule = getRule();
        if (rule != null)
            mOnOffCheckBox.setChecked(rule.isEnabled());
        mNameText.setText(getName());
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        final View v = inflater.inflate(R.layout.layout_ruleitemui_switch, root, false);

        mNameText = (TextView)v.findViewById(R.id.item_name);
        mOnOffCheckBox = (OnOffCheckBox)v.findViewById(R.id.onoff_checkbox);
        // The checkbox only reflects the rule; toggling goes through onClick.
        mOnOffCheckBox.setClickable(false);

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
            IRule rule = getRule();
            // Manually triggerable rules are left unchanged; the flag is flipped and then
            // committed, and the checkbox updates when the rule reports the change.
            if (rule != null && !rule.isManualTriggerable()) {
                rule.setEnabled(!rule.isEnabled());
                rule.commit();
            }

        }
    }
}
