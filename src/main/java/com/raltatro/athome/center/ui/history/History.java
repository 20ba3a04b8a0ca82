/*
 * Holds one entry of the history list: its time, icon, row color, description, owner name and
 * group. Instances come only from the nested Builder, because the constructor is private and the
 * class has only getters. The Builder writes straight into a single History object and build()
 * hands back that same object, so setters called after build() still change it.
 */
package com.raltatro.athome.center.ui.history;

import java.util.Calendar;

public class History {
    private Calendar mCalendar;
    private int mImageResId;
    private int mColor;
    private String mDescription;
    private String mPeripheralOrRule;
    private String mGroupName;
    private boolean mIsGroupIconHidden;

    /**
     * Strings start empty rather than null, so readers such as the adapter's group.isEmpty() work
     * unless a builder sets null explicitly.
     */
    private History() {
        mCalendar = null;
        mImageResId = 0;
        mColor = 0;
        mDescription = "";
        mPeripheralOrRule = "";
        mGroupName = "";
        mIsGroupIconHidden = false;
    }

    /**
     * With no time set this returns 0, while getCalendar() returns null.
     */
    public long getTimeInMillis() {
        return (mCalendar == null) ? 0 : mCalendar.getTimeInMillis();
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    public int getImageResourceId() {
        return mImageResId;
    }

    public int getColor() {
        return mColor;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOwnerName() {
        return mPeripheralOrRule;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public boolean getIsGroupIconHidden() {
        return mIsGroupIconHidden;
    }

    public static class Builder {
        private final History H;

        public Builder() {
            H = new History();
        }

        /**
         * Each call makes a fresh Calendar in the default time zone, so a later call replaces the
         * earlier time.
         */
        public Builder setTimeInMillis(final long timeInMillis) {
            H.mCalendar = Calendar.getInstance();
            H.mCalendar.setTimeInMillis(timeInMillis);
            return this;
        }

        public Builder setImageResourceId(final int resId) {
            H.mImageResId = resId;
            return this;
        }

        public Builder setColor(final int color) {
            H.mColor = color;
            return this;
        }

        public Builder setDescription(final String desc) {
            H.mDescription = desc;
            return this;
        }

        public Builder setOwnerName(final String owner) {
            H.mPeripheralOrRule = owner;
            return this;
        }

        public Builder setGroupName(final String group) {
            H.mGroupName = group;
            return this;
        }

        public Builder setIsGroupIconHidden(final boolean isHidden) {
            H.mIsGroupIconHidden = isHidden;
            return this;
        }

        /**
         * Returns the instance being filled, not a copy; a second build() returns the same object.
         */
        public History build() {
            return H;
        }
    }

}
