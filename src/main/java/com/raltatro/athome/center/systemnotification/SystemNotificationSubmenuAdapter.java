/*
 * Backs the popup list of system notifications with a snapshot of SystemNotificationManager's
 * list. The snapshot is taken at construction and again on each update callback, followed by
 * notifyDataSetChanged so the popup redraws. Rows show each notification's full message, icon and
 * colour, and reuse views through a ViewHolder.
 */
package com.raltatro.athome.center.systemnotification;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.raltatro.athome.center.R;

import java.util.List;

public class SystemNotificationSubmenuAdapter extends BaseAdapter implements SystemNotificationManager.IUpdateListener  {
    private static final String TAG = "SystemNotificationSubmenuAdapter";
    private static final boolean DBG = false;

    LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final SystemNotificationManager mSystemNotificationManager;
    List<SystemNotificationItemData> mNotifs;
    ListPopupWindow mPopup;
    Resources mRes;

    public SystemNotificationSubmenuAdapter(final Context context, final ListPopupWindow popup) {
        super();
        mContext = context;
        mSystemNotificationManager = SystemNotificationManager.getInstance(context);
        this.mPopup = popup;

        mLayoutInflater = LayoutInflater.from(mContext);
        mRes = mContext.getResources();
        // Filled at once so getCount is valid before the first update callback arrives.
        updateData();
    }

    @Override
    public void onSystemNotificationUpdate() {
        // The snapshot must be replaced before notifying, or the list would redraw old data.
        updateData();
        notifyDataSetChanged();
    }

    private void updateData() {
        mNotifs = mSystemNotificationManager.getSystemNotifications();
    }

    @Override
    public int getCount() {
        return mNotifs.size();
    }

    @Override
    public Object getItem(int position) {
        return mNotifs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different notification after the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The popup's ListView is null until the popup has been shown, hence the check.
        if (mPopup.getListView() != null) {
            mPopup.getListView().setDrawSelectorOnTop(true);
        }

        // A row is inflated only when no recycled view is offered, and a ViewHolder is kept in its
        // tag so later binds skip the view lookups.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.popup_item_system_notification, null);
            convertView.setTag(new ViewHolder(convertView));
        }

        final ViewHolder h = (ViewHolder) convertView.getTag();
        final SystemNotificationItemData notif = (SystemNotificationItemData) getItem(position);

        h.icon.setImageResource(notif.getBigIconResId());
        h.bg.setBackgroundColor(notif.getColor());
        // The popup shows the full message, while the action bar uses the short one.
        h.text.setText(notif.getMessage());

        return convertView;
    }

    private static class ViewHolder {

        public final TextView text;
        public final ImageView icon;
        public final View bg;

        public ViewHolder(final View v) {
            bg = v.findViewById(android.R.id.background);
            icon = (ImageView) v.findViewById(android.R.id.icon);
            text = (TextView) v.findViewById(android.R.id.text1);
        }

    }

}
