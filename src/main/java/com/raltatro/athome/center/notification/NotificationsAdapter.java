/*
 * Binds a list of user notifications to list rows, each showing a background color, an icon chosen
 * by recipient, a formatted time, subject, message and an optional day header. The header comes
 * from comparing each item's calendar day with the previous item's and with today, counting days
 * back across year boundaries. A fade-in flag set by the owner makes row 0 animate whenever it is
 * bound. The animation state is exposed through isInAnimation, and the end of each animation is
 * reported to a registered listener so the owner can insert the next item.
 */
package com.raltatro.athome.center.notification;

import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.YEAR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IUserNotification;
import com.raltatro.athome.center.utils.DateFormatUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class NotificationsAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied: the owner mutates this same list and must call
     * notifyDataSetChanged afterwards, since the adapter never changes it itself.
     */
    List<IUserNotification> mData;
    Context mContext;
    LayoutInflater mInflater;

    // Listener informed when the fade in animation ends
    private OnFadeInAnimationEndedListener mFadeInAnimationCallback;

    // The state of this flag determines if the newly arrived notification on
    // top of the notification list has to animate alone (fade in animation).
    // When the fade in animation ends, it will launch the next waiting fade in
    // animation if pending notifications are still there.
    private boolean mFadeInAnimation = false;
    // Inform that a fade in animation is running
    private boolean mIsInAnimation = false;

    public NotificationsAdapter(Context context, List<IUserNotification> data) {
        mData = data;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setOnFadeInAnimationEndedListener(OnFadeInAnimationEndedListener andendedListener) {
        this.mFadeInAnimationCallback = andendedListener;
    }

    public void enableFadeInAnimation() {
        mFadeInAnimation = true;
    }

    public void disableFadeInAnimation() {
        mFadeInAnimation = false;
    }

    public boolean isInAnimation() {
        return mIsInAnimation;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public IUserNotification getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift by one whenever an item is inserted at index
        // 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is only kept for newly inflated rows; recycled rows swap it for the
        // one stored in their tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.notification_item, null);
            holder.background = convertView.findViewById(R.id.layout_item_bg);
            holder.separator = (TextView) convertView.findViewById(R.id.notification_sep_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.notification_icon);
            holder.time = (TextView) convertView.findViewById(R.id.notification_time);
            holder.subject = (TextView) convertView.findViewById(R.id.notification_subject);
            holder.message = (TextView) convertView.findViewById(R.id.notification_message);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are made non-clickable on every bind, so a recycled view never keeps an earlier
        // state or listener.
        convertView.setEnabled(false);
        convertView.setOnClickListener(null);

        // compute the background color of the notification
        int color = mData.get(position).getColor();
        // A color of 0 counts as unset and falls back to the even-row background resource.
        if (color == 0) {
            color = mContext.getResources().getColor(R.color.background_even_color);
        }
        holder.background.setBackgroundColor(color);

        // Compute the icon
        String recipient = mData.get(position).getRecipient();
        // A non-empty recipient selects the filtered icon; a null or empty one selects the plain
        // icon.
        if (recipient != null && !recipient.isEmpty()) {
            holder.icon.setImageResource(R.drawable.ic_filtered_notification);
        } else {
            holder.icon.setImageResource(R.drawable.ic_notification);
        }

        // format the time
        Date date = new Date(mData.get(position).getTime());
        String dateFormatted = DateFormatUtils.smarterDate(date, mContext);
        holder.time.setText(dateFormatted);

        // format the subject
        String subject = mData.get(position).getSubject();
        holder.subject.setText(subject);
        // Empty text hides the view entirely, so no blank line takes up space in the row.
        holder.subject.setVisibility(subject.isEmpty() ? View.GONE : View.VISIBLE);

        // format the text
        String msg = mData.get(position).getText();
        holder.message.setText(msg);
        holder.message.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);

        // separator
        int separator = isNeedSeparator(position);
        // The day count maps to a header: -1 hides it, 0 shows "today", 1 shows "yesterday", and
        // any other value shows the notification's own date.
        if (separator == -1) {
            holder.separator.setVisibility(View.GONE);
        } else if (separator == 0) {
            holder.separator.setText(R.string.list_sep_today);
            holder.separator.setVisibility(View.VISIBLE);
        } else if (separator == 1) {
            holder.separator.setText(R.string.list_sep_yesterday);
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            // The pattern gives the abbreviated weekday, abbreviated month and two-digit day in
            // the device locale.
            Format formatter = new SimpleDateFormat("EEE MMM dd", Locale.getDefault());
            holder.separator.setText(formatter.format(mData.get(position).getTime()));
            holder.separator.setVisibility(View.VISIBLE);
        }

        // fade in animation
        if (mFadeInAnimation && position == 0) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext,
                    R.anim.alpha_fade_in_slow);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mIsInAnimation = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIsInAnimation = false;
                    // The listener must be registered before any animation ends; the owner uses
                    // this call to either stop the chain or insert and animate the next queued
                    // item.
                    mFadeInAnimationCallback.onFadeInAnimationEndedListener();
                }
            });
            convertView.startAnimation(fadeInAnimation);
        }

        return convertView;
    }

    /**
     * The return value can be:
     * <ul>
     * <li>-1: no separator required</li>
     * <li>0: today separator required</li>
     * <li>1: yesterday separator required</li>
     * <li>2+: exact days in order to format the given date in the header of the
     * list</li>
     * </ul>
     */
    private int isNeedSeparator(int position) {
        Calendar notifDate = Calendar.getInstance();
        notifDate.setTimeInMillis(mData.get(position).getTime());
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());
        boolean isTheSameYear = notifDate.get(YEAR) == currentDate.get(YEAR);
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        boolean isLeapYear = gregorianCalendar.isLeapYear(notifDate.get(YEAR));
        int result = -1;
        // The top row has no predecessor, so for a past time it always gets a header; the result
        // is the day difference from today.
        if (position == 0) {
            if (isTheSameYear) {
                result = currentDate.get(DAY_OF_YEAR) - notifDate.get(DAY_OF_YEAR);
            } else {
                // When the years differ, the notification year's length is used, because the days
                // left in that year count toward the gap; e.g. 31 Dec of a 365-day year (day 365)
                // seen on 1 Jan (day 1) gives 1 + 365 - 365 = 1, shown as yesterday.
                if (isLeapYear) {
                    result = (currentDate.get(DAY_OF_YEAR) + 366) - notifDate.get(DAY_OF_YEAR);
                } else {
                    result = (currentDate.get(DAY_OF_YEAR) + 365) - notifDate.get(DAY_OF_YEAR);
                }
            }
        } else {
            Calendar previousNotifDate = Calendar.getInstance();
            previousNotifDate.setTimeInMillis(mData.get(position - 1).getTime());
            // A row on the same calendar day and year as the row above gets no header, so each day
            // group shows its header only once, on its first row.
            if (notifDate.get(DAY_OF_YEAR) == previousNotifDate.get(DAY_OF_YEAR)
                    && notifDate.get(YEAR) == previousNotifDate.get(YEAR)) {
                return -1;
            } else {
                if (isTheSameYear) {
                    result = currentDate.get(DAY_OF_YEAR) - notifDate.get(DAY_OF_YEAR);
                } else {
                    if (isLeapYear) {
                        result = (currentDate.get(DAY_OF_YEAR) + 366) - notifDate.get(DAY_OF_YEAR);
                    } else {
                        result = (currentDate.get(DAY_OF_YEAR) + 365) - notifDate.get(DAY_OF_YEAR);
                    }
                }
            }
        }
        // Each whole year between the notification's year and this one adds its length.
        for (int year = notifDate.get(YEAR) + 1; year < currentDate.get(YEAR); year++) {
            result += gregorianCalendar.isLeapYear(year) ? 366 : 365;
        }
        return result;
    }

    /**
     * Caches the row's child views through the view tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        View background;
        TextView separator;
        ImageView icon;
        TextView time;
        TextView subject;
        TextView message;
    }

    /**
     * Called on the UI thread's animation callback when the top row's fade-in finishes.
     */
    public interface OnFadeInAnimationEndedListener {
        public void onFadeInAnimationEndedListener();
    }

}
