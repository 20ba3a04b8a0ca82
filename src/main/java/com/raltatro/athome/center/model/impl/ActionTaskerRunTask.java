/*
 * Rule action that runs a named task: it has no peripheral and stores only the task name. It adds
 * a tasker action carrying that name to the protobuf rule. Copies come from the provider and are
 * configured with a new String holding the same characters.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionProviderTaskerRunTask;
import com.raltatro.athome.center.model.IActionTaskerRunTask;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionTaskerRunTask extends ActionVirtualBase<IActionProviderTaskerRunTask> implements IActionTaskerRunTask {

    private String mTaskName;

    public ActionTaskerRunTask(IActionProviderTaskerRunTask parent) {
        super(parent);
    }

    @Override
    public boolean mayHaveDurationSet() {
        // Returning false marks this action as one that cannot carry a duration.
        return false;
    }

    @Override
    public Object clone() {
        IActionTaskerRunTask action = getProvider().newAction();
        action.configure(new String(mTaskName));
        return action;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.item_tasker_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.item_tasker_title_text, getTaskName());
    }

    @Override
    public IActionTaskerRunTask getConfigurable() {
        return this;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbTaskerAction.Builder builder = AppProtocol.PbTaskerAction.newBuilder();
        // The stored name is passed as is and is the only field set on the tasker action.
        builder.setTask(mTaskName);
        rule.addTaskerAction(builder);
    }

    @Override
    public void configure(final String taskName) {
        mTaskName = taskName;
    }

    @Override
    public String getTaskName() {
        return mTaskName;
    }
}
