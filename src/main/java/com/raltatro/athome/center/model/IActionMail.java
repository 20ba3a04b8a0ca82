package com.raltatro.athome.center.model;

import java.util.List;

/** The MailAction interface */
public interface IActionMail extends IAction {
    /** Get list of recipients */
    List<String> getRecipients();

    /** Get the subject */
    String getSubject();

    /** Get the mail text */
    String getMessage();

    /** Get the mail account, null is default account to be used */
    INotificationAccount getAccount();

    /** Return true if we should attach snapshots */
    boolean getAttachments();

    /** Configure the action to sent email */
    void configure(INotificationAccount account, List<String> recipients, String subject,
            String message, boolean attachments);

    /** Configure the action to send email */
    void configure(INotificationAccount account,
                   String recipient, String subject,
                   String message, boolean attachments);

    /**
     * getActionProvider and getProvider are both narrowed to the mail provider, so callers need no
     * cast from IActionProvider.
     */
    @Override
    IActionProviderMail getActionProvider();

    @Override
    IActionProviderMail getProvider();

    /**
     * Returns the action typed as a mail action, reaching configure and the mail getters.
     */
    @Override
    IActionMail getConfigurable();
}
