/*
 * Describes the Tasker run-task action as a rule element that belongs to no peripheral feature and
 * carries a fixed versioned id. It reports its action and element types, takes both title and
 * description from string resources, and creates ActionTaskerRunTask instances bound to itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderTaskerRunTask;
import com.raltatro.athome.center.model.IActionTaskerRunTask;

public class ActionProviderTaskerRunTask extends ActionProviderVirtualBase implements IActionProviderTaskerRunTask {

    /**
     * Shared provider instance; because the constructor is public, other instances can still be
     * made, and each carries the same versioned id.
     */
    public static final ActionProviderTaskerRunTask INSTANCE = new ActionProviderTaskerRunTask();

    public ActionProviderTaskerRunTask() {
        // The id passed to the base class is a constant, so every instance of this provider has
        // the same one.
        super("TASKER/RunTask");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.TASKER_RUN_TASK;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_TASKER_RUN_TASK;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.item_tasker_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.item_tasker_title_short);
    }

    @Override
    public IActionTaskerRunTask newAction() {
        // Each call yields a separate action bound to this provider.
        return new ActionTaskerRunTask(this);
    }

    @Override
    public IActionProviderTaskerRunTask getProvider() {
        return this;
    }

    @Override
    public IActionTaskerRunTask getConfigurable() {
        // Returns a new action on every call, like newAction, not the provider itself.
        return new ActionTaskerRunTask(this);
    }

}
