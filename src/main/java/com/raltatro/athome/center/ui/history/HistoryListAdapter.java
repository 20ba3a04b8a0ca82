/*
 * Adapts a list of History entries to list rows, growing the visible row count lazily. getCount
 * caps the rows at mCount, which starts at 100 and is raised by loadMore in steps of 50 up to the
 * list size. getView binds a recycled row through a ViewHolder and asks needSeparator whether a
 * day header goes above the row, comparing the entry's date with today and with the previous
 * entry. When fade-in is enabled, row 0 animates in, mIsInAnimation stays true while it runs, and
 * the listener is called when it ends.
 */
package com.raltatro.athome.center.ui.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.raltatro.athome.center.utils.StringUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class HistoryListAdapter extends BaseAdapter {
    public static final int LAZY_LOAD_INIT = 100;
    private static final int LAZY_LOAD_UNIT = 50;

    /**
     * Number of rows currently exposed; getCount never returns more than this.
     */
    private int mCount = LAZY_LOAD_INIT;
    private LayoutInflater mInflater;
    private List<History> mData;
    private Context mContext;
    private boolean mFadeInAnimation = false;
    /**
     * True between the start and end callbacks of the row-0 fade-in, as reported by
     * isInAnimation().
     */
    private boolean mIsInAnimation = false;
    private OnFadeInAnimationEndedListener mCallback;

    public HistoryListAdapter(final Context context, OnFadeInAnimationEndedListener callback, final List<History> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mContext = context;
        mCallback = callback;
    }

    /**
     * Only swaps the list: mCount is kept and observers are not notified, so a caller needs
     * notifyDataSetChanged for the rows to redraw.
     */
    public void resetData(final List<History> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        // For example, 30 entries with mCount 100 gives 30 rows, and 250 entries gives 100.
        int tempCount = mData.size();

        if (tempCount >= mCount) {
            tempCount = mCount;
        }

        return tempCount;
    }

    /**
     * With mCount 100, a list of 130 entries gives 130 (150 would overshoot) and a list of 200
     * gives 150. If the list has shrunk below mCount, mCount drops to its size.
     */
    public void loadMore() {
        if (mCount + LAZY_LOAD_UNIT > mData.size()) {
            mCount = mData.size();
        } else {
            mCount += LAZY_LOAD_UNIT;
        }
    }

    @Override
    public Object getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when none is recycled; the holder stored in its tag saves
        // repeated view lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.history_list_item_simple, null);

            holder = new ViewHolder();
            holder.seperaror = (TextView) convertView.findViewById(R.id.separator);
            holder.background = (LinearLayout) convertView.findViewById(R.id.history_list_item_simple_background);
            holder.time = (TextView) convertView.findViewById(R.id.history_time);
            holder.image = (ImageView) convertView.findViewById(R.id.history_image);
            holder.result = (TextView) convertView.findViewById(R.id.history_result);
            holder.name = (TextView) convertView.findViewById(R.id.history_name);
            holder.group = (TextView) convertView.findViewById(R.id.group_name);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // items are not clickable
        convertView.setEnabled(false);
        convertView.setOnClickListener(null);

        holder.background.setBackgroundColor(Integer.valueOf(mData.get(position).getColor()));

        final Calendar cal = mData.get(position).getCalendar();

        if (cal != null) {
            // The result codes are 0 for today, 1 for yesterday, -1 for no header and values above
            // 1 for an older day.
            final int needSeparator = needSeparator(cal, position);

            // mNeedSeparator = 0: today, 1: yesterday, -1: no title, >1: day
            if (needSeparator == -1) {
                holder.seperaror.setVisibility(View.GONE);
            } else if (needSeparator == 0) {
                holder.seperaror.setText(R.string.day0);
                holder.seperaror.setVisibility(View.VISIBLE);
            } else if (needSeparator == 1) {
                holder.seperaror.setText(R.string.day1);
                holder.seperaror.setVisibility(View.VISIBLE);
            } else {
                // Older days get a header with the abbreviated weekday, month and day of month in
                // the default locale.
                final Format formatter = new SimpleDateFormat("EEE MMM dd", Locale.getDefault());
                holder.seperaror.setText(formatter.format(cal.getTime()));
                holder.seperaror.setVisibility(View.VISIBLE);
            }

            final String time = DateFormatUtils.smarterDate(cal.getTime(), mContext);
            holder.time.setText(time.toUpperCase(Locale.getDefault()));

        } else {
            // For an entry with no time, the "not yet connected" header appears only on the first
            // such row, at position 0 or right after a dated row; following undated rows return -1
            // and hide it.
            final int needSeparator = needSeparator(cal, position);

            if (needSeparator == 0) {
                holder.seperaror.setVisibility(View.VISIBLE);
                holder.seperaror.setText(R.string.not_yet_connected);
            } else {
                holder.seperaror.setVisibility(View.GONE);
            }

            holder.time.setText("");
        }

        // fall back to a default icon when no image is set
        final Integer imageId = Integer.valueOf(mData.get(position).getImageResourceId());
        if (imageId != 0) {
            holder.image.setImageResource(imageId);
        } else {
            holder.image.setImageResource(android.R.drawable.ic_dialog_alert);
        }

        holder.result.setText(mData.get(position).getDescription());
        // we have in this field the device name and the action
        // "Heater var set to 22"
        // in this case, we want only a "Heater" and the action is in the
        // description
        final String name = StringUtils.removeLastWord(mData.get(position)
                .getOwnerName());
        holder.name.setText(name);
        final String group = mData.get(position).getGroupName();
        holder.group.setText(group);

        // INVISIBLE rather than GONE keeps the group's space, so the other views keep their
        // position.
        if(group.isEmpty()) {
            // keep position
            holder.group.setVisibility(View.INVISIBLE);
        } else {
            // set visibility
            holder.group.setVisibility(View.VISIBLE);
        }

        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // intrinsic size first.
        if (mData.get(position).getIsGroupIconHidden()) {
            holder.group.setCompoundDrawables(null, null, null, null);
        } else {
            final Drawable groupIcon = mContext.getResources().getDrawable(
                    R.drawable.ic_group_grey600_18dp);
            groupIcon.setBounds(0, 0, groupIcon.getIntrinsicWidth(),
                    groupIcon.getIntrinsicHeight());
            holder.group.setCompoundDrawables(groupIcon, null, null, null);
        }

        // fade in the first item
        if (mFadeInAnimation && position == 0) {
            final Animation groupView = AnimationUtils.loadAnimation(mContext, R.anim.fadein_with_delay);
            groupView.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                    // animation has started
                    mIsInAnimation = true;
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // animation ended
                    mIsInAnimation = false;
                    mCallback.onFadeInAnimationEndedListener();
                }
            });
            convertView.startAnimation(groupView);
        }

        return convertView;
    }

    // mNeedSeparator = 0: today, 1: yesterday, -1: no title, >1: day of year
    // int
    private int needSeparator(final Calendar calendar, final int position) {
        // Despite its name, this first acts as a flag set to 1 when the entry is in the current
        // year, and later holds the number of days between the entry and today.
        int isNotToday = 0;

        // Entries without a time are grouped under one header at the first undated row.
        if (calendar == null) {
            if (position == 0) {
                // the last value is null, we have never receive a update, so
                // show it
                return 0;

            } else { // the current value is null, but we are not at
                     // position 0, so it depends on the previous value
                final Calendar preCal = mData.get(position - 1).getCalendar();

                if (preCal == null) {
                    // the previous value is also null, so don't show the
                    // seperator again
                    return -1;

                } else { // the previous value is not null, so in fact this is
                         // the first one who is null, so we have to show it
                    return 0;
                }
            }

        } else {
            final Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());

            if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                isNotToday = 1;
            }

            // Used only for isLeapYear.
            final GregorianCalendar gregCal = new GregorianCalendar();
            final boolean isLeapYear = gregCal.isLeapYear(calendar.get(Calendar.YEAR));

            // The first row always gets a header when its date is not in the future: 0 for today,
            // otherwise its distance in days.
            if (position == 0) {
                // this is a little trick: if the day of year of latest message
                // is today, return 0
                // otherwise, return a positive value for only showing the
                // separator on the previous item of list
                if (isNotToday != 0) {
                    // For an entry in the current year the distance is the difference of days of
                    // the year; for example, today at day 40 and the entry at day 39 gives 1,
                    // which is yesterday.
                    isNotToday = today.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);

                } else if (isLeapYear) {
                    // For an earlier year, the days left in the entry's year plus today's day of
                    // year are counted. An entry at day 365 of a 365-day year with today at day 2
                    // gives 2 + 365 - 365 = 2.
                    isNotToday = today.get(Calendar.DAY_OF_YEAR)
                            + 366 - calendar.get(Calendar.DAY_OF_YEAR);

                } else {
                    isNotToday = today.get(Calendar.DAY_OF_YEAR)
                            + 365 - calendar.get(Calendar.DAY_OF_YEAR);
                }

            } else {
                final Calendar preCal = mData.get(position - 1).getCalendar();

                // A dated entry right after undated ones gets no header.
                if (preCal == null) {
                    // the previous value is null, so don't show the seperator
                    // for this item
                    return -1;
                }

                // Both the day of year and the year are compared here.
                if (calendar.get(Calendar.DAY_OF_YEAR) == preCal
                        .get(Calendar.DAY_OF_YEAR)
                        && calendar.get(Calendar.YEAR) == preCal.get(Calendar.YEAR)) {
                    // Same day as the previous row means the header was already shown above.
                    return -1;

                } else {
                    if (isNotToday != 0) {
                        isNotToday = today.get(Calendar.DAY_OF_YEAR)
                                - calendar.get(Calendar.DAY_OF_YEAR);

                    } else if (isLeapYear) {
                        isNotToday = today.get(Calendar.DAY_OF_YEAR)
                                + 366 - calendar.get(Calendar.DAY_OF_YEAR);

                    } else {
                        isNotToday = today.get(Calendar.DAY_OF_YEAR)
                                + 365 - calendar.get(Calendar.DAY_OF_YEAR);
                    }
                }
            }
            // Each whole year between the entry's year and this one adds its length.
            for (int year = calendar.get(Calendar.YEAR) + 1; year < today.get(Calendar.YEAR); year++) {
                // For example, today at day 10 and an entry at day 300 of a non-leap year two
                // years back, with a non-leap year between them: 10 + 365 - 300 = 75, plus 365
                // gives 440.
                isNotToday += gregCal.isLeapYear(year) ? 366 : 365;
            }
        }

        return isNotToday;
    }

    /**
     * Views of one row, found once at inflation and kept in the row's tag.
     */
    private class ViewHolder {
        TextView seperaror;
        LinearLayout background;
        TextView time;
        ImageView image;
        TextView result;
        TextView name;
        TextView group;
    }

    /**
     * Called when the row-0 fade-in finishes.
     */
    public interface OnFadeInAnimationEndedListener {
        void onFadeInAnimationEndedListener();
    }
}
