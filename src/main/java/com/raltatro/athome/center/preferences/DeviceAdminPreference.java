/*
 * Presents one remote device as a preference row. The title is the device name, and the summary
 * joins whichever status flags are set: connected, administrator, own and local on gateway. Rows
 * order themselves by device name ignoring case, then by UUID text, and equality follows that
 * ordering, so sorting a list of rows gives a repeatable name-based order. Title and summary are
 * only read from the device in refresh, so refresh must be called again for them to follow later
 * changes in the device.
 */
package com.raltatro.athome.center.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.home.admin.RemoteDevice;

import java.util.UUID;

/**
 * Specialized list preference to support Devices in a preference fragment.  
 *
 */
public class DeviceAdminPreference extends Preference {

    private RemoteDevice mDevice = null;

    private DeviceAdminPreference(Context context) {
    	super(context);
    	refresh();
    }
    
    public DeviceAdminPreference(Context context, RemoteDevice device) {
        super(context);
        mDevice = device;
        refresh();
    }

    public UUID getUUID() {
    	return mDevice == null ? new UUID(0, 0) : mDevice.getUUID();
    }

  
    public boolean isAdmin() {
    	return mDevice.isAdmin();
    }

    public String getName() {
    	return mDevice.getName();
    }

    public boolean isLocalOnGateway() {
        return mDevice.isLocalOnGateway();
    }
    
    public RemoteDevice getDevice() {
    	return mDevice;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

    }
    
	@Override
	public int compareTo(Preference preference) {
		// Any non-device preference counts as smaller, so device rows sort after it.
		if (!(preference instanceof DeviceAdminPreference)) {
			return 1;
		}
		
		//check the device.
		DeviceAdminPreference other = (DeviceAdminPreference) preference;
		// A row that has a device sorts before one without.
		if (mDevice != null && other.mDevice == null) {
			return -1;
		} else if (mDevice == null && other.mDevice != null) {
			return 1;
		}
		int r = this.mDevice.getName().compareToIgnoreCase(other.mDevice.getName());
		if (r != 0) {
			return r;
		}
		// Equal names fall back to the UUID text; for example, two devices both named Hub are
		// ordered by their UUID strings.
		r = this.mDevice.getUUID().toString().compareToIgnoreCase(other.mDevice.getUUID().toString());
		return r;
	}
	
	@Override
	public boolean equals(Object other) {
		return (other instanceof DeviceAdminPreference) && (this.compareTo((DeviceAdminPreference) other) == 0);
	}
	
	@Override
	public int hashCode() {
		int h = 0;
		if (mDevice != null) { h += mDevice.hashCode() * 13; }
		return h;
	}
	
    /**
     * Builds the summary by appending each true flag in a fixed order and putting " - " before
     * every flag except the first. For example, a connected administrator that is neither own nor
     * local yields the connected text followed by " - Administrator".
     */
    private String getSummaryText() {
	    StringBuilder summaryText = new StringBuilder();
	    
	    boolean separatorRequired = false;
	    if (mDevice.isConnected()) {
	    	separatorRequired = true;
	        summaryText.append(getContext().getString(R.string.device_status_connected));
	    }

	    if (mDevice.isAdmin()) {
	    	if (separatorRequired) {
	    		summaryText.append(" - ");
	    	}
	    	separatorRequired = true;
	    	summaryText.append("Administrator");
	    }
	    if (mDevice.isOwn(getContext())) {
	    	if (separatorRequired) {
	    		summaryText.append(" - ");
	    	}
	    	separatorRequired = true;
	    	summaryText.append("Own");
	    }
	    if (mDevice.isLocalOnGateway()) {
	    	if (separatorRequired) {
	    		summaryText.append(" - ");
	    	}
	    	summaryText.append("Local On Gateway");
	    }
	    
    	return summaryText.toString();
	}
    
    public void refresh() {
    	setTitle(mDevice.getName());
    	setSummary(getSummaryText());
    }
}
