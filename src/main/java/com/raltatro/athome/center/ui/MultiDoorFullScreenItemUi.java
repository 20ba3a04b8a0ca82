/*
 * Shows a full-screen pair of lists that split a group of magnetic-switch peripherals into opened
 * and closed ones, and keeps them current as updates arrive. onCreateView fills two shared lists,
 * binds one adapter to each and then runs updateState over every peripheral. Later changes reach
 * the same updateState through onPeripheralUpdate. Each adapter wraps the very list object the
 * fragment mutates, so a move between lists shows only after the notifyDataSetChanged calls that
 * follow it. Tapping a row in either list opens a single-peripheral magnetic switch screen for
 * that peripheral.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class MultiDoorFullScreenItemUi extends PeripheralFullScreenItemUi {

    private ClosedListAdapter mClosedListAdapter;
    private OpenedListAdapter mOpenedListAdapter;
    /**
     * Both lists are created once per instance and cleared, not replaced, in onCreateView, because
     * the adapters built there keep references to these exact objects.
     */
    private List<IPeripheral> mOpenedList = Lists.newArrayList();
    private List<IPeripheral> mClosedList = Lists.newArrayList();

    /**
     * Null until onCreateView inflates the layout; updateBackgroundColor dereferences it.
     */
    private View mBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fullscreen_multi_peripheral_lists, container, false);

        mBackground = mView.findViewById(R.id.coloredbackground);

        // Clearing first keeps a recreated view from listing a peripheral twice when the same
        // instance builds its view again.
        mOpenedList.clear();
        mClosedList.clear();

        // First pass: a true switch value goes to the opened list and false to the closed list.
        // getState() is not null-checked here, so every peripheral needs a MAGNETICSWITCH feature
        // with a state.
        for (int i=0; i < mPeripherals.size(); i++) {
            IPeripheral peripheral = mPeripherals.get(i);
            IMagneticSwitchFeature feature = (IMagneticSwitchFeature) peripheral.getFeature(FeatureType.MAGNETICSWITCH);
            if (feature.getState().getValue()) {
                mOpenedList.add(peripheral);
            }
            else {
                mClosedList.add(peripheral);
            }
        }

        ListView openedList = (ListView) mView.findViewById(R.id.list_top);
        ListView closedList = (ListView) mView.findViewById(R.id.list_bottom);
        TextView openedTitle = (TextView) mView.findViewById(R.id.list_top_title);
        TextView closedTitle = (TextView) mView.findViewById(R.id.list_bottom_title);

        openedTitle.setText(getActivity().getString(R.string.door_list_opened_title));
        closedTitle.setText(getActivity().getString(R.string.door_list_closed_title));

        // Rows of peripherals that are not online draw their text in this offline color instead of
        // white.
        mOpenedListAdapter = new OpenedListAdapter(getActivity(), mOpenedList, mBackgroundColorOffline);
        mClosedListAdapter = new ClosedListAdapter(getActivity(), mClosedList, mBackgroundColorOffline);

        openedList.setAdapter(mOpenedListAdapter);
        closedList.setAdapter(mClosedListAdapter);

        // One listener serves both lists: getItemAtPosition goes through that list's adapter
        // getItem, so it yields the IPeripheral of the tapped row in whichever list was tapped.
        OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IPeripheral peripheral = (IPeripheral) adapterView.getItemAtPosition(i);
                BaseFullScreenItemUi fullscreenFragment = new MagneticSwitchFullScreenItemUi();
                showFullScreenItemUi(fullscreenFragment, peripheral, view);
            }
        };

        openedList.setOnItemClickListener(clickListener);
        closedList.setOnItemClickListener(clickListener);

        // updateState counts false as opened and true as closed. A peripheral the first loop
        // placed by a true value is therefore moved to the closed list here, and one placed by
        // false is moved to the opened list, so the final placement follows updateState's rule.
        for (int i=0; i<mPeripherals.size(); ++i) {
            updateState(mPeripherals.get(i));
        }

        return mView;
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        // The parent handler runs first; then only this peripheral is re-sorted.
        super.onPeripheralUpdate(peripheral);
        Log.d("PeripheralFullScreenItemUi", "onPeripheralUpdate " + peripheral);
        updateState(peripheral);
    }

    @Override
    protected void updateBackgroundColor(IPeripheral peripheral) {
        // Always uses the online color, whatever the peripheral state
        mBackground.setBackgroundColor(mBackgroundColorOnline);
    }

    /**
     * Moves a peripheral to the list that matches its switch value, or only refreshes the list it
     * is already in. For example, a peripheral in the closed list that reports false is appended
     * to the opened list and removed from the closed one, and both adapters are notified. A null
     * state changes nothing. A peripheral in neither list is never added, because every branch
     * acts only on current membership.
     */
    private void updateState(IPeripheral peripheral) {
        IMagneticSwitchFeature feature = (IMagneticSwitchFeature) peripheral.getFeature(FeatureType.MAGNETICSWITCH);
        TimedBool state = feature.getState();
        if (state != null) {
            if (!state.getValue()) {
                // Already in the matching list: its row still needs redrawing, since its status
                // color or last-event time may have changed.
                if (mOpenedList.contains(peripheral)) {
                    mOpenedListAdapter.notifyDataSetChanged();
                }
                if (mClosedList.contains(peripheral)) {
                    // Adding then removing keeps the peripheral in exactly one list. Both adapters
                    // are notified because both lists changed size.
                    mOpenedList.add(peripheral);
                    mClosedList.remove(peripheral);

                    mOpenedListAdapter.notifyDataSetChanged();
                    mClosedListAdapter.notifyDataSetChanged();
                }
            } else {
                if (mClosedList.contains(peripheral)) {
                    mClosedListAdapter.notifyDataSetChanged();
                }
                if (mOpenedList.contains(peripheral)) {
                    mOpenedList.remove(peripheral);
                    mClosedList.add(peripheral);

                    mOpenedListAdapter.notifyDataSetChanged();
                    mClosedListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row adapter over the opened list. It reads the list passed to it directly, so the fragment's
     * changes appear on the next notifyDataSetChanged. Ids are plain positions and shift when rows
     * move.
     */
    private static class OpenedListAdapter extends BaseAdapter {
        Context mContext;
        List<IPeripheral> mData;
        int mOfflineColor;

        public OpenedListAdapter(Context context, List<IPeripheral> data, int offlineColor) {
            this.mData = data;
            this.mContext = context;
            this.mOfflineColor = offlineColor;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public IPeripheral getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView is reused as is, and every field is rewritten on each call so
         * nothing from its previous row remains. Text is white only when the peripheral has a
         * status and that status is ONLINE; otherwise the offline color is used.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.fullscreen_multi_peripheral_list_item, null);

            IPeripheral peripheral = mData.get(position);

            TextView title      = (TextView) convertView.findViewById(R.id.textView_title);
            TextView subTitle   = (TextView) convertView.findViewById(R.id.textView_subtitle);


            if (peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.ONLINE) {
                title.setTextColor(Color.WHITE);
                subTitle.setTextColor(Color.WHITE);
            }
            else {
                title.setTextColor(mOfflineColor);
                subTitle.setTextColor(mOfflineColor);
            }
            title.setText(peripheral.getName());

            // getState() is dereferenced unchecked; onCreateView's partition already requires a
            // non-null state for every peripheral.
            IMagneticSwitchFeature feature = (IMagneticSwitchFeature) peripheral.getFeature(FeatureType.MAGNETICSWITCH);
            TimedBool state = feature.getState();

            String lastEvent;
            // A time of zero or less is treated as no recorded event and shows the not-available
            // text instead of a date.
            if (state.getTimeInMs() > 0) {
                Date date = state.getTime();
                String dateFormatted = DateFormatUtils.formatDate(date, mContext);
                lastEvent = mContext.getString(R.string.peripheral_lastevent, dateFormatted);
            }
            else {
                lastEvent = mContext.getString(R.string.peripheral_lastevent_na);
            }
            subTitle.setText(lastEvent);

            return convertView;
        }
    }

    /**
     * Builds rows the same way as OpenedListAdapter but wraps the closed list.
     */
    private static class ClosedListAdapter extends BaseAdapter {
        Context mContext;
        List<IPeripheral> mData;
        int mOfflineColor;

        public ClosedListAdapter(Context context, List<IPeripheral> data, int offlineColor) {
            this.mData = data;
            this.mContext = context;
            this.mOfflineColor = offlineColor;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public IPeripheral getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same recycling rule as the opened rows: inflate only when no view is handed in, then
            // overwrite every field.
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.fullscreen_multi_peripheral_list_item, null);

            IPeripheral peripheral = mData.get(position);

            TextView title      = (TextView) convertView.findViewById(R.id.textView_title);
            TextView subTitle   = (TextView) convertView.findViewById(R.id.textView_subtitle);


            if (peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.ONLINE) {
                title.setTextColor(Color.WHITE);
                subTitle.setTextColor(Color.WHITE);
            }
            else {
                title.setTextColor(mOfflineColor);
                subTitle.setTextColor(mOfflineColor);
            }

            title.setText(peripheral.getName());

            IMagneticSwitchFeature feature = (IMagneticSwitchFeature) peripheral.getFeature(FeatureType.MAGNETICSWITCH);
            TimedBool state = feature.getState();

            String lastEvent;
            // Zero or a negative time means no event, so the not-available string replaces the
            // formatted date.
            if (state.getTimeInMs() > 0) {
                Date date = state.getTime();
                String dateFormatted = DateFormatUtils.formatDate(date, mContext);
                lastEvent = mContext.getString(R.string.peripheral_lastevent, dateFormatted);
            }
            else {
                lastEvent = mContext.getString(R.string.peripheral_lastevent_na);
            }
            subTitle.setText(lastEvent);

            return convertView;
        }
    }
}
