/*
 * Drives one BLE peripheral through removing old bond keys, connecting, discovering services,
 * pairing and starting services, and reports each state to the UI handler. setState records the
 * new state, sends it to the UI and posts ActionsRunnable on a per-device HandlerThread, where the
 * runnable performs the step for whatever state is current when it runs. GATT, bond-broadcast and
 * device-info callbacks move the machine forward. Each waiting step arms a single per-peripheral
 * timeout, and its expiry, like any failure, goes through postResult to DONE with an error. After
 * a successful DONE, disconnect() and reconnect() cycle through DISCONNECTING, DISCONNECTED and
 * RECONNECTING.
 */
package com.raltatro.athome.center.tests.peripherals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.services.Constants;
import com.raltatro.athome.gattlib.services.ServiceHandler;

import java.util.UUID;

public class BleManager {
    private static final String TAG = "BleManager";
    private static final long DELAY_IMMEDIATE = 0;
    /**
     * Wait in milliseconds before refreshing and rediscovering services after a device-info read
     * reported errors.
     */
    private static final long DELAY_REFRESH = 4000;
    /**
     * Used as the runnable delay when main services reach DONE; setState sends the UI message
     * before scheduling, so the UI hears of DONE at once.
     */
    private static final long DELAY_2S = 2000;
    /**
     * ActionsRunnable acts on RECONNECTING through DISCONNECTING. WAITING_START, DISCONNECTED and
     * DONE have no action and wait for an outside call or a callback.
     */
    public enum ManagerState{
        INTERNAL_STATE_WAITING_START,
        INTERNAL_STATE_CONNECTING,
        INTERNAL_STATE_DISCOVERING_SERVICES,
        INTERNAL_STATE_REFRESHING_SERVICES,
        INTERNAL_STATE_RM_KEYS_BEFORE_PAIRING,
        INTERNAL_STATE_PAIRING,
        INTERNAL_STATE_STARTING_COMMON_SERVICES,
        INTERNAL_STATE_STARTING_MAIN_SERVICES,
        INTERNAL_STATE_DISCONNECTING,
        INTERNAL_STATE_DISCONNECTED,
        INTERNAL_STATE_RECONNECTING,
        INTERNAL_STATE_DONE
     }
    
    /**
     * First posted result, -1 while none. postResult only writes it while it is negative, so later
     * failures never replace the first. A successful DONE leaves it at -1, which isReady and
     * canDisconnect accept through their <= 0 test.
     */
    private int mResult = -1;
    /**
     * Wall-clock time of the last successful connection, -1 when not connected; handed to the
     * peripheral once main services start.
     */
    private long mConnectionTime = -1;
    /**
     * Set by the RECONNECTING step and cleared by CONNECTING; after discovery a reconnection skips
     * pairing.
     */
    private boolean mReconnecting = false;
    /**
     * Handles bond changes of this peripheral. BOND_NONE during key removal starts the connection,
     * and BOND_BONDED during pairing starts common services. Either event in any other state posts
     * an error, which postResult ignores once DONE.
     */
    private BroadcastReceiver mBluetoothAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any bond event for this device clears the pending remove-keys timeout; the pairing
            // timeout is only cleared once bonding ends, not by the intermediate BOND_BONDING.
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // A missing extra reads as BOND_NONE and is handled as an unbonding.
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice addr = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "onBondStateChange addr=" + addr + " state=" + newState);
                if (addr.equals(mPeripheral.getDevice())) {
                    if (mManagerState == ManagerState.INTERNAL_STATE_RM_KEYS_BEFORE_PAIRING) {
                        removeTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_RM_KEYS_BEFORE_BONDING);
                    } else if (mManagerState == ManagerState.INTERNAL_STATE_PAIRING
                            && newState != BluetoothDevice.BOND_BONDING) {
                        removeTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_BONDING);
                    }
                    if (newState == BluetoothDevice.BOND_BONDED) {
                        if (mManagerState == ManagerState.INTERNAL_STATE_PAIRING) {
                            setState(ManagerState.INTERNAL_STATE_STARTING_COMMON_SERVICES, 0);
                        } else {
                            postResult(Constants.STATUS_ERROR_UNKNOWN);
                        }
                    } else if (newState == BluetoothDevice.BOND_NONE) {
                        if (mManagerState == ManagerState.INTERNAL_STATE_RM_KEYS_BEFORE_PAIRING) {
                            setState(ManagerState.INTERNAL_STATE_CONNECTING, 0);
                        } else {
                            postResult(Constants.STATUS_ERROR_PAIRING);
                        }
                    }
                }
            }
        }
    };
    /**
     * Registered on the peripheral's ServiceHandler by startCommonServices. It consumes only the
     * device-info message, whose bundle carries the device address, and returns false for
     * everything else.
     */
    private ServiceHandler.Callback mBleHandlerCallback = new ServiceHandler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "handleMessage "+msg);
            if(msg.obj instanceof UUID && ((UUID)msg.obj).equals(Constants.DEVICE_INFO_PID_VID_UUID)){
                Bundle b = msg.getData();
                if(b !=null){
                    handleDeviceInfo(b.getString("address"), msg.arg1);
                }
                return true;
            }
            return false;
        }
        
    };
    // Maps an expired action timeout to its failure result
    private Handler.Callback mActionHandlerCallback = new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "Action Timeout handleMessage "+msg);
            boolean event_handled = true;
            // Runnables posted to this handler, such as ActionsRunnable, run directly and never
            // reach this callback, so only the what-coded messages queued by setTimeout arrive
            // here.
            switch(msg.what){
            case BleBasePeripheral.MSG_ACTION_CONNECTING:
                postResult(Constants.STATUS_ERROR_CONNECTION_FAILED);
                break;
            case BleBasePeripheral.MSG_ACTION_BONDING:
                postResult(Constants.STATUS_ERROR_PAIRING);
                break;
            case BleBasePeripheral.MSG_ACTION_RM_KEYS_BEFORE_BONDING:
                postResult(Constants.STATUS_ERROR_RM_KEYS_BEFORE_BONDING);
                break;
            case BleBasePeripheral.MSG_ACTION_RM_BONDING:
                postResult(Constants.STATUS_ERROR_RM_BONDING_KEY);
                break;
            case BleBasePeripheral.MSG_ACTION_DISCOVERING_SERVICES:
                postResult(Constants.STATUS_ERROR_SERVICE_DISCOVERY);
                break;
            case BleBasePeripheral.MSG_ACTION_UNPAIRING_RESET:
                postResult(Constants.STATUS_ERROR_HW_RESET);
                break;
            case BleBasePeripheral.MSG_ACTION_STARTING_SERVICES_COMMON:
                postResult(Constants.STATUS_ERROR_STARTING_GATT_SERVICES);
                break;
            default:
                event_handled = false;
                break;
            }
            
            return event_handled;
        }
    };
    /**
     * Registered after a successful connect(); events for any other device are ignored.
     */
    private GattProxyService.DeviceCallback mDevCallback = new GattProxyService.DeviceCallback(){

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status,
                int newState) {
            Log.d(TAG, "connection state change dev="+device.getAddress()+" status="+status+" newState="+newState);
            final BluetoothDevice dev = device;
            if (dev.equals(mPeripheral.getDevice())) {
                // Clears the connection timeout only in the two states whose step armed it.
                if (mManagerState == ManagerState.INTERNAL_STATE_RECONNECTING  || 
                    mManagerState == ManagerState.INTERNAL_STATE_CONNECTING  ) {
                    removeTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_CONNECTING);
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d(TAG, "onConnectionStateChange connection succeed with " + dev);
                        mConnectionTime = System.currentTimeMillis();
                        setState(ManagerState.INTERNAL_STATE_DISCOVERING_SERVICES, DELAY_IMMEDIATE);
                    } else {
                        mConnectionTime = -1;
                        postResult(Constants.STATUS_ERROR_CONNECTION_FAILED);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectionTime = -1;
                    // Outside DISCONNECTING a drop counts as a failure, and the callback is
                    // unregistered so no further events arrive. After an intended disconnect the
                    // machine moves to DISCONNECTED, from which reconnect() is allowed.
                    if(mManagerState != ManagerState.INTERNAL_STATE_DISCONNECTING){
                        Log.d(TAG, "onConnectionStateChange connection failed with " + dev);
                        postResult(Constants.STATUS_ERROR_CONNECTION_FAILED);
                        mService.unregisterDeviceCallback(mPeripheral.getDevice(), mDevCallback);
                    }
                    else{
                        setState(ManagerState.INTERNAL_STATE_DISCONNECTED, DELAY_IMMEDIATE);
                    }
                }
            }
            
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, int status) {
            final BluetoothDevice dev = device;
            Log.d(TAG,"onServicesDiscovered status="+status+" addr="+dev);
            if (dev.equals(mPeripheral.getDevice())) {
                // Serves both the first discovery and the rediscovery after a refresh, since both
                // arm the same DISCOVERING_SERVICES timeout.
                removeTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_DISCOVERING_SERVICES);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if(mReconnecting){
                        setState(ManagerState.INTERNAL_STATE_STARTING_COMMON_SERVICES, DELAY_IMMEDIATE);
                    }
                    else{
                        // Not reconnecting: PAIRING moves on to common services at once if the
                        // device is already bonded.
                        setState(ManagerState.INTERNAL_STATE_PAIRING, DELAY_IMMEDIATE);
                    }
                } else {
                    postResult(Constants.STATUS_ERROR_SERVICE_DISCOVERY);
                }
            }            
        }
    };
    private Handler mUiHandler;
    private BleBasePeripheral mPeripheral;
    private GattProxyService mService;
    private ManagerState mManagerState = ManagerState.INTERNAL_STATE_WAITING_START;
    private Context mContext;
    private HandlerThread mHandlerThread;
    private Handler mAsyncEventHandler;
    private ActionsRunnable mActionsRunnable;
    
    
    /**
     * The manager owns a HandlerThread named after the peripheral address. Its handler runs
     * ActionsRunnable and receives the timeout messages, so steps and timeouts are serialized on
     * one thread until stop() quits it.
     */
    public BleManager(BleBasePeripheral peripheral, Handler mHandler, Context context){
        mPeripheral = peripheral;
        mUiHandler = mHandler;
        mService = mPeripheral.getGattProxyService();
        mContext = context;
        mResult = -1;
        mHandlerThread = new HandlerThread(mPeripheral.getAddress(), Process.THREAD_PRIORITY_DEFAULT);
        mHandlerThread.start();
        mAsyncEventHandler = new Handler(mHandlerThread.getLooper(), mActionHandlerCallback);
        mActionsRunnable = new ActionsRunnable();
    }
    
    /**
     * The bond receiver is registered before any step so the BOND_NONE caused by key removal is
     * seen. A device that is already bonded has its bond removed first, and the receiver moves on
     * to CONNECTING; otherwise connection starts at once.
     */
    public void start(){
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothAction, filter);
        
        boolean isBonded = mService.isBonded(mPeripheral.getDevice());
        if(isBonded){
            setState(ManagerState.INTERNAL_STATE_RM_KEYS_BEFORE_PAIRING, DELAY_IMMEDIATE);
        }
        else{
            setState(ManagerState.INTERNAL_STATE_CONNECTING, DELAY_IMMEDIATE);
        }
    }
    
    /**
     * Must follow start(), since unregisterReceiver throws for a receiver that was never
     * registered. Pending actions and timeouts are dropped before the looper quits. The GATT
     * connection is left to the caller, which closes it after stop().
     */
    public void stop(){
        mContext.unregisterReceiver(mBluetoothAction);
        mService.unregisterDeviceCallback(mPeripheral.getDevice(), mDevCallback);
        // The peripheral's handler is dropped by stopServices, so its callback goes first.
        ServiceHandler handler = mPeripheral.getHandler();
        if (handler != null) {
            handler.unregisterCallback(mBleHandlerCallback);
        }
        stopServices();
        if(mAsyncEventHandler!=null){
            mAsyncEventHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            mHandlerThread.getLooper().quit();
            mHandlerThread.interrupt();
            mHandlerThread = null;
        }
    }
    
    /**
     * True in DONE while mResult is -1 (the success path) or any posted result of 0 or less.
     */
    public boolean isReady(){
        return (mManagerState == ManagerState.INTERNAL_STATE_DONE) && (mResult <= 0);
    }
    public boolean canReconnect(){
        return (mManagerState == ManagerState.INTERNAL_STATE_DISCONNECTED);
    }
    
    public boolean canDisconnect(){
        return (mManagerState == ManagerState.INTERNAL_STATE_DONE) && (mResult <= 0);
    }
    
    /**
     * Returns false without changing state unless ready; setState only lets DONE be left for
     * DISCONNECTING.
     */
    public boolean disconnect(){
        boolean result = false;
        if(canDisconnect()){
            setState(ManagerState.INTERNAL_STATE_DISCONNECTING, DELAY_IMMEDIATE);
            result = true;
        }
        return result;        
    }
    /**
     * Allowed only from DISCONNECTED, which is reached when an intended disconnect completes.
     */
    public boolean reconnect(){
        boolean result = false;
        if(canReconnect()){
            setState(ManagerState.INTERNAL_STATE_RECONNECTING, DELAY_IMMEDIATE);
            result = true;
        }
        return result;        
    }
    /**
     * The work is posted to the manager's thread so it is serialized with steps and timeouts. Any
     * read error stops services and, after DELAY_REFRESH (4 s), refreshes and rediscovers. That
     * leads back through PAIRING, which finds the bond, to common services. Zero errors moves on
     * to main services.
     */
    private void handleDeviceInfo(final String address, final int status) {
        mAsyncEventHandler.post(new Runnable(){
            public void run(){
                if(address.equals(mPeripheral.getAddress())){
                    int nb_errors = mPeripheral.getDeviceInfoNbErrors();
                    Log.i(TAG,"Read Infos done with nb errors="+nb_errors+" for "+address);
                    // Clears the timeout armed when common services started, so it cannot expire
                    // while the refresh waits.
                    removeTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_STARTING_SERVICES_COMMON);
                      if (nb_errors != 0) {
                          stopServices();
                          setState(ManagerState.INTERNAL_STATE_REFRESHING_SERVICES, DELAY_REFRESH);
                      } else {
                          setState(ManagerState.INTERNAL_STATE_STARTING_MAIN_SERVICES, DELAY_IMMEDIATE);
                      }
                }
            }
        });
    }

    /**
     * This is a no-op when the state is unchanged or when DONE would be left for anything but
     * DISCONNECTING. Otherwise the UI message's what is mResult for DONE and 0 for any other
     * state, with the state as obj. Any queued ActionsRunnable is removed before posting, so only
     * the newest state's step runs. For example, DONE with DELAY_2S notifies the UI now and runs
     * the DONE step, which does nothing, 2 s later.
     */
    private synchronized void setState(ManagerState newstate, long delay){
        if(mManagerState != newstate && !(mManagerState == ManagerState.INTERNAL_STATE_DONE && newstate != ManagerState.INTERNAL_STATE_DISCONNECTING)){
            Log.d(TAG, "setState old="+mManagerState+" new="+newstate);
            mManagerState = newstate;
            if(mManagerState == ManagerState.INTERNAL_STATE_DONE){
                mUiHandler.sendMessage(mUiHandler.obtainMessage(mResult,mManagerState));
            }
            else{
                mUiHandler.sendMessage(mUiHandler.obtainMessage(0,mManagerState));
            }
            mAsyncEventHandler.removeCallbacks(mActionsRunnable);
            if (delay > 0) {
                mAsyncEventHandler.postDelayed(mActionsRunnable, delay);
            } else {
                mAsyncEventHandler.post(mActionsRunnable);
            }
        }
    }
    
    /**
     * Once mResult is set, or the state is DONE, later calls are ignored. Because a successful
     * DONE leaves mResult at -1, a failure after a reconnection can still be posted.
     */
    private synchronized void postResult(int result){
        if(mResult < 0 && mManagerState != ManagerState.INTERNAL_STATE_DONE){
            mResult = result;
            setState(ManagerState.INTERNAL_STATE_DONE, DELAY_IMMEDIATE);
        }        
    }
    
    /**
     * The device-info callback is registered before common services start so the message that
     * handleDeviceInfo acts on can reach it. Returns false without registering if init() fails.
     */
    private boolean startCommonServices(){
        boolean result = false;
        if (mPeripheral != null && mPeripheral.init()) {
            ServiceHandler handler = mPeripheral.getHandler();
            handler.registerCallback(mBleHandlerCallback);
            result = mPeripheral.startCommonServices();
        }
        return result;
    }
    
    /**
     * The connection time is passed to the peripheral only when main services started.
     */
    private boolean startMainServices(long time){
        if(mPeripheral != null){
            boolean result = mPeripheral.startMainServices();
            if(result){
                mPeripheral.setConnectionTime(time);
            }
            return result;
        }
        return false;
    }
    
    private void stopServices(){
        if(mPeripheral != null){
            mPeripheral.stopAllServices();
        }
    }
    
    /**
     * Only one timeout per peripheral: the action code is stored in the peripheral and a delayed
     * message with that code and the peripheral as obj is queued. If another action is still
     * pending, nothing is armed and the new step runs without a timeout.
     */
    private void setTimeout(BleBasePeripheral bp, int what, long timeout){
        int currentAction = bp.getCurrentAction();
        if(currentAction == BleBasePeripheral.MSG_ACTION_NONE){
            Message msg = mAsyncEventHandler.obtainMessage(what, bp);
            bp.setcurrentAction(what);
            mAsyncEventHandler.sendMessageDelayed(msg, timeout);
            Log.d(TAG,"setTimeout device="+bp.getAddress()+" msg="+msg+" timeout="+timeout);
        }
        else{
            Log.e(TAG, "setTimeout device=" + bp.getAddress() + " cannot handle action=" + what
                    + " already have action="+currentAction+" pending");
        }
    }
    
    /**
     * Cancels only when the pending action matches what, clearing the slot and removing the queued
     * message by both code and peripheral; on a mismatch the pending timeout keeps running.
     */
    private void removeTimeout(BleBasePeripheral bp, int what){
        int currentAction = bp.getCurrentAction();
        if(currentAction == what){
            bp.setcurrentAction(BleBasePeripheral.MSG_ACTION_NONE);
            mAsyncEventHandler.removeMessages(what, bp);
            Log.d(TAG,"removeTimeout device="+bp.getAddress()+" msg what="+what);
        }
        else{
            Log.d(TAG, "removeTimeout device=" + bp.getAddress() + " cannot handle action=" + what
                    + " current one is="+currentAction);
        }
    }
    
    /**
     * Each step that waits on the device arms its timeout before starting the operation. Success
     * arrives later through a callback that calls setState.
     */
    private class ActionsRunnable implements Runnable{
        public void run(){
            Log.d(TAG, "ActionsRunnable");
            switch(mManagerState){
            case INTERNAL_STATE_RECONNECTING:
                if(mService != null){
                    mReconnecting = true;
                    // Drops the previous GATT connection before connecting again.
                    mService.closeConnection(mPeripheral.getDevice());
                    setTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_CONNECTING, BleBasePeripheral.MSG_ACTION_CONNECTION_TIMEOUT);
                    if(!mService.connect(mPeripheral.getDevice())){
                        postResult(Constants.STATUS_ERROR_CONNECTION_FAILED);
                    }
                    else{
                        mService.registerDeviceCallback(mPeripheral.getDevice(), mDevCallback);
                    }
                }
                break;
            case INTERNAL_STATE_CONNECTING:
                if(mService != null){
                    mReconnecting = false;
                    setTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_CONNECTING, BleBasePeripheral.MSG_ACTION_CONNECTION_TIMEOUT);
                    if(!mService.connect(mPeripheral.getDevice())){
                        postResult(Constants.STATUS_ERROR_CONNECTION_FAILED);
                    }
                    else{
                        mService.registerDeviceCallback(mPeripheral.getDevice(), mDevCallback);
                    }
                }
                break;
            case INTERNAL_STATE_DISCOVERING_SERVICES:
                if(mService != null){
                    setTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_DISCOVERING_SERVICES, BleBasePeripheral.MSG_ACTION_DISCOVERING_TIMEOUT);
                    mService.discover(mPeripheral.getDevice());
                }
                break;
            case INTERNAL_STATE_REFRESHING_SERVICES:
                if(mService != null){
                    setTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_DISCOVERING_SERVICES, BleBasePeripheral.MSG_ACTION_DISCOVERING_TIMEOUT);
                    // The refresh result arrives through onServicesDiscovered, exactly like the
                    // first discovery.
                    mService.refresh(mPeripheral.getDevice());
                    mService.discover(mPeripheral.getDevice());
                    
                }
                break;
            case INTERNAL_STATE_RM_KEYS_BEFORE_PAIRING:
                if(mService != null){
                    // Key removal uses a fixed 20000 ms (20 s) timeout.
                    setTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_RM_KEYS_BEFORE_BONDING, 20000L);
                    mService.removeBond(mPeripheral.getDevice());
                }
                break;
            case INTERNAL_STATE_PAIRING:
                if(mService != null){
                    // An existing bond skips bonding; otherwise the receiver's BOND_BONDED moves
                    // the machine on.
                    if(mService.isBonded(mPeripheral.getDevice())){
                        setState(ManagerState.INTERNAL_STATE_STARTING_COMMON_SERVICES, DELAY_IMMEDIATE);
                    }
                    else{
                        setTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_BONDING, BleBasePeripheral.MSG_ACTION_PAIRING_TIMEOUT);
                        mService.bondDevice(mPeripheral.getDevice());
                    }
                }
                break;
            case INTERNAL_STATE_STARTING_COMMON_SERVICES:
                if(mService != null){
                    // Cleared by handleDeviceInfo once the device-info read reports back.
                    setTimeout(mPeripheral, BleBasePeripheral.MSG_ACTION_STARTING_SERVICES_COMMON, BleBasePeripheral.MSG_ACTION_TIMEOUT);
                    if(!startCommonServices()){
                        postResult(Constants.STATUS_ERROR_STARTING_GATT_SERVICES);
                    }
                }
                break;
            case INTERNAL_STATE_STARTING_MAIN_SERVICES:
                if(mService != null){
                    // Nothing is awaited here, so no timeout is armed and success goes straight to
                    // DONE without posting a result.
                    if(startMainServices(mConnectionTime)){
                        setState(ManagerState.INTERNAL_STATE_DONE, DELAY_2S);
                    }
                    else{
                        postResult(Constants.STATUS_ERROR_STARTING_GATT_SERVICES);
                    }
                }
                break;
            case INTERNAL_STATE_DISCONNECTING:
                if(mService != null){
                    // Services stop before the link is dropped; the DISCONNECTED callback then
                    // moves the machine to DISCONNECTED.
                    stopServices();
                    mService.disconnect(mPeripheral.getDevice());
                }
                break;
            default:
                break;
            }
        }
    }

}
