/*
 * Gives PreferenceActivity screens the same unpaired-device reaction as the other base activities.
 * Registration with UnpairedFromDeviceObservable spans onStart to onStop, so stopped screens never
 * show the dialog. update opens it with the type and name from a PeripheralInfo payload and
 * ignores anything else.
 */
package com.raltatro.athome.center;

import android.preference.PreferenceActivity;

import com.raltatro.athome.center.model.impl.UnpairedFromDeviceObservable;
import com.raltatro.athome.center.ui.UnpairedFromDeviceDialog;

import java.util.Observable;
import java.util.Observer;

public class BasePreferenceActivity extends PreferenceActivity implements Observer {
	
	public BasePreferenceActivity() {
		super();
	}

	@Override
    protected void onStart() {
        super.onStart();
        UnpairedFromDeviceObservable.getInstance().addObserver(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        UnpairedFromDeviceObservable.getInstance().deleteObserver(this);
    }

	@Override
	public void update(Observable observable, Object data) {
		if ( data instanceof UnpairedFromDeviceObservable.PeripheralInfo) {
			UnpairedFromDeviceObservable.PeripheralInfo pi = (UnpairedFromDeviceObservable.PeripheralInfo) data;
			UnpairedFromDeviceDialog.show(getFragmentManager(), pi.getType(), pi.getName());
		} 
	}

}
