/*
 * Wizard step that names the peripheral given by the "uid" argument. The field starts with a
 * default name: the type's display name, or the current name for FOSCAM_CAM, plus the first free
 * numeric suffix. Done trims the input and rejects a name that another peripheral of the same type
 * already uses, or a blank name. It then requests the name change and advances with a bundle
 * holding only the type and uid. For RF433 remote controls, the advance waits until a
 * pairing-success dialog is dismissed, and the keyboard's Done action runs the same button
 * handler.
 */
package com.raltatro.athome.center.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;

import java.util.Collection;

public class AssignPeripheralNameFragment extends WizardFragment {

	private TextView mDescriptionText;
	private EditText mPeripheralNameEdit;
	private Button mDoneButton;
    /**
     * Focus target that keeps the name field from taking focus, and with it the keyboard, when the
     * screen opens; it takes focus again after Done.
     */
    private View mFocusStealer;

    private PeripheralType mPeripheralType = null;
    private IPeripheral mPeripheral = null;
    private View mContainer;

    private static final int ACTIVITY_CHOOSE_PLUG_MODE = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {
        
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_assign_peripheral_name, container, false);
        
        mFocusStealer = v.findViewById(R.id.assign_peripheral_name_focus_stealer);
        mDescriptionText = (TextView) v.findViewById(R.id.assign_peripheral_name_description_text);
        mPeripheralNameEdit = (EditText) v.findViewById(R.id.assign_peripheral_name_edit_text);
        mDoneButton = (Button) v.findViewById(R.id.assign_peripheral_name_button_done);
        
        Bundle bundle = getArguments();
        mPeripheralType = (PeripheralType)bundle.getSerializable("type");
        String peripheralUid = bundle.getString("uid");
        mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(peripheralUid);

        //Ensure focus isn't stolen by the name
        mFocusStealer.requestFocus();
        // Needs mPeripheralType and mPeripheral to be set first, since both are read inside.
        setDefaultName(peripheralUid);
        mContainer = container;
        mDoneButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		String name = mPeripheralNameEdit.getText().toString();
        		// The trimmed name is used both for the duplicate check and for the rename.
        		String formatedName = name.trim();

        		// The duplicate check runs before the blank check. It compares against the trimmed
        		// names of other peripherals of the same type only, and skips this peripheral's
        		// own uid.
        		if (hasNameWithType(formatedName, mPeripheral.getType(), mPeripheral.getUid())) {
        			mPeripheralNameEdit.setError(getString(R.string.wifi_peripheral_wizard_name_duplicated_error_msg));
        			return;
        		}
        		
        		// Both tests together mean the name must still contain something after trimming.
        		if (!name.isEmpty() && !name.trim().isEmpty()) {

        			hideKeyboard(mPeripheralNameEdit);
                    mFocusStealer.requestFocus();

        			mPeripheral.requestNameChange(formatedName);
        			// Unlike the group step, this bundle holds only the type and uid and does not
        			// copy the incoming arguments.
        			final Bundle bundle = new Bundle();
        			bundle.putSerializable("type", mPeripheralType);
        			bundle.putString("uid", mPeripheral.getUid());
        			if (mPeripheralType == PeripheralType.RF433_REMOTE_CONTROL) {
        			    AlertDialog ad = new AlertDialog.Builder(getActivity()).setMessage(R.string.rf433_pairing_success_message).setTitle(R.string.rf433_pairing_success_title).setPositiveButton(android.R.string.ok, null).create();
        			    // Advancing in onDismiss means the next step starts only after the dialog
        			    // is closed, whether by OK or by any other dismissal.
        			    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                goToNextStep(bundle);
                            }
                        });
        			    ad.show();
        			} else {
        	            goToNextStep(bundle);
        			}
        		} else {
        			mPeripheralNameEdit.setError(getString(R.string.peripheral_name_empty_error_title));
        		}
        	}
        });
        
        // Set the IME_ACTION listener
        mPeripheralNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	// Reuses the button's validation; returning true consumes the action so the
                	// keyboard does not also handle it.
                	mDoneButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        return v;
    }
    
   private void hideKeyboard(View aViewOfWindow) {
       if(aViewOfWindow != null){
           // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
           InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
           if(imm != null){
               imm.hideSoftInputFromWindow(aViewOfWindow.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
           }
       }
   }
    
  /**
   * Builds the description and a default name with a suffix when needed. For example, if other
   * peripherals are named "Plug" and "Plug 2", getNameIndex returns 3 and the field shows "Plug
   * 3". An index of 1 adds no suffix. The whole text is selected, so typing replaces it.
   */
  private void setDefaultName(String peripheralUid) {
    String description = getString(R.string.wifi_peripheral_wizard_name_description_msg);
    String type = getString(mPeripheralType.getDisplayNameResId());
    mDescriptionText.setText(String.format(description, type));
    String defaultName = null;
    if (mPeripheralType == PeripheralType.FOSCAM_CAM) {
    	defaultName = mPeripheral.getName();
    } else {
    	defaultName = type;
    }

    int nextIndex = getNameIndex(defaultName, peripheralUid);
    //XXX index should be made I18N
    if(nextIndex != 1){
    	defaultName += " " + nextIndex;
    }
    mPeripheralNameEdit.setText(defaultName);
    mPeripheralNameEdit.selectAll();
  }
    
    
    /**
     * Tries the bare name for index 1, then name + " " + index for 2, 3 and so on, and returns the
     * first index that is free. It checks in order and stops at the first gap, so with "Plug" and
     * "Plug 3" taken it returns 2.
     */
    private int getNameIndex(String defaultName, String peripheralUid) {
    	int index = 1;
    	boolean find = true;
    	while(find){
    		if(index == 1){
    			if(hasName(defaultName, peripheralUid)){
    				index++;
    			}
    			else{
    				find = false;
    			}
    		}
    		else{
    			String nameToTest = defaultName + " " + index;
    			if(hasName(nameToTest, peripheralUid)){
    				index++;
    			}
    			else{
    				find = false;
    			}
    		}
    	}
    	return index;
    }
    
    private boolean hasNameWithType( String name, PeripheralType type, String uid) {
    	// Only the peripherals returned by the negative status filter on SET_NOT_INSTALLED are
    	// compared.
    	Collection<IPeripheral> peris = PeripheralManager.getInstance().filterPeripheralsNegative(PeripheralFilters.CONDITION_IN_STATUS_SET, IPeripheral.Status.SET_NOT_INSTALLED);
    	for (IPeripheral peripheral : peris) {
    		if (uid.equals(peripheral.getUid()))
    			continue;
    		String peripheralName = peripheral.getName().trim();
    		if (peripheralName.equals(name) && peripheral.getType() == type) {
    			return true;
    		}
    	}
    	return false;
    }

    
    /**
     * Unlike hasNameWithType, this check ignores the type and compares names exactly, without
     * trimming; the peripheral with the given uid never counts.
     */
    private boolean hasName(String name, String uid) {
    	Collection<IPeripheral> peris = PeripheralManager.getInstance().filterPeripheralsNegative(PeripheralFilters.CONDITION_IN_STATUS_SET, IPeripheral.Status.SET_NOT_INSTALLED);
    	for (IPeripheral peripheral : peris) {
    		if(peripheral.getName().equals(name) && !uid.equals(peripheral.getUid())){
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Returns true when the peripheral with this uid has a name that is not blank and differs from
     * its type identifier.
     */
    private boolean hasOldName(String uid) {
	Collection<IPeripheral> peris = PeripheralManager.getInstance().getPeripherals();
	for (IPeripheral peripheral : peris) {
	    String type = peripheral.getType().getIdentifier();
	    String name = peripheral.getName();
	    if (!name.trim().isEmpty() && !name.equals(type)) {
		if(peripheral.getUid().equals(uid)){
		    return true;
		}
	    }
	}
	return false;
    }

}
