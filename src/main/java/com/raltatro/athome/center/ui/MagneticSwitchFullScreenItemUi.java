/*
 * Shows a full-screen status page for a magnetic switch peripheral, with a contact or no-contact
 * state line and two history graphs, one for today and one for yesterday. onCreateView builds the
 * page from the first peripheral in mPeripherals, gives each graph its own data source from the
 * switch feature, and registers this object as both graphs' loading and selection listener.
 * Loading callbacks move and show the matching graph's spinner, and selection callbacks open a
 * GraphPopupWindow that describes the chosen span. Peripheral updates refresh the today graph and
 * the state line, and onDestroyView puts back the action bar title saved at creation.
 */
package com.raltatro.athome.center.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.HistoryDetectView;
import com.raltatro.athome.center.utils.UIUtils;

public class MagneticSwitchFullScreenItemUi extends PeripheralFullScreenItemUi implements HistoryDetectView.DataLoadingListener, HistoryDetectView.DetectAreaSelectedListener {

    /**
     * Switch feature of the first peripheral; it is set in onCreateView only when a peripheral is
     * present.
     */
    IMagneticSwitchFeature mMagneticSwitchFeature;

    /**
     * One data source per graph, both created from the same feature so the two views load their
     * data separately.
     */
    DataSource mTodayDataSource;
    DataSource mYesterdayDataSource;
    HistoryDetectView mTodayHistoryView;
    HistoryDetectView mYesterdayHistoryView;
    ProgressBar mTodayProgress;
    ProgressBar mYesterdayProgress;

    /**
     * Popup for the last selected graph span, kept so a new selection or the destruction of the
     * view can dismiss it.
     */
    GraphPopupWindow mPopupWindow;

    /**
     * Action bar title that was shown before this page replaced it with the peripheral name;
     * onDestroyView restores it.
     */
    String mParentName;
    
    ImageView mStateIcon;
    TextView mStateTxt;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before the title is overwritten further down, or the parent's title could not be
        // restored.
        mParentName = (String)getActivity().getActionBar().getTitle();

        mView = inflater.inflate(R.layout.fragment_status_screen_with_graphs, container, false);


        mView.findViewById(R.id.top_view).setBackgroundColor(getResources().getColor(R.color.motion_backcolor));

        ViewGroup scrollviewContent = (ViewGroup) mView.findViewById(R.id.status_with_graphs_scroll_container);
        scrollviewContent.setPadding(0, 0, 0, 0);
        View v = inflater.inflate(R.layout.fullscreen_part_history_motion, container,false);
        
        // The history part is given the height returned by getWindowHeight() instead of wrapping
        // its content, so the two graphs fill the scroll area.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getWindowHeight() );
        v.setLayoutParams(params);
        scrollviewContent.addView(v);

        mTodayHistoryView = (HistoryDetectView) v.findViewById(R.id.history_today);
        mYesterdayHistoryView = (HistoryDetectView) v.findViewById(R.id.history_yesterday);
        mTodayProgress = (ProgressBar) v.findViewById(R.id.progress_today);
        mYesterdayProgress = (ProgressBar) v.findViewById(R.id.progress_yesterday);

        //force the progressbar to draw in white.
        UIUtils.forceProgressToWhite(mTodayProgress);
        UIUtils.forceProgressToWhite(mYesterdayProgress);

        // init status topbar
        mStateTxt = (TextView) v.findViewById(R.id.status_msg);
        mStateIcon = (ImageView) v.findViewById(R.id.status_icon);

        // get associated IMagneticSwitchFeature to display info
        IPeripheral peripheral = mPeripherals.isEmpty() ? null : mPeripherals.get(0);
        if (peripheral != null) {
            getActivity().getActionBar().setTitle(peripheral.getName());
            mMagneticSwitchFeature = (IMagneticSwitchFeature)peripheral.getFeature(FeatureType.MAGNETICSWITCH);
            mTodayDataSource = mMagneticSwitchFeature.createDataSource();
            mTodayHistoryView.setDataSource(mTodayDataSource);
            mTodayHistoryView.setDataLoadingListener(this);
            // Range 0 marks today and 1 marks yesterday; onDetectAreaSelected reads the same
            // numbers back to pick the date label.
            mTodayHistoryView.setDataRange(0);
            mTodayHistoryView.setDetectAreaSelectedListener(this);

            mYesterdayDataSource = mMagneticSwitchFeature.createDataSource();
            mYesterdayHistoryView.setDataSource(mYesterdayDataSource);
            mYesterdayHistoryView.setDataLoadingListener(this);
            mYesterdayHistoryView.setDataRange(1);
            mYesterdayHistoryView.setDetectAreaSelectedListener(this);

            // update status
            updateState(peripheral);
        } else {
            getActivity().getActionBar().setTitle("");
            mStateTxt.setText(R.string.peripheral_lastevent_na);
            mStateIcon.setImageResource(R.drawable.magneticswitch_contact);
        }


        // consume click events in this full screen fragment.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getActionBar().setTitle(mParentName);
        if(mPopupWindow!=null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        super.onPeripheralUpdate(peripheral);
        Log.d("PeripheralFullScreenItemUi", "onPeripheralUpdate "+peripheral);
        // Only the today graph is asked to reload; the yesterday graph keeps the data it already
        // loaded.
        mTodayHistoryView.update(); // so that we query for updates data.
        updateState(peripheral);
    }



    /**
     * Reads the state from the peripheral passed in rather than from mMagneticSwitchFeature, so an
     * update shows that peripheral's latest value. A true state picks the contact text and icon,
     * and false picks the not-contact ones.
     */
    private void updateState(IPeripheral peripheral) {
        IMagneticSwitchFeature msw =(IMagneticSwitchFeature)peripheral.getFeature(FeatureType.MAGNETICSWITCH);
        boolean isContact = msw.getState().getValue();
        mStateTxt.setText(isContact ? R.string.magneticswitch_lastevent_contact : R.string.magneticswitch_lastevent_notcontact);
        mStateIcon.setImageResource(isContact ? R.drawable.magneticswitch_contact : R.drawable.magneticswitch_notcontact);
    }


    @Override
    public void onDetectAreaSelected(View v, int x, int value, int dataRange, String time, String duration) {
        // Any earlier popup is closed first, so an x of -1, meaning no area is selected, only
        // closes it and returns.
        if(mPopupWindow!=null) mPopupWindow.dismiss();
        if(x==-1) return;
        // Value 0 reads as contact and any other value as not contact; value 2 is then replaced by
        // a combined not-contact/contact text for a span that holds both. For example, value 1
        // with dataRange 1 gives the not-contact text with the yesterday label.
        String eventText = getString(value==0?R.string.magneticswitch_lastevent_contact:R.string.magneticswitch_lastevent_notcontact);
        if(value==2) eventText = getString(R.string.magneticswitch_lastevent_notcontact)+"/"+getString(R.string.magneticswitch_lastevent_contact);
        String dataRangeText = getString(dataRange==0?R.string.date_today:R.string.date_yesterday);
        String text = getString(R.string.motion_graph_area, eventText, dataRangeText, time, duration);
        // Anchored to the graph view that raised the callback, at horizontal offset x and vertical
        // offset 0.
        mPopupWindow = new GraphPopupWindow(v, x, 0);
        mPopupWindow.setText(text);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On dismissal, the selection is cleared on the graph that raised this callback,
                // so the highlighted span goes away together with the popup.
                if(v == mTodayHistoryView) {
                    mTodayHistoryView.unSelect();
                } else {
                    mYesterdayHistoryView.unSelect();
                }
            }

        });
        mPopupWindow.show();
    }



    ///////////////////////
    // listener protocol implmentation

    @Override
    public void onDataLoading(View v, boolean loading, Rect margin)  {
        // Chooses the spinner by comparing the calling view with the today graph; any other view
        // is treated as the yesterday graph.
        if(v == mTodayHistoryView) {
            View progressCont = (View) mTodayProgress.getParent();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressCont.getLayoutParams();
            // The margin supplied by the graph places the spinner's container over the graph's
            // drawing area; the cast only holds if the container's layout params are
            // MarginLayoutParams.
            params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
            progressCont.setLayoutParams(params);
            // While loading is true the spinner is visible; when it is false the spinner is set to
            // GONE and takes no space.
            mTodayProgress.setVisibility(loading?View.VISIBLE:View.GONE);
        } else {
            View progressCont = (View) mYesterdayProgress.getParent();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressCont.getLayoutParams();
            params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
            progressCont.setLayoutParams(params);
            mYesterdayProgress.setVisibility(loading?View.VISIBLE:View.GONE);
        }
    }
}
