package com.raltatro.athome.center.systemnotification;

/**
 * Immutable data for one notification entry. Icon and color appear in both the action bar and the
 * popup. The short message appears only in the action bar on wide screens, and the message only in
 * popup rows.
 */
public class SystemNotificationItemData {
    private final int mBigIconResId;
    private final int mColor;
    private final String mShortMessage;
    private final String mMessage;
    private final boolean mIsImportant;
    private final Runnable mTapAction;

    /**
     * @param bigIconResId big icon to display
     * @param color
     *            background color
     * @param shortMessage
     *            short message to display with the small icon
     * @param message
     *            System notification message
     * @param isImportant
     *            if this is true, this is an important notification, the icon will blink
     * @param tapAction
     *            the action that will happen when the use clic on this item in the list.
     *            Null if no action, in that case, the popup won't disappear.
     */
    public SystemNotificationItemData(int bigIconResId, int color, String shortMessage, String message,
            boolean isImportant, Runnable tapAction) {
        super();
        this.mBigIconResId = bigIconResId;
        this.mColor = color;
        this.mShortMessage = shortMessage;
        this.mMessage = message;
        this.mIsImportant = isImportant;
        // May be null. The popup then stays open when the item is tapped.
        this.mTapAction = tapAction;
    }

    public int getBigIconResId() {
        return mBigIconResId;
    }

    public int getColor() {
        return mColor;
    }

    public String getShortMessage() {
        return mShortMessage;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isImportant() {
        return mIsImportant;
    }

    public Runnable getTapAction() {
        return mTapAction;
    }
}
