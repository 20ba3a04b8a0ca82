/*
 * Keeps the last known red, green, blue and white levels and the on/off state of a color bulb, and
 * builds the 9-byte set-color command that subclasses send: the COMMAND_SET_COLOR_AND_WHITE opcode
 * at index 0, R, G, B and W at 1 to 4, zeros after. Subclasses fill mCommand through setColor,
 * switchOn or switchOff, write it, and set a matching *ChangedRequested flag from the write
 * result. When the device reports or confirms levels they call updateValues, which updates the
 * cached state and posts MSG_VALUE_CHANGED messages naming what changed.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

public abstract class ColorBulbService extends BaseService {
    private static final String TAG = "ColorBulbService";

    protected final static byte COMMAND_SET_PASSWORD = 0x21;
    protected final static byte COMMAND_SET_COLOR_AND_WHITE = 0x14;

    protected final static byte[] sCommandPassword = new byte[] {COMMAND_SET_PASSWORD, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00};
    protected final static byte[] sCommandReadColor = new byte[] {COMMAND_SET_COLOR_AND_WHITE, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00};

    public enum ValueChanged {
        ColorChanged, WhiteChanged, SwitchChanged;
    }

    /**
     * Starts true so the first reply a subclass receives after start can be treated as the
     * password answer rather than color data.
     */
    protected boolean mWaitingPasswordResult;

    /**
     * Shared buffer reused by every builder below, so each build overwrites the previous command.
     */
    protected byte[] mCommand;

    protected byte mRed;
    protected byte mGreen;
    protected byte mBlue;
    protected byte mWhite;
    protected boolean mSwitchState;

    /**
     * Set by a subclass when its write is accepted and cleared in updateValues once the matching
     * message is posted, so a confirmation is announced even when the levels did not change.
     */
    protected boolean ColorChangedRequested;
    protected boolean WhiteChangedRequested;
    protected boolean SwitchChangedRequested;

    protected final static boolean USE_WHITE = false;

    public ColorBulbService(GattProxyService appService,  BluetoothGattService service,  BluetoothDevice device) {
        super(appService, service, device);

        mWaitingPasswordResult = true;

        mCommand = new byte[9];

        mRed = 0;
        mGreen = 0;
        mBlue = 0;
        mWhite =0;
        mSwitchState = false;

        ColorChangedRequested = false;
        WhiteChangedRequested = false;
        SwitchChangedRequested = false;
    }

    protected void setWhite(byte white) {
    }

    protected void setColor(byte r, byte g, byte b) {
        mCommand[0] = COMMAND_SET_COLOR_AND_WHITE;
        mCommand[1] = r;
        mCommand[2] = g;
        mCommand[3] = b;
        mCommand[4] = mWhite;
        mCommand[5] = 0x00;
        mCommand[6] = 0x00;
        mCommand[7] = 0x00;
        mCommand[8] = 0x00;
    }


    protected void switchOn() {
        // Switching on resends the cached levels, which updateValues keeps while the light is off;
        // when all are zero it sends white 1 instead, because an all-zero command is what
        // updateValues reads as off.
        if (mRed == 0 && mGreen == 0 && mBlue == 0 &&  mWhite == 0) {
            // all channels at zero: send a minimal white value
            mCommand[0] = COMMAND_SET_COLOR_AND_WHITE;
            mCommand[1] = (byte)0x00;
            mCommand[2] = (byte)0x00;
            mCommand[3] = (byte)0x00;
            mCommand[4] = 0x01;
            mCommand[5] = 0x00;
            mCommand[6] = 0x00;
            mCommand[7] = 0x00;
            mCommand[8] = 0x00;
        } else {
            mCommand[0] = COMMAND_SET_COLOR_AND_WHITE;
            mCommand[1] = mRed;
            mCommand[2] = mGreen;
            mCommand[3] = mBlue;
            mCommand[4] = mWhite;
            mCommand[5] = 0x00;
            mCommand[6] = 0x00;
            mCommand[7] = 0x00;
            mCommand[8] = 0x00;
        }
    }

    protected void switchOff() {
        mCommand[0] = COMMAND_SET_COLOR_AND_WHITE;
        mCommand[1] = 0x00;
        mCommand[2] = 0x00;
        mCommand[3] = 0x00;
        mCommand[4] = 0x00;
        mCommand[5] = 0x00;
        mCommand[6] = 0x00;
        mCommand[7] = 0x00;
        mCommand[8] = 0x00;
    }

    /**
     * Example: cached (R, G, B, W) = (10, 20, 30, 0) and switchOff confirms (0, 0, 0, 0); the
     * switch state turns false and SwitchChanged is posted, the else branch clears the switch
     * request and keeps 10, 20, 30, so a later switchOn resends them.
     */
    protected void updateValues(byte red, byte green, byte blue, byte white) {
        boolean oldSwitchValues = mSwitchState;
        boolean colorChanged = false;
        boolean whiteChanged = false;

        if (red != 0 || green != 0 || blue != 0 || white != 0) {
            mSwitchState = true;
        } else {
            mSwitchState = false;
        }

        // A pending switch request forces the message even when the state did not flip.
        if (oldSwitchValues != mSwitchState || SwitchChangedRequested) {
            sendMessage(Constants.MSG_VALUE_CHANGED, ValueChanged.SwitchChanged);
        }
        // Levels are cached only while the light is on and no switch request is pending, so a
        // reply to a switch command never overwrites them.
        if (!SwitchChangedRequested && mSwitchState) {
            if (mRed != red || mGreen != green || mBlue != blue) {
                colorChanged = true;
            }
            if (mWhite != white) {
                whiteChanged = true;
            }
            mRed = red;
            mGreen = green;
            mBlue = blue;
            mWhite = white;
            String msg = String.format("apply White=0x%02X, RGB=0x%02X%02X%02X", mWhite, mRed, mGreen, mBlue);
            Log.d(TAG, msg);
        } else {
            SwitchChangedRequested = false;
            String msg = String.format("White=0x%02X, RGB=0x%02X%02X%02X", white, red, green, blue);
            Log.d(TAG, msg);
        }
        if (ColorChangedRequested || colorChanged) {
            ColorChangedRequested = false;
            sendMessage(Constants.MSG_VALUE_CHANGED, ValueChanged.ColorChanged);
        }
        if (WhiteChangedRequested || whiteChanged) {
            WhiteChangedRequested = false;
            sendMessage(Constants.MSG_VALUE_CHANGED, ValueChanged.WhiteChanged);
        }
    }


    public byte getWhite() {
        return mWhite;
    }
    public byte getRed() {
        return mRed;
    }
    public byte getGreen() {
        return mGreen;
    }
    public byte getBlue() {
        return mBlue;
    }
    private int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Packs the levels as 0xRRGGBB, e.g. red 0x12, green 0x34, blue 0x56 gives 0x123456; masking
     * keeps (byte)0xFF at 255 instead of -1 before shifting.
     */
    public int getColor() {
        return unsignedByteToInt(mBlue) + (unsignedByteToInt(mGreen)  <<8) +   (unsignedByteToInt(mRed) <<16);
    }
    public boolean getSwitchState() {
        return mSwitchState;
    }

    /**
     * Re-announcing color and white after re-enabling lets listeners refresh without waiting for a
     * new device report.
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        if (isStarted() && enable) { //if we enable back, then we send the values
            sendMessage(Constants.MSG_VALUE_CHANGED, ValueChanged.ColorChanged);
            sendMessage(Constants.MSG_VALUE_CHANGED, ValueChanged.WhiteChanged);
        }
    }

    public abstract boolean writeWhite(byte white) ;
    public abstract boolean writeColor(byte r, byte g, byte b);
    public abstract boolean switchLight(boolean onoff);


}
