/*
 * Base for a room item tied to one rule, which is looked up by the id held in its ui element. Each
 * rule update calls the subclass's onViewGetsVisible to refresh the item, and the listener is
 * removed again in onDestroy. Touches on the item pass the press state to the subclass, and
 * clicking the item opens the rule editor for that rule.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.RuleUpdateListener;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.impl.RuleUiElement;
import com.raltatro.athome.center.ui.ruleeditor.RuleEditorActivity;

public abstract class RuleItemUi extends BaseItemUi {

    /**
     * Sends every rule change through the subclass refresh, so displayed state follows the model
     * without polling.
     */
    private final RuleUpdateListener mRuleListener = new RuleUpdateListener() {
        @Override
        public void onRuleUpdate(IRule rule) {
            onViewGetsVisible(getContext());
        }
    };

    private IRule mRule;
    /**
     * Returning false leaves the event unconsumed, so click handling on the same view still runs.
     */
    protected final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    break;
            }
            return false;
        }
    };
    public RuleItemUi(Context context, RuleUiElement uiElement) {
        super(context, uiElement);
        // The rule must exist, because the result is used immediately to register the listener.
        mRule = PeripheralManager.getInstance().getRuleById(uiElement.getRuleId());
        mRule.registerRuleUpdateListener(mRuleListener);
    }

    protected abstract void setPressed(boolean pressed);

    /**
     * A rule counts as configured once it has an assigned id.
     */
    protected boolean isConfigured() {
        return mRule.getId() != IRule.ID_UNASSIGNED;
    }

    protected String getName() {
        return mRule.getName();
    }

    protected long getRuleId() {
        return mRule.getId();
    }

    protected IRule getRule() {
        return mRule;
    }

    @Override
    protected void onPostCreate(Context context) {
        super.onPostCreate(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRule.unregisterRuleUpdateListener(mRuleListener);
    }

    /**
     * Rule items have no full-screen view.
     */
    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        return null;
    }

    @Override
    protected void onClickView() {
        final Intent intent = new Intent(mContext, RuleEditorActivity.class);
        // The editor receives the rule id under the "input_id" extra.
        intent.putExtra("input_id", mRule.getId());
        mContext.startActivity(intent);
    }
}
