/*
 * Wizard step that puts a newly set-up peripheral into groups by adding new UI elements for it to
 * each chosen group. onCreateView reads the type, uid and display mode from the fragment arguments
 * and looks up the peripheral through PeripheralManager. It then either advances at once, opens a
 * new-group dialog when no group exists, or shows a single-choice list of groups. Done collects
 * the checked group and hands it to createUiElementToGroups, which maps the peripheral type to a
 * UiElementType and adds the elements. mustBeSkippedWhenNext repeats the one-group shortcut so the
 * wizard can skip the screen entirely.
 */
package com.raltatro.athome.center.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardFragment.DisplayMode;

import java.util.ArrayList;
import java.util.List;

public class AssignPeripheralGroupFragment extends WizardFragment {

	private static final String TAG = "AssignPeripheralGroupFragment";

	/**
	 * Argument key for the smart plug display mode; ChooseSmartPlugDisplayModeWizardFragment
	 * writes the chosen mode under this key before advancing to the next step.
	 */
	public static final String KEY_SMART_PLUG_DISPLAY_MODE = "display_mode";

	private TextView mDescriptionText;
    private ListView mGroupListView;
    private Button mDoneButton;
    
    /**
     * These three fields are filled from the arguments both in onCreateView and in
     * mustBeSkippedWhenNext, so whichever runs first sets them.
     */
    private PeripheralType mPeripheralType = null;
    private IPeripheral mPeripheral = null;
    private DisplayMode mDisplayMode = null;

    /**
     * Backing list shared with mAdapter; the new-group dialog appends to it directly, so the list
     * shows the new group after notifyDataSetChanged.
     */
    private List<IGroup> mGroupList = new ArrayList<IGroup>();

    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
        
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_assign_peripheral_group, container, false);
        
        mDescriptionText = (TextView) v.findViewById(R.id.assign_peripheral_group_description_text);
        mGroupListView = (ListView) v.findViewById(R.id.assign_peripheral_group_listview);
        mDoneButton = (Button) v.findViewById(R.id.assign_peripheral_group_button_done);
        
        Bundle bundle = getArguments();
        // The "type" and "uid" keys match those AssignPeripheralNameFragment puts in the bundle it
        // passes on.
        mPeripheralType = (PeripheralType)bundle.getSerializable("type");
        String peripheralUid = bundle.getString("uid");
        mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(peripheralUid);
        mDisplayMode = (DisplayMode) bundle.getSerializable(KEY_SMART_PLUG_DISPLAY_MODE);
        //if we didn't find a peripheral, go on.
        if (mPeripheral == null)
        	goToNextStep(getArguments());
        // With exactly one group there is nothing to choose, so the peripheral goes straight into
        // it; types in RF433_SET still get the list, even though it has a single entry.
        if (mPeripheral != null && PeripheralManager.getInstance().getGroupCount() == 1) {
            if (!PeripheralType.RF433_SET.contains(mPeripheralType)) {
                List<IGroup> list = PeripheralManager.getInstance().getGroups();
                createUiElementToGroups(getActivity(), mPeripheral, list, mDisplayMode);
                goToNextStep(getArguments());
            }
        } else if (PeripheralManager.getInstance().getGroupCount() == 0) {
            // With no group at all, the user must create one first; cancelling that dialog reopens
            // it.
            createNewGroupDialog();
        }

        // The description format receives the type's display name as its only argument.
        String description = new String(getString(R.string.wifi_peripheral_wizard_position_description));
        String type = getString(mPeripheralType.getDisplayNameResId());
        mDescriptionText.setText(String.format(description, type));
        
        // Set the ListView
        mGroupList.clear();
        // Takes a snapshot of the current groups; any group created later in the dialog is added
        // to mGroupList by hand.
        mGroupList.addAll(PeripheralManager.getInstance().getGroups());
        mGroupListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new GroupListAdapter(getActivity(), R.layout.dialog_assign_group_item, mGroupList);
        mGroupListView.setAdapter(mAdapter);
        // Position 0 is checked by default, so a user who presses Done at once gets the first
        // group.
        mGroupListView.setItemChecked(0, true); // Select the first item as default

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In single-choice mode at most one position is true, so mSelectedItems ends up
                // holding zero or one group.
                SparseBooleanArray checked = mGroupListView.getCheckedItemPositions();
                mSelectedItems.clear();
                for (int i = 0; i < checked.size(); i++) {
                    // Item position in adapter
                    int position = checked.keyAt(i);
                    if (checked.valueAt(i)) { // Select the item
                        mSelectedItems.add(mAdapter.getItem(position));
                    }
                }
                // An empty selection shows a toast and keeps the user on this step.
                if (mSelectedItems.size() == 0) {
                    Toast.makeText(getActivity(), R.string.wifi_peripheral_wizard_group_position_err_msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                createUiElementToGroups(getActivity(), mPeripheral, mSelectedItems, mDisplayMode);

                Bundle bundle = new Bundle();
                // Copies every incoming argument, so the next step still receives the type, uid
                // and display mode.
                bundle.putAll(getArguments());

                goToNextStep(bundle);
            }
        });
        
        return v;
    }

	/**
	 * Each peripheral type maps to a UiElementType, and any type not listed falls back to DEFAULT.
	 * For every group, the method creates a fresh element with a random id that refers to a
	 * one-item list holding the peripheral uid. If the factory returns null for any type other
	 * than SIREN, it logs the type and returns. Groups handled before that point keep the elements
	 * already added to them.
	 */
	public static void createUiElementToGroups(Context context,
			IPeripheral peripheral, List<IGroup> list, DisplayMode displayMode) {
		String pu = peripheral.getUid();
        List<String> pul = new ArrayList<String>();
        pul.add(pu);

        PeripheralType pt = peripheral.getType();
        UiElementType uet = UiElementType.DEFAULT;
        // A second element type, used only for MOTION_TAG, which also gets a DOOR element.
        UiElementType uet2 = UiElementType.DEFAULT;
        switch (pt) {
        case MOTION_TAG:
            uet = UiElementType.MOTION;
            uet2 = UiElementType.DOOR;
            break;
        case LOCAL_WEATHER:
        case RF433_WEATHER:
        case WEATHER_TAG:
            uet = UiElementType.WEATHER;
            break;
        case LOCAL_CAMERA:
        case CAMERA_BALL:
        case FOSCAM_CAM:
            uet = UiElementType.CAMERA;
            break;
        case PRESENCE_BALL:
        case RF433_PIR:
            uet = UiElementType.PRESENCE;
            break;
        case RF433_PLUG:
            uet = UiElementType.RF433_PLUG;
            break;
        case RF433_SHUTTER:
            uet = UiElementType.RF433_SHUTTER;
            break;
        case RFY_PLUG:
            uet = UiElementType.RFY_PLUG;
            break;
        case RFY_SHUTTER:
            uet = UiElementType.RFY_SHUTTER;
            break;
        case SIREN_TAG:
            uet = UiElementType.SIREN;
            break;
        case SWITCH_TAG:
            // A null display mode counts as SWITCH: for a SWITCH_TAG, only DisplayMode.POWER
            // yields a POWER element, while null or SWITCH yields a SWITCH element.
            if (displayMode != null && displayMode == DisplayMode.POWER) {
                uet = UiElementType.POWER;
            } else {
                uet = UiElementType.SWITCH;
            }
            break;
        case COLOR_BULB:
            uet = UiElementType.COLOR_BULB;
            break;
        case BULB:
            uet = UiElementType.BULB;
            break;
        default:
            uet = UiElementType.DEFAULT;
            break;
        }

        for (IGroup g : list) {
            UiElement uie = UiElementFactory.create(uet.type(), pul, UiElement.randomId());
            // SIREN skips the null check, so its factory result is added to the group either way.
            if (uie != null || uet == UiElementType.SIREN) {
                g.addUiElement(uie);
            } else {
                Log.e(TAG, peripheral.getType() + " is not implemented");
                return;
            }
        }
        // A second pass adds the door element, so a motion tag placed in two groups produces four
        // elements: one MOTION and one DOOR per group.
        if (pt == PeripheralType.MOTION_TAG) {
            // Add door sensor
            for (IGroup g : list) {
                UiElement uie = UiElementFactory.create(uet2.type(), pul, UiElement.randomId());
                if (uie != null) {
                    g.addUiElement(uie);
                } else {
                    Log.e(TAG, peripheral.getType() + " is not implemented");
                    return;
                }
            }
        }
	}
    
    /**
     * Reloads its fields from the arguments instead of relying on onCreateView having run. It
     * returns true only when there is exactly one group and the type is outside RF433_SET. In that
     * case it also performs the assignment itself, so the step's work is already done when the
     * step is skipped.
     */
    @Override
    public boolean mustBeSkippedWhenNext(Context context) {
    	// Set up the data from the fragment's arguments
        Bundle bundle = getArguments();
        mPeripheralType = (PeripheralType)bundle.getSerializable("type");
        String peripheralUid = bundle.getString("uid");
        mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(peripheralUid);
        mDisplayMode = (DisplayMode) bundle.getSerializable(KEY_SMART_PLUG_DISPLAY_MODE);

	    final boolean skipped;
	    if (PeripheralManager.getInstance().getGroupCount() == 1 && PeripheralType.RF433_SET.contains(mPeripheralType) == false) {
	        List<IGroup> list = PeripheralManager.getInstance().getGroups();
	        createUiElementToGroups(getActivity(), mPeripheral, list, mDisplayMode);
	        skipped = true;
	    }
	    else {
	    	skipped = false;
	    }
	    return skipped;
	}
	
    /**
     * Adapter that shows each group's display name. It stores the row's text1 TextView in the view
     * tag so recycled rows skip the lookup. Its data is the same list object as mGroupList.
     */
    private class GroupListAdapter extends ArrayAdapter<IGroup> {
        private final List<IGroup> data;

        public GroupListAdapter(Context context, int textViewResourceId, List<IGroup> objects) {
            super(context, textViewResourceId, objects);
            data = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The row is inflated by ArrayAdapter only when nothing is recycled, and its text
                // is then set from getDisplayName instead of toString.
                convertView = super.getView(position, convertView, parent);
                TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(tv);
            }
            TextView tv = (TextView) convertView.getTag();
            tv.setText(data.get(position).getDisplayName(getActivity()));

            return convertView;
        }
    }

    private GroupListAdapter mAdapter;
    private List<IGroup> mSelectedItems = new ArrayList<IGroup>();
    
    /**
     * The OK listener is attached after show(), because getButton only returns the button once the
     * dialog is shown. Replacing it means the dialog no longer closes on its own, so it stays open
     * until a non-empty name that no group already uses is entered. Margins of 32 are raw pixels,
     * as setMargins takes pixels.
     */
    private void createNewGroupDialog() {
        final EditText editText = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(32, 0, 32, 0);
        editText.setLayoutParams(lp);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setTitle(R.string.group_add_title)
                .setMessage(R.string.group_dialog_label).setView(editText).setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = adb.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupLabel = new String(editText.getText().toString());
                // The uniqueness check ignores case and runs before the blank check, so "Kitchen"
                // is rejected if "kitchen" exists.
                if (PeripheralManager.getInstance().hasGroupCaseInsensitive(groupLabel)) {
                    editText.setError(getString(R.string.example_group_already_exists));
                } else {
                    // A label that is empty or made only of spaces leaves the dialog open with an
                    // error.
                    if (groupLabel != null && !groupLabel.trim().equals("")) {
                        mGroupList.add(PeripheralManager.getInstance().getOrCreateGroup(groupLabel));
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } else {
                        editText.setError(getString(R.string.peripheral_name_empty_error_title));
                    }
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling simply builds a new dialog, so the user cannot leave this screen with
                // zero groups by cancelling.
                createNewGroupDialog();
            }
        });
    }

}
