/*
 * Shows a full-screen pair of lists that separate a group of presence peripherals into those
 * detecting someone and those detecting nobody, and updates them as changes arrive. onCreateView
 * sorts the peripherals into two shared lists, binds an adapter to each and runs updateState over
 * all of them. onPeripheralUpdate passes later changes through the same updateState. Peripherals
 * whose presence state is null at creation are left out of both lists. Tapping a row opens the
 * single-peripheral presence screen for that peripheral.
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
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class MultiPresenceFullScreenItemUi extends PeripheralFullScreenItemUi {

    private PresenceListAdapter mPresenceListAdapter;
    private NoPresenceListAdapter mNoPresenceListAdapter;
    /**
     * The adapters keep references to these lists, so the lists are cleared and refilled in place,
     * never reassigned.
     */
    private List<IPeripheral> mPresenceList = Lists.newArrayList();
    private List<IPeripheral> mNoPresenceList = Lists.newArrayList();

    /**
     * Null until onCreateView runs; updateBackgroundColor paints it.
     */
    private View mBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fullscreen_multi_peripheral_lists, container, false);
        mBackground = mView.findViewById(R.id.coloredbackground);

        mPresenceList.clear();
        mNoPresenceList.clear();

        for (int i=0; i < mPeripherals.size(); i++) {
            IPeripheral peripheral = mPeripherals.get(i);
            IPresenceFeature feature = (IPresenceFeature) peripheral.getFeature(FeatureType.PRESENCE);
            // A null state skips the peripheral entirely. updateState only moves peripherals
            // between the two lists, so one skipped here stays off screen even after a state
            // arrives, until the view is built again.
            if (feature.getState() == null) continue;
            // A true value means presence detected and goes to the top list.
            if (feature.getState().getValue()) {
                mPresenceList.add(peripheral);
            }
            else {
                mNoPresenceList.add(peripheral);
            }
        }

        ListView presenceList = (ListView) mView.findViewById(R.id.list_top);
        ListView noPresenceList = (ListView) mView.findViewById(R.id.list_bottom);
        TextView presenceTitle = (TextView) mView.findViewById(R.id.list_top_title);
        TextView notPresenceTitle = (TextView) mView.findViewById(R.id.list_bottom_title);

        presenceTitle.setText(getActivity().getString(R.string.presence_list_detected_title));
        notPresenceTitle.setText(getActivity().getString(R.string.presence_list_nobody_title));

        mPresenceListAdapter = new PresenceListAdapter(getActivity(), mPresenceList, mBackgroundColorOffline);
        mNoPresenceListAdapter = new NoPresenceListAdapter(getActivity(), mNoPresenceList, mBackgroundColorOffline);

        presenceList.setAdapter(mPresenceListAdapter);
        noPresenceList.setAdapter(mNoPresenceListAdapter);

        // Shared by both lists: getItemAtPosition goes through the tapped list's adapter, so it
        // yields that row's IPeripheral.
        OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IPeripheral peripheral = (IPeripheral) adapterView.getItemAtPosition(i);
                BaseFullScreenItemUi fullscreenFragment = new PresenceFullScreenItemUi();
                showFullScreenItemUi(fullscreenFragment, peripheral, view);
            }
        };

        presenceList.setOnItemClickListener(clickListener);
        noPresenceList.setOnItemClickListener(clickListener);
        
        // At this point every peripheral's value and list already agree, so this pass only calls
        // notifyDataSetChanged on each one's current list; nothing moves.
        for (int i=0; i<mPeripherals.size(); ++i) {
            updateState(mPeripherals.get(i));
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        // The parent handler runs first, then this peripheral is re-sorted.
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
     * Puts a peripheral in the list that matches its presence value, or only refreshes its current
     * list. For example, a peripheral in the nobody list that reports true is appended to the
     * presence list, removed from the nobody list, and both adapters are notified. A null state
     * does nothing, and a peripheral in neither list is never added.
     */
    private void updateState(IPeripheral peripheral) {
        IPresenceFeature feature = (IPresenceFeature) peripheral.getFeature(FeatureType.PRESENCE);
        TimedBool state = feature.getState();
        if (state != null) {
            if (state.getValue()) {
                // Already in the matching list: only its row needs redrawing, for a changed status
                // color or event time.
                if (mPresenceList.contains(peripheral)) {
                    mPresenceListAdapter.notifyDataSetChanged();
                }
                if (mNoPresenceList.contains(peripheral)) {
                    mPresenceList.add(peripheral);
                    mNoPresenceList.remove(peripheral);

                    mPresenceListAdapter.notifyDataSetChanged();
                    mNoPresenceListAdapter.notifyDataSetChanged();
                }
            } else {
                if (mNoPresenceList.contains(peripheral)) {
                    mNoPresenceListAdapter.notifyDataSetChanged();
                }
                if (mPresenceList.contains(peripheral)) {
                    // Removing and then adding keeps the peripheral in exactly one list. Both
                    // adapters are notified because both lists changed size.
                    mPresenceList.remove(peripheral);
                    mNoPresenceList.add(peripheral);

                    mPresenceListAdapter.notifyDataSetChanged();
                    mNoPresenceListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row adapter over the presence list. It reads the fragment's list directly, so moves show on
     * the next notifyDataSetChanged. Ids are positions and shift when rows move.
     */
    private static class PresenceListAdapter extends BaseAdapter {
        Context mContext;
        List<IPeripheral> mData;
        int mOfflineColor;

        public PresenceListAdapter(Context context, List<IPeripheral> data, int offlineColor) {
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
         * Inflates only when no recycled view is handed in, and rewrites title, subtitle and both
         * colors on every call so a reused row keeps nothing stale. White text requires a status
         * equal to ONLINE.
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

            // getState() is dereferenced unchecked; rows only come from the lists, which receive
            // peripherals whose state was non-null when they were placed.
            IPresenceFeature feature = (IPresenceFeature) peripheral.getFeature(FeatureType.PRESENCE);
            TimedBool state = feature.getState();
            
            String lastEvent;
            // Zero or a negative time counts as no recorded event and shows the not-available
            // text.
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
     * Builds rows exactly as PresenceListAdapter does, but wraps the nobody list.
     */
    private static class NoPresenceListAdapter extends BaseAdapter {
        Context mContext;
        List<IPeripheral> mData;
        int mOfflineColor;

        public NoPresenceListAdapter(Context context, List<IPeripheral> data, int offlineColor) {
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
         * Same recycling rule: a passed-in view is reused and every field is overwritten.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (convertView == null)
                convertView = inflater.inflate(R.layout.fullscreen_multi_peripheral_list_item, null);

            IPeripheral peripheral = mData.get(position);

            TextView title = (TextView) convertView.findViewById(R.id.textView_title);
            TextView subTitle = (TextView) convertView.findViewById(R.id.textView_subtitle);

            if (peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.ONLINE) {
                title.setTextColor(Color.WHITE);
                subTitle.setTextColor(Color.WHITE);
            }
            else {
                title.setTextColor(mOfflineColor);
                subTitle.setTextColor(mOfflineColor);
            }
            title.setText(peripheral.getName());

            IPresenceFeature feature = (IPresenceFeature) peripheral.getFeature(FeatureType.PRESENCE);
            TimedBool state = feature.getState();

            String lastEvent;
            // Non-positive times fall back to the not-available string instead of a formatted
            // date.
            if (state.getTimeInMs() > 0) {
                Date date = state.getTime();
                String dateFormatted = DateFormatUtils.formatDate(date, mContext);
                lastEvent = mContext.getString(R.string.peripheral_lastevent, dateFormatted);
            } else {
                lastEvent = mContext.getString(R.string.peripheral_lastevent_na);
            }
            subTitle.setText(lastEvent);
            return convertView;
        }
    }
}
