/*
 * Rule action that sends a mail notification through a chosen account to a list of recipients,
 * with subject, message and an attachments flag. Both configure overloads replace every stored
 * value, one taking a recipient list and one a single recipient. getDescription and addToPbRule
 * read the same fields, with an unset subject or message turned into an empty string. clone copies
 * the recipient list so the new action can be changed without touching this one.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionMail;
import com.raltatro.athome.center.model.IActionProviderMail;
import com.raltatro.athome.center.model.INotificationAccount;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ActionMail extends ActionVirtualBase<IActionProviderMail> implements IActionMail {

    /**
     * List owned by this action; configure clears and refills it, and callers only get a read-only
     * view from getRecipients.
     */
    private final List<String> mRecipients = Lists.newArrayList();
    private String mMessage;
    private String mSubject;
    /**
     * Account whose id goes into the protobuf action; configure must set it before addToPbRule
     * runs, because getId is called on it directly.
     */
    private INotificationAccount mAccount;
    private boolean mAttachments;

    public ActionMail(IActionProviderMail parent) {
        super(parent);
    }

    @Override
    public boolean mayHaveDurationSet() {
        // Returns false, so no duration can be attached to this action.
        return false;
    }

    @Override
    public Object clone() {
        IActionMail a = getProvider().newAction();
        // Recipients go into a fresh list, and configure then copies them again into the new
        // action's own list.
        List<String> clonedRecipients = Lists.newArrayList();
        for (String s : mRecipients) {
            clonedRecipients.add(new String(s));
        }
        a.configure(mAccount, clonedRecipients, mSubject, mMessage, mAttachments);
        return a;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.mail_title);
    }

    @Override
    public String getDescription(Context context) {
        // The summary shows the subject and the recipients joined by StringUtils with a comma and
        // space.
        return context.getString(R.string.mail_summary, getSubject(), StringUtils.concatStringsWithSeparator(mRecipients, ", "));
    }

    @Override
    public IActionMail getConfigurable() {
        return this;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Subject and message pass through their getters so unset values reach the protobuf
        // builder as empty strings, not null.
        rule.addNotificationAction(AppProtocol.PbNotificationAction.newBuilder()
                .setAccountId(mAccount.getId())
                .setTitle(getSubject())
                .setMessage(getMessage())
                .addAllRecipient(mRecipients)
                .setAttachments(mAttachments));
    }

    @Override
    public void configure(INotificationAccount account, List<String> recipients, String subject, String message, boolean attachments) {
        mAccount = account;
        // Clearing first makes configure a full replacement, so two calls never merge recipient
        // lists.
        mRecipients.clear();
        mRecipients.addAll(recipients);
        mSubject = subject;
        mMessage = message;
        mAttachments = attachments;
    }

    @Override
    public void configure(INotificationAccount account, String recipient, String subject, String message, boolean attachments) {
        mAccount = account;
        mRecipients.clear();
        // Single-recipient overload: afterwards the list holds exactly this one entry.
        mRecipients.add(recipient);
        mSubject = subject;
        mMessage = message;
        mAttachments = attachments;
    }

    @Override
    public List<String> getRecipients() {
        // Collections.unmodifiableList gives a read-only view backed by the live list, so later
        // configure calls show through it.
        return Collections.unmodifiableList(mRecipients);
    }

    @Override
    public String getMessage() {
        return Strings.nullToEmpty(mMessage);
    }

    @Override
    public String getSubject() {
        return Strings.nullToEmpty(mSubject);
    }

    @Override
    public INotificationAccount getAccount() {
        return mAccount;
    }

    @Override
    public boolean getAttachments() {
        return mAttachments;
    }
}
