/*
 * Activity for manually checking the detection history graph, showing a view fed by generated data
 * above one fed by a real sensor feature. onCreate sizes the content to the screen, picks the
 * first detection feature through setOrChangeFeature and wires both views to their data sources,
 * with this activity listening for loading and area selection. The options menu regenerates the
 * fake data, changes its shape through a numeric dialog, or cycles the real view to the next
 * detection feature. A selected area opens a popup, and closing it clears the selection in the
 * view that raised it.
 */
package com.raltatro.athome.center.tests.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.IMotionFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.GraphPopupWindow;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.HistoryDetectView;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class HistoryDetectViewTester extends Activity implements HistoryDetectView.DataLoadingListener,
		HistoryDetectView.DetectAreaSelectedListener {
	/**
	 * Index into mDetectFeatures of the feature feeding the real view; -1 until the first feature
	 * is chosen.
	 */
	private int mCurrentFeture = -1;
	/**
	 * Value handed to DetectDataFakeSupplier: 0 and 100000 select bar shapes, and any other value
	 * is a point count.
	 */
	private long mCurrentFakeDataQuantity = DetectDataFakeSupplier.TYPE_SINGLE_NARROW_BAR;

	private HistoryDetectView mFakeHistoryView, mRealHistoryView;
	private ProgressBar mFakeProgress, mRealProgress;
	private TextView mFakeText, mRealText;
	private TextView mStateTxt;
	private GraphPopupWindow mPopupWindow;

	private List<IFeature> mDetectFeatures;
	private DataSource mFakeDataSource, mRealDataSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_common_host);
		LayoutInflater layoutInfalter = LayoutInflater.from(this);
		View decorView = findViewById(R.id.common_host_decor_view);
		decorView.setBackgroundColor(getResources().getColor(R.color.multi_sensor_background));

		ViewGroup scrollviewContent = (ViewGroup) findViewById(R.id.host_fragment_root);
		scrollviewContent.setPadding(0, 0, 0, 0);
		View detectionView = layoutInfalter.inflate(R.layout.test_interface_detection, null, false);
		// The detection layout gets the usable window height, which getWindowHeight computes as
		// screen height minus status bar and action bar.
		detectionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getWindowHeight()));
		scrollviewContent.addView(detectionView);

		mFakeHistoryView = (HistoryDetectView) detectionView.findViewById(R.id.fake_detect_history);
		mRealHistoryView = (HistoryDetectView) detectionView.findViewById(R.id.real_detect_history);
		mFakeProgress = (ProgressBar) detectionView.findViewById(R.id.fake_progress);
		mRealProgress = (ProgressBar) detectionView.findViewById(R.id.real_progress);
		mStateTxt = (TextView) detectionView.findViewById(R.id.state_txt);
		mFakeText = (TextView) detectionView.findViewById(R.id.fake_text);
		mFakeText.setText("Fake data");
		mRealText = (TextView) detectionView.findViewById(R.id.real_text);
		((ImageView) detectionView.findViewById(R.id.detection_image))
				.setImageResource(android.R.color.transparent);
		
		getActionBar().setTitle("Detection Graph Test");

		// Must run before the real view is set up, because it fills mRealDataSource; when no
		// source results, the real view is left without a source or listeners.
		setOrChangeFeature();

		if (mRealDataSource != null) {
			mRealHistoryView.setDataSource(mRealDataSource);
			mRealHistoryView.setDataLoadingListener(this);
			mRealHistoryView.setDataRange(1);
			mRealHistoryView.setDetectAreaSelectedListener(this);
		}

		// The fake view starts with the single narrow bar shape, matching the initial
		// mCurrentFakeDataQuantity.
		mFakeDataSource = DetectDataFakeSupplier.getFakeDataSource(DetectDataFakeSupplier.TYPE_SINGLE_NARROW_BAR);
		mStateTxt.setText(DetectDataFakeSupplier.getDataTypeDescription(DetectDataFakeSupplier.TYPE_SINGLE_NARROW_BAR));
		mFakeHistoryView.setDataSource(mFakeDataSource);
		mFakeHistoryView.setDataLoadingListener(this);
		mFakeHistoryView.setDataRange(1);
		mFakeHistoryView.setDetectAreaSelectedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.test_detect_graph_tester, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh_fake_data:
			refreshFakeData();
			break;
		case R.id.action_change_fake_data_amount:
			showChangePointQuantityDialog();
			break;
		case R.id.action_switch_feature:
			setOrChangeFeature();
			// The toast appears when setOrChangeFeature left no source, e.g. when no peripheral
			// offers a detection feature.
			if (mRealDataSource != null) {
				mRealHistoryView.setDataSource(mRealDataSource);
				mRealHistoryView.setDataRange(1);
			} else {
				Toast.makeText(this, "No available data source", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Receives the selection from either graph; view tells which one raised it.
	 */
	public void onDetectAreaSelected(final View view, int x, int state, int mode, String beginTime, String endTime) {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		// An x of -1 carries no selection, so the earlier popup is only closed and no new one is
		// shown.
		if (x != -1) {
			// State 0 reads as absence, 2 as both absence and presence, and any other value as
			// presence; mode 0 means detection began and any other value that it finished.
			String stateStr = getString(state == 0 ? R.string.smartcam_event_absence : R.string.smartcam_event_presence);
			if (state == 2) {
				stateStr = getString(R.string.smartcam_event_absence) + "/" + getString(R.string.smartcam_event_presence);
			}
			String whenStr = getString(mode == 0 ? R.string.smartcam_event_detection : R.string.smartcam_event_detection_finished);
			String text = getString(R.string.message_time, stateStr, whenStr, beginTime, endTime);

			mPopupWindow = new GraphPopupWindow(view, x, 0);
			mPopupWindow.setText(text);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Compares against the view that raised this selection, so only that graph is
					// unselected when the popup closes.
					if (view == mFakeHistoryView) {
						mFakeHistoryView.unSelect();
					} else {
						mRealHistoryView.unSelect();
					}
				}
			});
			mPopupWindow.show();
		}
	}

	/**
	 * Any view other than the fake graph is treated as the real one; the progress bar's parent
	 * takes the margins reported by the view, so the spinner is placed within those margins while
	 * loading.
	 */
	public void onDataLoading(View target, boolean isLoading, Rect margins) {
		if (target == mFakeHistoryView) {
			View parent = (View) mFakeProgress.getParent();
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
			params.setMargins(margins.left, margins.top, margins.right, margins.bottom);
			parent.setLayoutParams(params);
			mFakeProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		} else {
			View parent = (View) mRealProgress.getParent();
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
			params.setMargins(margins.left, margins.top, margins.right, margins.bottom);
			parent.setLayoutParams(params);
			mRealProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
	}

	private void refreshFakeData() {
		// A new supplier and source are built each time, so the graph reloads with freshly
		// randomised data even when the quantity is unchanged.
		mFakeDataSource = DetectDataFakeSupplier.getFakeDataSource(mCurrentFakeDataQuantity);
		mFakeHistoryView.setDataSource(mFakeDataSource);
		mFakeHistoryView.setDataRange(1);
		mStateTxt.setText(DetectDataFakeSupplier.getDataTypeDescription(mCurrentFakeDataQuantity));
	}

	private void setOrChangeFeature() {
		// The feature list is built once from the peripherals known at the first call; later calls
		// only move through it.
		if (mDetectFeatures == null) {
			mDetectFeatures = Lists.newArrayList();
			Collection<IPeripheral> peripherals = PeripheralManager.getInstance().getPeripherals();
			// Each peripheral is checked for presence, magnetic switch and motion in that order
			// and contributes one entry per feature it has, which fixes the cycling order.
			for (IPeripheral p : peripherals) {
				if (p.hasFeature(FeatureType.PRESENCE)) {
					mDetectFeatures.add(p.getFeature(FeatureType.PRESENCE));
				}
				if (p.hasFeature(FeatureType.MAGNETICSWITCH)) {
					mDetectFeatures.add(p.getFeature(FeatureType.MAGNETICSWITCH));
				}
				if (p.hasFeature(FeatureType.MOTION)) {
					mDetectFeatures.add(p.getFeature(FeatureType.MOTION));
				}
			}
		}

		if (mDetectFeatures.isEmpty()) {
			mRealText.setText("Real data (N/A)");
		} else {
			IFeature feature;
			// Cycles the index: with three features, -1 goes to 0, 0 to 1, 1 to 2, and 2 wraps
			// back to 0.
			if (mCurrentFeture == -1) {
				feature = mDetectFeatures.get(0);
				mCurrentFeture = 0;
			} else if (mCurrentFeture == mDetectFeatures.size() - 1) {
				feature = mDetectFeatures.get(0);
				mCurrentFeture = 0;
			} else {
				feature = mDetectFeatures.get(mCurrentFeture + 1);
				mCurrentFeture += 1;
			}
			// A feature of none of the three handled types leaves mRealDataSource as it was, while
			// a matching feature replaces it even when createDataSource returns null.
			if (feature != null) {
				switch (feature.getType()) {
				case PRESENCE:
					mRealDataSource = ((IPresenceFeature) feature).createDataSource();
					break;
				case MAGNETICSWITCH:
					mRealDataSource = ((IMagneticSwitchFeature) feature).createDataSource();
					break;
				case MOTION:
					mRealDataSource = ((IMotionFeature) feature).createDataSource();
					break;
				default:
					break;
				}
				if (mRealDataSource == null) {
					mRealText.setText("Real data");
				} else {
					mRealText.setText("Real data (" + feature.getPeripheral().getName() + " - " + feature + ")");
				}
			}
		}
	}

	private int getWindowHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Subtracting both bars leaves the height available below the action bar for the detection
		// layout.
		return dm.heightPixels - UIUtils.getStatusBarHeight(this) - UIUtils.getActionBarHeight(this);
	}
	
	private void showChangePointQuantityDialog(){
		TextView titleView = new TextView(this);
		titleView.setPadding(16, 8, 0, 0);
		titleView.setText("Input the data amount or data type :\n" + DetectDataFakeSupplier.getDataTypesDescription());
		titleView.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
		
		final EditText editText = new EditText(this);
		// Numeric-only input; a value of 0 or 100000 selects a bar shape, and anything else
		// becomes the point count.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCustomTitle(titleView);
		alertDialogBuilder.setView(editText);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					mCurrentFakeDataQuantity = Long.parseLong(editText.getEditableText().toString());
				} catch (NumberFormatException e) {
					// empty or out of range input: keep the current quantity
					return;
				}
				// Only reached after a successful parse, so the fake graph is rebuilt with the new
				// quantity at once.
				refreshFakeData();
			}
		});
		alertDialogBuilder.show();
	}
}
