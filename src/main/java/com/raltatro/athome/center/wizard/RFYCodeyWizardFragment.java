/*
 * Runs the RFY pairing step: it obtains a new RFY peripheral of the argument's type, lets the user
 * trigger pairing, and then either moves on or starts over. If the manager already lists a NEW
 * peripheral with the RFY feature and a matching type identifier, that one is reused. Otherwise
 * the manager is asked to create one, and the step waits for it through the peripheral list
 * listener, with one extra search after a 10 s timeout. mPeripheral and mRfyPeripheral refer to
 * the same object or are both null. A failed pairing drops that peripheral and requests a fresh
 * one.
 */
package com.raltatro.athome.center.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.IRfyPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.lib.protocol.RfyDeviceType;

public class RFYCodeyWizardFragment extends WizardFragment implements PeripheralManager.PeripheralListListener {

    private final static String RFY_DEFAULT_NAME = "RF433 Device";

    private final int RFY_TEST_REQUEST_CODE = 20;
    
    private View v;

    private IPeripheral mPeripheral;
    private IRfyPeripheral mRfyPeripheral;
    private String mRfyDeviceType;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent. The view is stored in v because the local findViewById helper
		// reads from it.
		v = inflater.inflate(R.layout.fragment_wizard_pair, null);

        TextView title = (TextView) findViewById(R.id.title);
        PeripheralType type = (PeripheralType) getArguments().getSerializable("type");
        title.setText(type.getDisplayNameResId());

		findViewById(R.id.wizard_rfy_pairing_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.wizard_rfy_pairs_done_layout).setVisibility(View.GONE);
		
		findViewById(R.id.wizard_rfy_pair_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pair(v);
			}
		});
		findViewById(R.id.wizard_rfy_pairs_done_layout_success_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				success(v);	
			}
		});
		findViewById(R.id.wizard_rfy_pairs_done_layout_fail_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fail(v);	
			}
		});

		// Which RFY device are we dealing with?
		mRfyDeviceType = type.getIdentifier();

        // On recreation the peripheral is looked up from the saved uid and kept only if its type
        // is in RFY_SET. Nothing is created in this case; if no peripheral is held yet, the list
        // listener and the timeout keep waiting for the one already requested.
        if(savedInstanceState != null){
            String uid = savedInstanceState.getString("uid");
            IPeripheral peripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);
            if(peripheral != null && PeripheralType.RFY_SET.contains(peripheral.getType())){
                mRfyPeripheral = (IRfyPeripheral) peripheral;
                mPeripheral = peripheral;
            }
            PeripheralManager.getInstance().addPeripheralListListener(this);
            if(mPeripheral == null && !searchNewRfyPeripheral()){
                mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_THRESHOLD);
            }
        } else {
            PeripheralManager.getInstance().addPeripheralListListener(this);
            createNewPeripheral();
        }

        return v;
	}
	
	private View findViewById(int id) {
		return v.findViewById(id);
	}

	/**
	 * This method must be called as a result of the user clicking
	 * on GUI element that clearly identifies the user's intention 
	 * of pairing a new peripheral.
	 */
	public void pair(View view) {
	    Log.d("efyPerpheral", String.valueOf(mPeripheral));
	    // Without a peripheral no pair request is sent, but the screen still switches to the
	    // success/fail question.
	    if(mPeripheral !=null) {
            mPeripheral.requestPair();
        }

        findViewById(R.id.wizard_rfy_pairing_layout).setVisibility(View.GONE);
        findViewById(R.id.wizard_rfy_pairs_done_layout).setVisibility(View.VISIBLE);

	}

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // When no peripheral is held, no uid is stored.
        if(mRfyPeripheral!=null)
            outState.putString("uid", mRfyPeripheral.getUid());
    }

    /**
     * Requests the drop but leaves both fields set, which back() depends on.
     */
    private void dropPairing() {
	    if(mRfyPeripheral!=null){
            mRfyPeripheral.requestDrop();
        }
	}
	
	/**
	 * The timeout is posted just before the create request, and only when no matching peripheral
	 * exists yet.
	 */
	private void createNewPeripheral(){
		if(!searchNewRfyPeripheral()){
			mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_THRESHOLD);
			createRfyPeripheral();
		}
	}

    @Override
	public void cleanPrevious(){
	    dropPairing();
		super.cleanPrevious();
	}
	
	
	private void back(){	
		dropPairing();
		// The dropped peripheral is still held, so the search inside createNewPeripheral cannot
		// match and a new peripheral is always requested. createRfyPeripheral then clears both
		// fields so the next search can pick up the new one.
		createNewPeripheral();
		findViewById(R.id.wizard_rfy_pairing_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.wizard_rfy_pairs_done_layout).setVisibility(View.GONE);
	}
	
	/* Pairing unsuccessful */
	public void fail(View view) {
		back();
	}
	
	
	/* pairing successful */

	public void success(View view) {
        // Without a peripheral the pairing screen is shown again. The next
        // step receives the found peripheral's uid and type instead of this step's arguments.
        if(mPeripheral == null){
            findViewById(R.id.wizard_rfy_pairing_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.wizard_rfy_pairs_done_layout).setVisibility(View.GONE);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("uid", mPeripheral.getUid());
        bundle.putSerializable("type", mPeripheral.getType());
		goToNextStep(bundle);
	}
	
	@Override
	public void onDestroy(){
		PeripheralManager.getInstance().removePeripheralListListener(this);
		// Removing the listener and every pending handler callback keeps the search from running
		// after the fragment is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onPeripheralCountChanged(int unpaired, int paired,
			boolean peripheralListValid) {
		// A match cancels the pending timeout, since both exist only to find the requested
		// peripheral. Once a peripheral is held, later count changes find nothing.
		if(searchNewRfyPeripheral()){
            mHandler.removeCallbacksAndMessages(null);
        }
	}

	private void createRfyPeripheral(){
		RfyDeviceType rfyDeviceType = null;
		// Command labels in four slots: plug fills slots 0 and 1 (on, off), and shutter fills 0, 1
		// and 3 (up, down, middle). Slot 2 stays null for both, and any other identifier throws
		// IllegalArgumentException.
		String[] cmds = new String[4];
		
		// Cleared first because searchNewRfyPeripheral matches only while nothing is held; this
		// lets it take the peripheral this request produces.
		mRfyPeripheral = null;
		mPeripheral = null;
		
		if (mRfyDeviceType.equals(PeripheralType.RFY_PLUG.getIdentifier())) {
			rfyDeviceType = RfyDeviceType.RFY_PLUG;
			cmds[0] = getString(R.string.wizard_rfy_plug_cmd_on);
			cmds[1] = getString(R.string.wizard_rfy_plug_cmd_off);
			cmds[2] = null; 
			cmds[3] = null; 
		} else if (mRfyDeviceType.equals(PeripheralType.RFY_SHUTTER.getIdentifier())) {
			rfyDeviceType = RfyDeviceType.RFY_SHUTTER;
			cmds[0] = getString(R.string.wizard_rfy_shutter_cmd_up);
			cmds[1] = getString(R.string.wizard_rfy_shutter_cmd_down);
			cmds[2] = null; 
			cmds[3] = getString(R.string.wizard_rfy_shutter_cmd_middle); 
		} else {
			throw new IllegalArgumentException("Rfy type is unknown" + mRfyDeviceType);
		}

		PeripheralManager.getInstance().createRfyPeripheral(rfyDeviceType, RFY_DEFAULT_NAME, cmds[0], cmds[1], cmds[2], cmds[3]);
	}
	
	/**
	 * Returns true only when it newly takes a peripheral. A candidate needs the RFY feature,
	 * status NEW, the same type identifier, and no peripheral already held. The first match in the
	 * manager's list wins.
	 */
	private boolean searchNewRfyPeripheral(){
		boolean found = false;
		for(IPeripheral p : PeripheralManager.getInstance().getPeripherals()){
			if(p.hasFeature(FeatureType.RFY) && p.getStatus()==IPeripheral.Status.NEW 
					&& mRfyDeviceType.equals(p.getType().getIdentifier())  && mRfyPeripheral==null){
				mRfyPeripheral = (IRfyPeripheral) p;
				mPeripheral = p;
				found = true;
				break;
			}
		}
		return found;	
	}
	


	private Handler mHandler = new Handler();
	/**
	 * Runs once, TIMEOUT_THRESHOLD after the create request, and does one more search. It does not
	 * reschedule itself, so if nothing is found the step stops waiting on the timer.
	 */
	private Runnable mTimeoutRunnable = new Runnable(){
		@Override
		public void run(){	
			if(searchNewRfyPeripheral()){
	            mHandler.removeCallbacksAndMessages(null);
	        } 
		}
	};

	/**
	 * Wait in milliseconds, 10 s, before the timeout's final search.
	 */
	private final static long TIMEOUT_THRESHOLD = 10000;
}
