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
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.HistoryDetectView;
import com.raltatro.athome.center.utils.UIUtils;

/**
 * Class for peripherals of type Presence/Motion sensor when tapped to enter inside.
 *
 */
public class PresenceFullScreenItemUi extends PeripheralFullScreenItemUi implements HistoryDetectView.DataLoadingListener, HistoryDetectView.DetectAreaSelectedListener{

    /** The name of the generic root of the element.*/
    String mParentName;

    /** Supports presence detection. */
    IPresenceFeature mPresenceFeature;

    /** Datasource obtained from mPresenceFeature which provides motion detection history for today */
    DataSource mTodayDataSource;

    /** Datasource obtained from mPresenceFeature which provides motion detection history for yesterday */
    DataSource mYesterdayDataSource;

    /** The label indicating whether motion is detected or not, and its related icon.*/
    TextView mStateTxt;
    ImageView mStateIcon;

    /** The graph view that shows the presence detection history for today.*/
    HistoryDetectView mTodayHistoryView;

    /** The graph view that shows the presence detection history for yesterday.*/
    HistoryDetectView mYesterdayHistoryView;

    ProgressBar mTodayProgress ;
    ProgressBar mYesterdayProgress ;

    /** To show graph details (as a popup) when user taps on the graph to check a section of the graph.*/
    GraphPopupWindow mPopupWindow ;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        /** Since we enter inside an element, we change the title with this element's name while storing
         * what was displayed before coming here.
         */
        mParentName = (String)getActivity().getActionBar().getTitle();

        // The graph is on a custom view.
        mView = inflater.inflate(R.layout.peripheral_presence_fullscreen_ui, container, false);

        mView.findViewById(R.id.peripheral_ui_fullscreen_container).setBackgroundColor(getResources().getColor(R.color.peripheral_presence_bkg_color));

        ViewGroup content = (ViewGroup)mView.findViewById(R.id.peripheral_ui_full_scrollview);
        // no padding here, because graphs take the full UI's width.
        content.setPadding(0,0,0,0);
        // Inflated without attaching, then added by hand so the explicit height below can be
        // applied.
        View graphHolderView = inflater.inflate(R.layout.peripheral_ui_presence_graphs, container, false);

        // The graphs area takes the window's height
        graphHolderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getWindowHeight()));
        content.addView(graphHolderView);

        mTodayHistoryView = (HistoryDetectView)graphHolderView.findViewById(R.id.peripheral_historydetect_today_graph);
        mYesterdayHistoryView = (HistoryDetectView)graphHolderView.findViewById(R.id.peripheral_historydetect_yesterday_graph);
        mTodayProgress = (ProgressBar)graphHolderView.findViewById(R.id.peripheral_historydetect_today_progress);
        mYesterdayProgress = (ProgressBar)graphHolderView.findViewById(R.id.peripheral_historydetect_yesterday_progress);
        UIUtils.forceProgressToWhite(mTodayProgress);
        UIUtils.forceProgressToWhite(mYesterdayProgress);

        mStateTxt = (TextView)graphHolderView.findViewById(R.id.peripheral_detection_state_txt);
        mStateIcon = (ImageView)graphHolderView.findViewById(R.id.peripheral_detection_state_icon);
        // This is the same view as mStateIcon. The image set here is replaced by updateState or by
        // the unavailable branch below.
        ImageView icon = (ImageView)graphHolderView.findViewById(R.id.peripheral_detection_state_icon);
        IPeripheral peripheral = null ;
        // Presence fullscreen supports only one peripheral.
        icon.setImageResource(R.drawable.ic_motion_detected);
        // Only the first peripheral is shown. An empty list gives an empty title and the
        // "unavailable" state.
        peripheral = mPeripherals.isEmpty()?null:mPeripherals.get(0);
        if (peripheral != null) {
            // in fullscreen the name is displayed by the title area on top.
            getActivity().getActionBar().setTitle(peripheral.getName());
            mPresenceFeature = (IPresenceFeature) peripheral.getFeature(FeatureType.PRESENCE);
            mTodayDataSource = mPresenceFeature.createDataSource();
            mTodayHistoryView.setDataSource(mTodayDataSource);
            mTodayHistoryView.setDataLoadingListener(this);
            // Range 0 is used for the today graph and 1 for the yesterday graph. Both graphs
            // report loading and selection back to this object.
            mTodayHistoryView.setDataRange(0);
            mTodayHistoryView.setDetectAreaSelectedListener(this);

            mYesterdayDataSource = mPresenceFeature.createDataSource();
            mYesterdayHistoryView.setDataSource(mYesterdayDataSource);
            mYesterdayHistoryView.setDataLoadingListener(this);
            mYesterdayHistoryView.setDataRange(1);
            mYesterdayHistoryView.setDetectAreaSelectedListener(this);

            updateState(peripheral);
        } else {
            getActivity().getActionBar().setTitle("");
            mStateTxt.setText(R.string.peripheral_state_unavailable);
            mStateIcon.setImageResource(0);
        }



        // prevent the empty space from intercepting the touches
        graphHolderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });


        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Set title to what it was before entering inside the element.
        getActivity().getActionBar().setTitle(mParentName);
        // Dismissed so the popup does not outlive the views it points at.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral){
        super.onPeripheralUpdate(peripheral);
        Log.d("PeripheralFullScreenItemUi", "onPeripheralUpdate " + peripheral);

        // Only today's graph is refreshed on updates; yesterday's keeps what it loaded.
        mTodayHistoryView.update();
        updateState(peripheral);
    }

    /**
     * Expects the peripheral to have a presence feature; a null state is shown as unavailable.
     * There is no hasState check here.
     */
    private void updateState(IPeripheral peripheral){
        // presence state (motion detected or not)
        IPresenceFeature pdf = (IPresenceFeature) peripheral.getFeature(FeatureType.PRESENCE);
        TimedBool present = pdf.getState();
        if (present == null) {
            mStateTxt.setText(R.string.peripheral_state_unavailable);
            mStateIcon.setImageResource(0);
            return;
        }
        boolean presentState = present.getValue();

        mStateTxt.setText((presentState)?R.string.peripheral_state_motion_detected:R.string.peripheral_state_no_motion_detected);
        mStateIcon.setImageResource((presentState)?R.drawable.ic_motion_detected:0);
    }

    @Override
    public void onDetectAreaSelected(View aView, int aSelectedArea, int presence,
            int day, String aTimeStart, String aTimeEnd) {

        // Only one popup at a time. Dismissing the old one also unselects its graph through its
        // dismiss listener.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

        // -1 means the selection was cleared, so no popup is shown.
        if (aSelectedArea == -1) {
            return;
        }

        String txt = null;
        // presence 0 means motion detected, 2 means both states within the area, and any other
        // value means no motion. For day, 0 is today and anything else is yesterday.
        String presentStr = getString((presence==0)?R.string.peripheral_state_motion_detected:R.string.peripheral_state_no_motion_detected);
        if (presence == 2) {
            presentStr =  getString(R.string.peripheral_state_motion_detected) + "/" + getString(R.string.peripheral_state_no_motion_detected);
        }

        String dayStr = getString((day==0)?R.string.today:R.string.yesterday);

        txt = getString(R.string.peripheral_presence_graph_detect_time, presentStr, dayStr, aTimeStart, aTimeEnd);

        mPopupWindow = new GraphPopupWindow(aView,aSelectedArea,0);
        mPopupWindow.setText(txt);

        final View view = aView;
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

            @Override
            public void onDismiss() {
                // Any view other than the today graph is treated as the yesterday graph.
                if (view == mTodayHistoryView) {
                    mTodayHistoryView.unSelect();
                } else {
                    mYesterdayHistoryView.unSelect();
                }
            }

        });

        mPopupWindow.show();
    }

    @Override
    public void onDataLoading(View aView, boolean aLoading, Rect aMargin) {
        if (aView == mTodayHistoryView) {
            // The progress container takes the graph's margins so the spinner sits over the
            // plotting area. Non-today views are treated as yesterday's.
            View parentView = (View)mTodayProgress.getParent();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)parentView.getLayoutParams();
            params.setMargins(aMargin.left, aMargin.top, aMargin.right, aMargin.bottom);
            parentView.setLayoutParams(params);
            mTodayProgress.setVisibility(aLoading?View.VISIBLE:View.GONE);
        } else {
            View parentView = (View)mYesterdayProgress.getParent();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)parentView.getLayoutParams();
            params.setMargins(aMargin.left, aMargin.top, aMargin.right, aMargin.bottom);
            parentView.setLayoutParams(params);
            mYesterdayProgress.setVisibility(aLoading?View.VISIBLE:View.GONE);
        }

    }
}
