/*
 * Shows a list of notifications one at a time in a card, with up and down arrows to step through
 * them, a counter, and a close button that removes the shown one. setNotif inserts at the head of
 * the list without redrawing. show redraws the current entry and, when the card is not visible,
 * expands it by animating its height; hide collapses it. The list and the current index survive
 * recreation through SavedState, which writes each Alert as a Parcelable. onFinishInflate must run
 * before any redraw because it binds the child views.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class AlertView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "AlertView";

    private ImageView mExit;
    private ImageView mUp, mDown;
    private TextView mTime;
    private TextView mSubject;
    private TextView mMessage;
    private TextView mCount;
    private int      mCurrent;
    private ImageView mSymbolIcon;
    private View mBackground;

    Context mContext;

    /**
     * One notification; Parcel order is date as milliseconds, subject, message, color, then isMail
     * as one byte, and both directions must keep it.
     */
    static class Alert implements Parcelable {
        Date    date;     // Date of the notification
        String  subject;  // Subject of the notification (can be null)
        String  message;  // Message of the notification
        int     color;    // Color of the notification
        boolean isMail;  // if true, mail icon

        Alert() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        Alert(Parcel in) {
            this.date = new Date(in.readLong());
            this.subject = in.readString();
            this.message = in.readString();
            this.color = in.readInt();
            this.isMail = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.date.getTime());
            dest.writeString(this.subject);
            dest.writeString(this.message);
            dest.writeInt(this.color);
            dest.writeByte((byte) (this.isMail ? 1 : 0));
        }

        /**
         * Used by SavedState's readTypedList to rebuild each entry.
         */
        static final Creator<Alert> CREATOR = new Creator<Alert>() {
            @Override
            public Alert createFromParcel(Parcel source) {
                return new Alert(source);
            }

            @Override
            public Alert[] newArray(int size) {
                return new Alert[size];
            }
        };
    }

    // This is the list of notifications to display
    private List<Alert> mAlertList;

    public AlertView(Context context) {
        this(context, null);
    }

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // Newest entries sit at index 0; mCurrent indexes into this list.
        mAlertList = Lists.newArrayList();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Setup the listener for each of the buttons
        mExit = (ImageView)findViewById(R.id.alert_notification_close);
        mExit.setOnClickListener(this);

        mUp = (ImageView)findViewById(R.id.alert_notification_arrow_up);
        mUp.setOnClickListener(this);

        mDown = (ImageView)findViewById(R.id.alert_notification_arrow_down);
        mDown.setOnClickListener(this);

        mTime = (TextView)findViewById(R.id.alert_notification_time);
        mSubject = (TextView)findViewById(R.id.alert_notification_subject);
        mMessage = (TextView)findViewById(R.id.alert_notification_message);

        // The card's own view carries each alert's background color.
        mBackground = (View)this;

        mCount = (TextView)findViewById(R.id.alert_notification_count);

        mSymbolIcon = (ImageView)findViewById(R.id.alert_notification_symbol);
    }

    // Called when a button is selected
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        // Removes the shown entry, then clamps mCurrent into the new range; for example, closing
        // index 2 of 3 leaves size 2, so mCurrent becomes 1. Closing the only entry gives -1,
        // which is raised to 0, and the card collapses without a redraw.
        case R.id.alert_notification_close:
            mAlertList.remove(mCurrent);
            if(mCurrent >= mAlertList.size())
                mCurrent = mAlertList.size() - 1;
            if(mCurrent < 0)
                mCurrent = 0;
            if(mAlertList.isEmpty()) {
                mExit.setVisibility(INVISIBLE);
                hide(true);
                break;
            }
            updateAlert();
            break;
        case R.id.alert_notification_arrow_up:
            // Up moves toward index 0 and stops there.
            mCurrent--;
            if(mCurrent < 0)
                mCurrent = 0;
            updateAlert();
            break;
        case R.id.alert_notification_arrow_down:
            // Down moves toward the last index and stops there.
            mCurrent++;
            if(mCurrent >= mAlertList.size())
                mCurrent = mAlertList.size() - 1;
            updateAlert();
            break;
         default:
            break;
         }
    }

    // Upadte values for each part of the notification
    private void updateAlert() {
        // Needs a non-empty list and mCurrent within it; get throws otherwise.
        final Alert alert = mAlertList.get(mCurrent);

        // Basis
        String dateFormatted = DateFormatUtils.smarterDate(alert.date, mContext);

        mTime.setText(dateFormatted);
        mSubject.setText(alert.subject);
        // A null or empty subject removes the subject line from the layout.
        if(alert.subject == null || alert.subject.isEmpty())
            mSubject.setVisibility(GONE);
        else
            mSubject.setVisibility(VISIBLE);
        mMessage.setText(alert.message);
        mBackground.setBackgroundColor(alert.color);

        // Deal with the arrows
        mCount.setText(String.valueOf(mCurrent + 1) + "/" + String.valueOf(mAlertList.size()));
        // The counter is 1-based, e.g. index 1 of 3 entries shows 2/3; it is hidden when only one
        // entry exists.
        mCount.setVisibility(mAlertList.size() > 1 ? VISIBLE : INVISIBLE);
        mExit.setVisibility(VISIBLE);

        // Each arrow is hidden at its end of the list.
        mUp.setVisibility(mCurrent > 0 ? VISIBLE : INVISIBLE);
        mDown.setVisibility(mCurrent < ( mAlertList.size() - 1) ? VISIBLE : INVISIBLE);

        if (alert.isMail) {
            mSymbolIcon.setImageResource(R.drawable.ic_textview_gmail);
        } else {
            mSymbolIcon.setImageResource(R.drawable.ic_message_bubble);
        }
    }

    // show alert view
    public void show() {
        // Redraws before expanding, so show needs at least one alert in the list.
        updateAlert();
        if (this.getVisibility() != View.VISIBLE) {
            Animation a = expandAlert(this, true);
            this.startAnimation(a);
        }
    }

    public void hide(boolean animated) {
        if (!animated) {
            // Without animation the card is removed from the layout at once.
            this.setVisibility(View.GONE);
        } else {
            Animation a = expandAlert(this, false);
            this.startAnimation(a);
        }
    }

    /**
     * Adds the alert at the head of the list and leaves mCurrent as it is; nothing is redrawn
     * until show runs or the view is attached.
     */
    public void setNotif(Date date, String subject, String message, int color, boolean mail) {
        Alert alert = new Alert();
        alert.date = date;
        alert.subject = subject;
        alert.message = message;
        // A color of 0 is replaced by the sensor_badsignal color resource.
        if (color != 0) {
            alert.color = color;
        } else {
            alert.color = getResources().getColor(R.color.sensor_badsignal);
        }
        alert.isMail = mail;
        if (mAlertList != null) {
            mAlertList.add(0, alert);
        }

    }

    public void clearAllNotifs() {
        // Empties the list without touching the view or the current index.
        mAlertList.clear();
    }

    /**
     * Expand or hide the parameter view by animating its LayoutParams
     *
     * @param v
     *            view to be animated
     * @param expand
     *            if set to true, it will be expanded (into a default height), otherwise
     *            hidden (to height = 0px)
     * @return Animation animating the target view
     */
    private Animation expandAlert(final View v, final boolean expand) {
        // Full card height comes from a dimension resource and is the target when expanding or the
        // start when collapsing.
        final int initialHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_notification_card_height);

        if (expand) {
            // Sets the starting height before the view is made visible so the first frame does not
            // flash at the wrong size.
            v.getLayoutParams().height = 0;
        } else {
            v.getLayoutParams().height = initialHeight;
        }

        // Make sure we are visible so we can now animate the expansion
        v.setVisibility(View.VISIBLE);

        Animation view_anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height moves linearly with interpolatedTime; for a 100 px card at 0.25 it is 25
                // px when expanding and 75 px when collapsing.
                int newHeight = expand ? (int) (initialHeight * interpolatedTime)
                        : (int) (initialHeight * (1 - interpolatedTime));

                v.getLayoutParams().height = newHeight;
                v.requestLayout();

                // At the end of a collapse the view leaves the layout entirely.
                if (interpolatedTime == 1 && !expand) {
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that the view's bounds change on every frame.
                return true;
            }
        };

        view_anim.setDuration(300);
        return view_anim;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After attaching, for example following a state restore, the card is shown at once
        // without the expand animation if any alerts remain.
        if (mAlertList != null && !mAlertList.isEmpty()) {
            updateAlert();
            this.setVisibility(VISIBLE);
        }
    }

    // Save state for rotation
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        // The state holds the same list object, not a copy, until it is written to a Parcel.
        ss.alertList = mAlertList;
        ss.current = mCurrent;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());

            // Takes over the restored list and index; the view is redrawn when it is attached.
            mAlertList = ss.alertList;
            mCurrent = ss.current;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    static class SavedState extends BaseSavedState {
        List<Alert> alertList;
        int current;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // alertList has no initializer, so it is null here and a new list is made for
            // readTypedList to fill.
            if (alertList == null) {
                alertList = Lists.newArrayList();
            }

            // The list is read before the index because writeToParcel writes them in that order.
            in.readTypedList(alertList, Alert.CREATOR);

            this.current = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeTypedList(alertList);
            out.writeInt(this.current);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
