/*
 * Drives a color bulb through a single characteristic carrying four raw bytes, red, green, blue
 * and white, with no opcode. Writes build the shared 9-byte command in the base class and copy
 * indices 1 to 4 into mCommandV2. Start reads the characteristic, and each read or write
 * completion parses the characteristic's current value through updateValues before posting
 * MSG_READ_COMPLETE or MSG_WRITE_COMPLETE with the resulting status. Notifications are not enabled
 * here and no change callback is handled.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;
import com.raltatro.athome.gattlib.util.Tools;

import java.util.UUID;

public class ColorBulbServiceV2 extends ColorBulbService {

    private static final String TAG = "ColorBulbServiceV2";
    private final static UUID COMMAND_UUID = Constants.COLOR_BULB_COMMAND_V2_UUID;

    /**
     * Four-byte payload R, G, B, W; its length also sets the shortest value handleCharacteristic
     * will apply.
     */
    protected byte[] mCommandV2;

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {

        /**
         * Applies the color value read from or written to the command characteristic.
         */
        private int handleCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
            int rstatus = status;
            if (characteristic.getUuid().equals(COMMAND_UUID)) {
                byte[] result =  characteristic.getValue();
                if (result != null) {
                    Tools.displayHexString(result, result.length);
                }
                // A missing value or one shorter than four bytes is not applied, and the status
                // becomes 0xF001, which then goes out in the completion message.
                if (result != null && result.length >= mCommandV2.length) {
                    updateValues(result[0], result[1], result[2], result[3]);
                } else {
                    rstatus = 0xF001;
                }
            }
            return rstatus;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(COMMAND_UUID)) {
                int rstatus = handleCharacteristic(characteristic, status);
                sendMessage(Constants.MSG_WRITE_COMPLETE, rstatus, 0, characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {

            if (characteristic.getUuid().equals(COMMAND_UUID)) {
                int rstatus = handleCharacteristic(characteristic, status);
                sendMessage(Constants.MSG_READ_COMPLETE, rstatus, 0, characteristic.getUuid());
            }

        }


    };


    public ColorBulbServiceV2(GattProxyService appService, BluetoothGattService service,  BluetoothDevice device) {
        super(appService, service, device);
        // Each copy below takes exactly four bytes of mCommand starting at index 1, so the opcode
        // is dropped.
        mCommandV2 = new byte[4];

        UUID[] uuids = new UUID[]{COMMAND_UUID};
        mCharacteristicsGroup = new CharacteristicsGroup(appService, service,  device, uuids, null);
    }

    @Override
    protected boolean startPrivate() {
        // The reply to this read is applied in onCharacteristicRead and gives the initial color
        // state.
        boolean result = true;

        //start the ping pong
        if (!mCharacteristicsGroup.readCharacteristic(COMMAND_UUID)) {
            result = false;
            Log.e(TAG, "startPrivate: writing read color request failed");
        }

        return result;
    }

    @Override
    protected void stopPrivate() {
        // No notifications to turn off; only the cached switch state is reset.
        mSwitchState = false;
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }


    @Override
    public boolean writeWhite(byte white) {
        boolean result = false;
        if (isStarted()) {
            setWhite(white);
            System.arraycopy(mCommand, 1, mCommandV2, 0, mCommandV2.length);
            WhiteChangedRequested =  mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, mCommandV2);
            result = WhiteChangedRequested;
        }
        return result;
    }

    @Override
    public boolean writeColor(byte r, byte g, byte b) {
        boolean result = false;
        if (isStarted()) {
            setColor(r, g, b);
            // Example: writeColor(0x10, 0x20, 0x30) with cached white 0 leaves the opcode, 0x10,
            // 0x20, 0x30, 0x00 at mCommand indices 0 to 4, and the payload sent is {0x10, 0x20,
            // 0x30, 0x00}.
            System.arraycopy(mCommand, 1, mCommandV2, 0, mCommandV2.length);
            ColorChangedRequested =  mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, mCommandV2);
            result = ColorChangedRequested;
        }

        return result;
    }

    @Override
    public boolean switchLight(boolean on) {
        boolean result = false;
        if (isStarted()) {
            if (on)  {
                switchOn();
            } else {
                switchOff();
            }
            System.arraycopy(mCommand, 1, mCommandV2, 0, mCommandV2.length);
            // The value seen in onCharacteristicWrite is passed to updateValues as the switch
            // confirmation.
            SwitchChangedRequested = mCharacteristicsGroup.writeCharacteristic(COMMAND_UUID, mCommandV2);
            result = SwitchChangedRequested;
        }
        return result;
    }

}
