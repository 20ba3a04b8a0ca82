/*
 * Reads a barometer over GATT in two phases: calibration first, then pressure samples. Starting
 * enables notifications on the calibration characteristic and writes 0x02 to the configuration
 * characteristic. When calibration arrives it is parsed into eight coefficients and, on the
 * handler's thread, calibration notifications are switched off, data notifications on, and 0x01 is
 * written to the configuration. Each later data notification is turned into a pressure using those
 * coefficients and announced as a value-changed message.
 */
package com.raltatro.athome.gattlib.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.raltatro.athome.gattlib.proxy.GattProxyService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class BarometerService extends BaseService {
    private static final String TAG="BarometerService";
    private static final UUID DATA_UUID = Constants.BAROMETER_DATA_UUID;
    private static final UUID CONF_UUID = Constants.BAROMETER_CONF_UUID;
    private static final UUID CALI_UUID = Constants.BAROMETER_CALI_UUID;
    /**
     * Last computed pressure; 0.0 until the first data sample after calibration.
     */
    private double mPressure;

    /**
     * The valid flag gates data processing; samples arriving before a calibration block are
     * dropped.
     */
    private class CalibrationData {
        int c1,c2,c3,c4,c5,c6,c7,c8;
        boolean valid;
    }
    private CalibrationData m_barCalib = new CalibrationData();

    private GattProxyService.CharacteristicCallback mCallback = new GattProxyService.CharacteristicCallback() {

        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            // called on each notification of a characteristic
                if (characteristic.getUuid().equals(DATA_UUID)) {
                    // Little-endian layout: the first two bytes are the raw temperature, the next
                    // two the raw pressure.
                    ByteBuffer value = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);;
                    int rawTemp;
                    int rawPres;

                    // do not process data if raw coeficients are not set
                    if (m_barCalib.valid) {
                        rawTemp = value.getShort();
                        // Masked to keep the pressure unsigned: bytes FF FF give 65535 instead of
                        // -1, while the temperature above stays signed.
                        rawPres = value.getShort() & 0xffff;
                        mPressure = calcPressure(rawPres, rawTemp);
                        // 202: characteristic changed
                        sendMessage(Constants.MSG_VALUE_CHANGED, BluetoothGatt.GATT_SUCCESS, 0, DATA_UUID);
                    }
                } else if (characteristic.getUuid().equals(CALI_UUID)) {
                    // Expects at least sixteen bytes, eight 16-bit values; a shorter value makes
                    // getShort throw BufferUnderflowException.
                    ByteBuffer value = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                    m_barCalib.c1 = value.getShort() & 0xffff;
                    m_barCalib.c2 = value.getShort() & 0xffff;
                    m_barCalib.c3 = value.getShort() & 0xffff;
                    m_barCalib.c4 = value.getShort() & 0xffff;
                    m_barCalib.c5 = value.getShort();
                    m_barCalib.c6 = value.getShort();
                    m_barCalib.c7 = value.getShort();
                    m_barCalib.c8 = value.getShort();
                    m_barCalib.valid = true;
                    Log.d(TAG, "calibration obtained");
                    // The follow-up requests are posted to the handler rather than issued inside
                    // the callback; with no handler set, calibration is stored but data
                    // notifications are never turned on.
                    if (mServiceHandlerHandler != null)
                        mServiceHandlerHandler.post(new Runnable() {
                            public void run() {
                                // no need to keep listening for calibration data
                                mCharacteristicsGroup.enableNotification(CALI_UUID, false);
                                // we got calibration data, now we can get data
                                mCharacteristicsGroup.enableNotification(DATA_UUID, true);
                                mCharacteristicsGroup.writeCharacteristic(CONF_UUID, new byte[]{0x01});
                            }
                        });
                }
        }
    };

    public BarometerService(GattProxyService mainService, BluetoothGattService service, BluetoothDevice device) {
        super(mainService,service,device);
        final UUID[] mandatoryCharacs = { DATA_UUID, CONF_UUID, CALI_UUID};
        mCharacteristicsGroup = new CharacteristicsGroup(mainService, service, device, mandatoryCharacs, null);
    }

    public double getPressure()
    {
        return mPressure;
    }

    /**
     * Integer fixed-point formula: a sensitivity and an offset, each a polynomial in the raw
     * temperature, are combined with the raw pressure and scaled down by 2^14.
     */
    private double calcPressure(int rawPres, int rawTemp) {
        long Pr = rawPres;                     // 16 bit unsigned
        long Tr = rawTemp;                     // 16 bit signed;

        // c1 to c4 are unsigned short
        // c5 to c8 are signed short
        int c3 = m_barCalib.c3;
        int c4 = m_barCalib.c4;
        int c5 = m_barCalib.c5;
        int c6 = m_barCalib.c6;
        int c7 = m_barCalib.c7;
        int c8 = m_barCalib.c8;

        // sensitivity
        long s = c3;
        // Multiplication binds tighter than the shift, so this is (c4*Tr)>>17, done in long
        // because Tr is long.
        s += c4 * Tr >> 17;
        s += (c5 * Tr * Tr)>>34;

        // offset
        long o = c6 << 14;
        o += (c7 * Tr)>>3;
        o += (c8 * Tr * Tr)>>19;

        // Example with Tr=0, c3=40000, c6=0: s=40000, o=0, and (32768*40000)>>14 = 80000 for
        // Pr=32768.
        long pres = (Pr * s + o)>>14;


        // The integer result is in hundredths, so 80000 becomes 800.0.
        return ((double)pres / 100);
    }

    /**
     * Works in hundredths to keep two decimals in integer math; e.g. c2=1024 contributes
     * (1024*100)>>10 = 100, i.e. 1.00.
     */
    private double calcTemp(int rawTemp) {
        int c1 = m_barCalib.c1;
        int c2 = m_barCalib.c2;

        // work on 100 the temp computation
        long Tt = (c1 * rawTemp * 100L)>>24;
        Tt += (c2 * 100) >> 10;
        return ((double)Tt / 100);
    }

    @Override
    protected boolean startPrivate() {
        boolean result = false;
        // Only calibration is requested here; data notifications are enabled later by the
        // calibration callback.
        if (!mCharacteristicsGroup.enableNotification(CALI_UUID, true)) {
            Log.e(TAG, "startPrivate: enable calib notif failed");
        } else if (!mCharacteristicsGroup.writeCharacteristic(CONF_UUID, new byte[]{ 0x02 })) {
            Log.e(TAG, "startPrivate: writing configuration failed");
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void stopPrivate() {
        // Disables notifications on all three UUIDs and writes 0x00 to the configuration; the
        // results are ignored.
        mCharacteristicsGroup.enableNotification(CALI_UUID, false);
        mCharacteristicsGroup.enableNotification(DATA_UUID, false);
        mCharacteristicsGroup.enableNotification(CONF_UUID, false);
        mCharacteristicsGroup.writeCharacteristic(CONF_UUID, new byte[]{ 0x00 });
    }

    @Override
    protected void registerCallbacks() {
        mCharacteristicsGroup.registerCallback(mCallback);
    }

    @Override
    protected void unregisterCallbacks() {
        mCharacteristicsGroup.unregisterCallback(mCallback);
    }

}
