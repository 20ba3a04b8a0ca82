package com.raltatro.athome.center.model;

/** The TaskerRunTaskAction interface */
public interface IActionTaskerRunTask extends IAction {
    /** Get the task to be run */
    String getTaskName();

    /** Configure the action to run task */
    void configure(String taskName);

    /**
     * Provider accessors are narrowed to the tasker provider so callers need no cast.
     */
    @Override
    IActionProviderTaskerRunTask getActionProvider();

    @Override
    IActionProviderTaskerRunTask getProvider();

    @Override
    IActionTaskerRunTask getConfigurable();
}
