/*
 * Defines a UI peripheral whose only addition to its base class is the drawable resource passed up
 * at construction.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class RemoteControlPlugPeripheral extends BaseUiPeripheral
{
    public RemoteControlPlugPeripheral(final IPeripheralInternal.ConstructionParameters constructionParameters, final Home home)
    {
        super(constructionParameters, home, R.drawable.rcplugrf433);
    }

}
