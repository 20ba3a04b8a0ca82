/*
 * Shows a screen for picking which kind of peripheral to pair. The choices are grouped into
 * Bluetooth, 433 MHz and Wi-Fi sections, and what each section holds depends on alpha-mode flags
 * and on features activated for the selected home. onCreateView fills the static section lists
 * first. On the first global layout while the fragment is visible, it works out a column count
 * from the container width and builds a grid of section headers and item cells through the inner
 * adapter. Tapping a cell passes the chosen type to the next step under "type". The done button
 * may first launch a firmware update wizard, then advances with no arguments. Outside wizard mode
 * the title, intro and done button are hidden.
 */
package com.raltatro.athome.center.wizard;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IFwUpdateFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.lib.protocol.FeatureActivation;

import java.util.ArrayList;
import java.util.List;

public class PairingChoiceWizardFragment extends WizardFragment implements View.OnClickListener {

    private static final String TAG = "PairingChoiceWizardFragment";

    /**
     * Shared by every instance and rebuilt by populateSections on each onCreateView; entries match
     * SECTION_NAMES by index, so the two lists must always be added to in pairs.
     */
    private final static List<List<PeripheralType>> SECTIONS = new ArrayList<List<PeripheralType>>();
    private final static List<String> SECTION_NAMES = new ArrayList<String>();
    private Button mSkipDoneButton;
    private boolean mIsStartedFromWizard = true;

    /**
     * Argument key read in onCreateView; when it is absent the fragment behaves as if started from
     * the wizard.
     */
    public static String IS_START_FROM_WIZARD = "is_start_from_wizard";

    /**
     * Stays -1 until the grid has been built once. The layout listener checks it so that later
     * layout passes do not rebuild the list.
     */
    private int mColumNumber = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_pairing_choice_wizard, null);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle.
        mIsStartedFromWizard = getArguments().getBoolean(IS_START_FROM_WIZARD, true);
        adaptLayout(v, mIsStartedFromWizard);

        populateSections();
        final View peripheralListDescription = inflater.inflate(R.layout.list_peripheral, null);
        adaptListLayout(peripheralListDescription, mIsStartedFromWizard);

        final ViewGroup peripheralListContent = (ViewGroup) v.findViewById(R.id.peripheral_scrollview_container);

        // The grid needs the container's real width, which is only known after layout. The
        // listener is never removed, so it runs on every layout pass, but the mColumNumber check
        // limits the build to the first visible pass.
        peripheralListContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isHidden()) {
                    if (mColumNumber == -1) {
                        // Calculate the number of column that can handle the device.
                        mColumNumber = (int)(peripheralListContent.getWidth() / getResources().getDimension(R.dimen.peripheral_item_width));
                        // At least one column.
                        if (mColumNumber == 0) {
                            mColumNumber = 1;
                        }
                        // Fill the list.
                        int columWidth = peripheralListContent.getWidth() / mColumNumber;
                        // Clearing first keeps the description view from being added twice to the
                        // container.
                        if (peripheralListContent.getChildCount() != 0) {
                            peripheralListContent.removeAllViews();
                        }
                        peripheralListContent.addView(peripheralListDescription);
                        // The description (with the done button) is always shown, even when there
                        // are no sections to list.
                        if (!SECTIONS.isEmpty()) {
                            View peripheralList = populatePeripheralList(mColumNumber, columWidth);
                            peripheralListContent.addView(peripheralList);
                        }
                    }
                }
            }
        });

        mSkipDoneButton = (Button) peripheralListDescription.findViewById(R.id.checker_button_done);
        mSkipDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startUpdateFirmwareWizardIfNeeded();
                goToNextStep(null);
            }
        });

        return v;
    }

    private View populatePeripheralList(int columNumber, int columWidth) {
        // Stretchable and shrinkable columns let the table fit the available width even when the
        // fixed column widths do not add up to it exactly.
        TableLayout table = new TableLayout(getActivity());
        for (int z=0; z<columNumber; z++) {
            table.setColumnStretchable(z, true);
            table.setColumnShrinkable(z, true);
        }
        TableRow row=null;

        List<List<PeripheralType>> sections = SECTIONS;
        List<String> sectionNames = SECTION_NAMES;

        for (int n = 0; n < sections.size(); n++) {
            final PeripheralType[] items = new PeripheralType[sections.get(n).size()] ;
            sections.get(n).toArray(items);
            // Empty sections get neither a header nor rows.
            if (items.length <=0 ) {
                continue;
            }

            TextView headerTv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.section_header, null);
            headerTv.setText(sectionNames.get(n));
            table.addView(headerTv);

            PairingChoiceAdapter adapter = new PairingChoiceAdapter(getActivity(), items);

            for (int i = 0; i < adapter.getCount(); i++) {
                // Each section restarts at i = 0, so every section begins on a new row. With 3
                // columns and 5 items, the rows hold items 0 to 2 and 3 to 4.
                if (i % columNumber == 0) {
                    row = new TableRow(getActivity());
                    table.addView(row);

                    ViewGroup.MarginLayoutParams lp;
                    // The cast works because adding the row to the TableLayout gives it
                    // TableLayout layout params, which are margin params. Reading them before
                    // addView would fail.
                    lp = (ViewGroup.MarginLayoutParams)row.getLayoutParams();
                    lp.bottomMargin = (int) getResources().getDimension(R.dimen.peripheral_item_margin);
                    row.setLayoutParams(lp);
                }
                View v = adapter.getView(i, null, null);
                v.setOnClickListener(this);
                row.addView(v, columWidth, ViewGroup.LayoutParams.MATCH_PARENT);

                // Only the cell in the last column of a row loses its right margin. With 3
                // columns, items 0, 1, 3 and 4 get one and item 2 does not.
                if (i % columNumber != columNumber-1) {
                    ViewGroup.MarginLayoutParams lp;
                    lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                    lp.rightMargin = (int) getResources().getDimension(R.dimen.peripheral_item_margin);
                    v.setLayoutParams(lp);
                }
            }
        }
        return table;
    }


    @TargetApi(21)
	@Override
    public void onClick(View view) {
        // The tag is the ViewHolder set in getView, so this listener works only for views built by
        // PairingChoiceAdapter.
        PeripheralType type = ((PairingChoiceAdapter.ViewHolder) view.getTag()).item;

        Bundle bundleArguments = new Bundle();
        bundleArguments.putSerializable("type", type);
        goToNextStep(bundleArguments);
    }

    /**
     * Used only to build standalone cells for the table: getView is called with no convertView and
     * no parent, so views are never recycled here.
     */
    class PairingChoiceAdapter extends BaseAdapter
    {

        private final LayoutInflater mInflater;
        private final PeripheralType[] mItems;

        public PairingChoiceAdapter(Context context, PeripheralType []items) {
            mInflater =  LayoutInflater.from(context);
            mItems = items;
        }

        @Override
        public int getCount() {
            // A null item array is treated as empty.
            return mItems != null ? mItems.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public PeripheralType item;
            public ImageView image;
            public TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_peripheral, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.peripheral_image);
                holder.name = (TextView) convertView.findViewById(R.id.peripheral_name);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Positions past the end bind to UNKNOWN with a blank image and name rather than
            // throwing.
            if (position <getCount()) {
                // Bind the item to the ViewHolder
                holder.item = mItems[position];

                holder.image.setImageResource(PeripheralType.getImageIdByType(mItems[position]));

                holder.name.setText(mItems[position].getDisplayNameResId());
            } else {
                // Bind to nothing
                holder.item = PeripheralType.UNKNOWN;
                holder.image.setImageResource(android.R.color.transparent);
                holder.name.setText("");
            }
            // The tag is set after binding so that onClick can read holder.item from the view.
            convertView.setTag(holder);

            return convertView;
        }
    }

    private void populateSections() {
        List<List<PeripheralType>> sections = SECTIONS;
        List<String> sectionNames = SECTION_NAMES;

        // Clearing first matters because the lists are static and would otherwise keep the
        // previous instance's sections.
        sections.clear();
        sectionNames.clear();

        // The Bluetooth section is always added first. The 433 MHz and Wi-Fi sections follow only
        // when their checks pass, each adding its name and its list together.
        sectionNames.add(getString(R.string.bluetooth_peripherals_title));

        List<PeripheralType> bluetoothPeripherals = new ArrayList<PeripheralType>();
        bluetoothPeripherals.add(PeripheralType.CAMERA_BALL);
        bluetoothPeripherals.add(PeripheralType.PRESENCE_BALL);
        bluetoothPeripherals.add(PeripheralType.SWITCH_TAG);
        bluetoothPeripherals.add(PeripheralType.WEATHER_TAG);
        bluetoothPeripherals.add(PeripheralType.MOTION_TAG);
        if (isColorBulbEnabled()) {
            bluetoothPeripherals.add(PeripheralType.COLOR_BULB);
        }
        sections.add(bluetoothPeripherals);
        if (is433MHzEnabled()) {
            sectionNames.add(getString(R.string.rf433_peripherals_title));
            List<PeripheralType> rf433Peripherals = new ArrayList<PeripheralType>();
            rf433Peripherals.add(PeripheralType.RF433_PLUG);
            rf433Peripherals.add(PeripheralType.RF433_SHUTTER);
            if (is433MHzEmitterEnabled()) {
                rf433Peripherals.add(PeripheralType.RF433_REMOTE_CONTROL);
            }
            // The weather and PIR entries need both the alpha flag and the emitter feature on the
            // selected home.
            if (is433MHzBlyssEmitterEnabled()) {
                rf433Peripherals.add(PeripheralType.RF433_WEATHER);
                rf433Peripherals.add(PeripheralType.RF433_PIR);
            }
            sections.add(rf433Peripherals);
        }
        if (isFoscamEnabled()) {
            sectionNames.add(getString(R.string.wifi_peripherals_title));
            List<PeripheralType> wifiPeripherals = new ArrayList<PeripheralType>();
            wifiPeripherals.add(PeripheralType.FOSCAM_CAM);
            sections.add(wifiPeripherals);
        }
    }

    /**
     * True if the alpha flag is set, or else if the selected home has FA_RF433 activated; with no
     * selected home the result comes from the flag alone.
     */
    private static boolean is433MHzEnabled() {
        boolean rf433IsEnable = false;
        rf433IsEnable = AlphaMode.is433MHzEnabled();
        if (!rf433IsEnable) {
            Home home = HomeManager.getInstance().getSelectedHome();
            rf433IsEnable = home != null ? home.isFeatureActivated(FeatureActivation.FA_RF433) : false;
        }
        return rf433IsEnable;
    }

    private static boolean is433MHzEmitterEnabled() {
        Home home = HomeManager.getInstance().getSelectedHome();
        return home != null ? home.isFeatureActivated(FeatureActivation.FA_RF433_EMITTER) : false;
    }

    /**
     * Returns false unless the alpha flag is set. When it is, the result is whether the selected
     * home has FA_RF433_EMITTER, and false if there is no home.
     */
    private static boolean is433MHzBlyssEmitterEnabled() {
        boolean rf433BylassIsEnable = false;
        if (AlphaMode.is433MHzBlyssEmitterEnabled()) {
            Home home = HomeManager.getInstance().getSelectedHome();
            rf433BylassIsEnable = home != null ? home.isFeatureActivated(FeatureActivation.FA_RF433_EMITTER) : false;
        }
        return rf433BylassIsEnable;
    }

    private static boolean isColorBulbEnabled() {
        return AlphaMode.isColorBulbEnabled();
    }

    private static boolean isFoscamEnabled() {
        return AlphaMode.isFoscamEnabled();
    }

    /**
     * In wizard mode the layout is left as inflated; otherwise the section title is hidden if the
     * layout has one.
     */
    private void adaptLayout(View parent, boolean wizardMode) {
        if (!wizardMode) {
            View title = parent.findViewById(R.id.section_title_layout);
            if (title != null) {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applied to the list description view, not to the fragment root. The done button is hidden
     * outside wizard mode, so the update check only runs from the wizard.
     */
    private void adaptListLayout(View parent, boolean wizardMode) {
        if (!wizardMode) {
            hideIfExists(parent, R.id.content_title_intro_layout);
            hideIfExists(parent, R.id.checker_button_done);
            showIfExists(parent, R.id.PIC);
        }
    }

    /**
     * Missing views are ignored, so layouts without a given id can share this code.
     */
    private void hideIfExists(View parent, int ressourceId) {
        View view = parent.findViewById(ressourceId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void showIfExists(View parent, int ressourceId) {
        View view = parent.findViewById(ressourceId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void startUpdateFirmwareWizardIfNeeded() {
        // Runs only when the fragment was started from the wizard and the alpha flag allows
        // accessory updates in it.
        if (mIsStartedFromWizard && AlphaMode.isUpdateAccessoryInWizard()) {

            // Keeps peripherals whose status is not in SET_NOT_INSTALLED and that have the
            // firmware update feature, sorted by name.
            FilteredPeripheralList peripheralList = PeripheralManager.getInstance().filterPeripheralsNegative(
                    PeripheralFilters.CONDITION_IN_STATUS_SET, IPeripheral.Status.SET_NOT_INSTALLED)
                    .filter(PeripheralFilters.CONDITION_HAS_FEATURE, FeatureType.FWUPDATE)
                    .sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME);
            ArrayList<String> needs_update_peripherals = new ArrayList<>();

            for (IPeripheral peripheral : peripheralList) {
                // The cast relies on the filter above, which ensures each peripheral in the list
                // has a FWUPDATE feature.
                IFwUpdateFeature feature = (IFwUpdateFeature) peripheral.getFeature(FeatureType.FWUPDATE);
                if (feature.updateAvailable()) {
                    needs_update_peripherals.add(peripheral.getUid());
                }
            }

            // The update wizard is started only when at least one peripheral has an update. The
            // caller then advances to the next step either way.
            if (!needs_update_peripherals.isEmpty()) {
                Intent update_wizard_intent = new Intent(getActivity(), FirmwareUpdateWizardActivity.class);
                update_wizard_intent.putStringArrayListExtra("uids", needs_update_peripherals);
                startActivity(update_wizard_intent);
            }
        }
    }
}
