package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IUserNotification;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotification;

/**
 * A user notification.
 */
public class UserNotification implements IUserNotification {

    /** The notification was already displayed */
    private boolean mDisplayed;
	/** The nofication ID */
	private final String mId;
	/** The recipient of this notification */
	private final String mRecipient;
	/** The notification subject */
	private final String mSubject;
	/** The notification text */
	private final String mText;
	/** The time this notification was emitted */
	private final long mTime;
	/** The color of this notification */
	private final int mColor;

	/**
	 * Checks if a PbNotification contains a valid notification.
	 * @param pbNotification The message to check
	 * @return <code>true</code> if message has a valid message
	 */
	public static boolean isValidMessage(PbNotification pbNotification) {
		// Only text and ID are required. Recipient, subject, color and time may be absent.
		return pbNotification != null && pbNotification.hasText() && pbNotification.hasId();
	}

	/**
	 * Constructor.
	 *
	 * @param pbNotification The notification message to get parameters from
	 */
	public UserNotification(PbNotification pbNotification) {
		// Callers should check isValidMessage first. Unset protobuf fields, including a missing
		// cloud notification, come back as protobuf default values rather than null.
		this(pbNotification.getId(), pbNotification.getRecipient(), pbNotification.getSubject() ,
				pbNotification.getText() , pbNotification.getCloudNotification().getColor(),
				pbNotification.getCloudNotification().getTime());
	}

	/**
	 * Constructor.
	 *
	 * @param subject The subject
	 * @param text The text
	 * @param time The time

	 */
	public UserNotification(String id, String recipient, String subject, String text, int color, long time) {
		// Every field except mDisplayed is final. mDisplayed starts false until setDisplayed
		// changes it.
		mId = id;
		mRecipient = recipient;
		mSubject = subject;
		mText = text;
		mTime = time;
		mColor = color;
	}

	@Override
	public boolean wasDisplayed() {
	    return mDisplayed;
	}

	@Override
	public void setDisplayed(boolean displayed) {
	    mDisplayed = displayed;
	}

	/**
	 * Gets the ID of this notification.
	 * @return The ID
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Gets the recipient of this notification.
	 * @return The recipient of this notification
	 */
	public String getRecipient() {
		return mRecipient;
	}


	/**
	 * Gets the subject.
	 * @return The subject
	 */
	public String getSubject() {
		return mSubject;
	}


	/**
	 * Gets the text.
	 * @return The text
	 */
	public String getText() {
		return mText;
	}


	/**
	 * Gets the time this notification was sent.
	 * @return The time
	 */
	public long getTime() {
		return mTime;
	}

	/**
	 * Gets the color of this notification.
	 * @return The color
	 */
	@Override
	public int getColor() {
		return mColor;
	}

}
