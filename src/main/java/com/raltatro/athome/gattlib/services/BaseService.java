/*
 * Holds the lifecycle and messaging shared by the services of one connected device. start
 * initialises the characteristic group, registers subclass callbacks, then runs the subclass's
 * startPrivate, undoing both if that fails; only on success does it watch the device's connection.
 * A disconnect posts to the handler, blocks further requests and stops the service, so stop skips
 * the subclass's GATT requests. Subclass results go out through sendMessage, which tags each
 * message with the device address and whether the service is currently disabled.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

public class BaseService {
    private static final String TAG="BaseService";
    protected GattProxyService      mGattProxyService;
    protected BluetoothDevice       mDevice;
    protected BluetoothGattService  mService;
    protected CharacteristicsGroup  mCharacteristicsGroup;
    /**
     * Starts true; cleared on disconnect. While false, start refuses and stop skips stopPrivate;
     * only setRequestsAllowed(true) lifts it.
     */
    private boolean mRequestsAllowed = true;
    private boolean mEnabled=false;
    private boolean mStarted=false;
    /**
     * Both hold -1 until their setters are called; this class only stores and logs them.
     */
    private int     mDeviceVersion=-1;
    private long    mConnectionTime=-1;
    protected ServiceHandler    mServiceHandlerHandler = null;

    /**
     * Registered with the proxy only while the service is started; with no handler set, a
     * disconnect does nothing here.
     */
    protected GattProxyService.DeviceCallback mDeviceCallback = new GattProxyService.DeviceCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
            if ( newState == BluetoothGatt.STATE_DISCONNECTED )
            {
                if (mServiceHandlerHandler != null) {
                    mServiceHandlerHandler.post(new Runnable() {
                        public void run() {
                            // Cleared before stop so that stop skips stopPrivate's requests on a
                            // link that is already down.
                            setRequestsAllowed(false);  //< to notify ASAP
                            stop();
                        }
                    });
                }
            }
        }
    };

    public BaseService(GattProxyService mainService, BluetoothGattService service, BluetoothDevice device) {
        mGattProxyService = mainService;
        mDevice = device;
        mService = service;
    }

    public BluetoothGattService getGattService() {
        return mService;
    }

    public void setHandler(ServiceHandler handler)
    {
       mServiceHandlerHandler = handler;
    }

    public ServiceHandler getHandler()
    {
        return mServiceHandlerHandler;
    }
    
    /**
     * Synchronized with stop so the started flag and the registrations change together; a null
     * group always returns false.
     */
    public synchronized boolean start()
    {
        boolean result = false;
        if (mCharacteristicsGroup != null) {
            // Calling start again on a started service just returns true.
            if (mStarted) {
                result = true;
            } else if (! requestsAllowed()) {
                Log.e(TAG,"start: Requests not allowed for service="+mService.getUuid());
            } else if (mCharacteristicsGroup.init()) {
                // Callbacks go in before startPrivate so replies to its requests reach them; on
                // failure the group is destroyed and the callbacks removed, leaving the service
                // unstarted.
                registerCallbacks();
                if (!startPrivate()) {
                    mCharacteristicsGroup.destroy();
                    unregisterCallbacks();
                } else {
                    mGattProxyService.registerDeviceCallback(mDevice, mDeviceCallback);
                    mStarted = true;
                    result = true;
                }
            }
        }
        return result;
    }
    
    public synchronized void stop() 
    {
        // Callbacks are removed first, so replies to stopPrivate's requests are not dispatched to
        // them.
        if (mStarted) {
            unregisterCallbacks();
            if (! requestsAllowed()) {
                Log.e(TAG,"stop: Requests not allowed for service="+mService.getUuid());
            } else {
                stopPrivate();
            }
            stopService();
            mCharacteristicsGroup.destroy();
            mGattProxyService.unregisterDeviceCallback(mDevice,mDeviceCallback);
            mStarted = false;
        }
    }
    
    public boolean isStarted()
    {
        return mStarted;
    }
    
    /**
     * Only flips the flag that marks later messages filtered; it does not start or stop anything.
     */
    public void setEnabled(boolean onoff)
    {
        if (mEnabled != onoff) {
            Log.d(TAG,"setEnabled: enable="+onoff+" for service="+mService.getUuid());
            mEnabled = onoff;
        }
    }

    protected boolean startPrivate()
    {
        return true;
    }
    
    protected void stopPrivate()
    {
        
    }

    protected void stopService() {}

    protected void registerCallbacks()
    {
    }
    
    protected void unregisterCallbacks()
    {
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }
    
    public void setRequestsAllowed(boolean allowed)
    {
        mRequestsAllowed = allowed;
    }
    
    public boolean requestsAllowed()
    {
        return mRequestsAllowed;
    }


    private void sendMessage(Message msg)
    {
        Bundle b = new Bundle();
        // filtered if not enabled
        b.putBoolean("filtered", ! mEnabled);
        b.putString("address", mDevice.getAddress());
        msg.setData(b);
        if (mServiceHandlerHandler != null)
           mServiceHandlerHandler.sendMessage(msg);
    }
    protected void sendMessage(int type, Object o)
    {
        if (mServiceHandlerHandler != null) {
            // Built by the handler itself, so the message is bound to it; without a handler
            // nothing is built or sent.
            Message msg = mServiceHandlerHandler.obtainMessage(type, o);
            sendMessage(msg);
        }
    }

    protected void sendMessage(int type, int arg1, int arg2, Object o)
    {
        if (mServiceHandlerHandler != null) {
            Message msg = mServiceHandlerHandler.obtainMessage(type, arg1,arg2, o);
            sendMessage(msg);
        }
    }

    public void setDeviceVersion(int version)
    {
        Log.d(TAG, "setDeviceVersion: version="+version+" device="+mDevice+" service="+mService.getUuid());
        mDeviceVersion = version;
    }

    public int getDeviceVersion()
    {
        return mDeviceVersion;
    }

    /**
     * The base class never asks for an update.
     */
    public boolean requireUpdate(int version)
    {
        return false;
    }

    public void setConnectionTime(long time)
    {
        Log.d(TAG, "setConnectionTime: version="+time+" device="+mDevice+" service="+mService.getUuid());
        mConnectionTime = time;
    }
    public long getConnectionTime()
    {
        return mConnectionTime;
    }

}
