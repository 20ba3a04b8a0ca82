package com.raltatro.athome.center.tests.peripherals;

/**
 * Base class of a peripheral, giving its name, image and type.
 */
public abstract class RootPeripheral {

    /*-------------------------------------------------------------------------------
     * Public interface
     *-----------------------------------------------------------------------------*/

    public static final String ARG_ITEM_ID = "item_id";

    public abstract Integer getNameId();

    public abstract Integer getImageId();

    /**
     * Numeric type code. The BLE subclasses return fixed values, such as 1 for BleMotionBall and 9
     * for BleSmartCam.
     */
    public abstract int getType();

}
