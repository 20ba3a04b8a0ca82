/*
 * Bulb peripheral that uses the bulb list icon and trims its action providers: it keeps the base
 * class list, except that every switch provider is removed when an RGB color provider is also
 * present.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.protocol.Home;

import java.util.Iterator;
import java.util.List;

public class ColorBulbPeripheral extends BaseUiPeripheral {

    public ColorBulbPeripheral(IPeripheralInternal.ConstructionParameters params,
            Home home) {
        super(params, home, R.drawable.accessory_list_bulb);
    }

    @Override
    public List<IActionProvider> getActionProviders() {
        List<IActionProvider> list = super.getActionProviders();
        boolean hasSwitch = false;
        boolean hasRgbColor = false;

        // A single pass sets both flags; |= keeps a flag true once any matching provider is seen.
        for (IActionProvider provider : list) {
            hasSwitch |= provider instanceof ActionProviderSwitch;
            hasRgbColor |= provider instanceof ActionProviderRgbColor;
        }

        // drop the plain switch provider when an RGB color provider is present
        if (hasSwitch && hasRgbColor) {
            // Removing through the iterator avoids ConcurrentModificationException but needs the
            // base list to be mutable; for example, [switch, rgb, other] becomes [rgb, other].
            Iterator<IActionProvider> it = list.iterator();
            while (it.hasNext()) {
                IActionProvider provider = it.next();
                if (provider instanceof ActionProviderSwitch) {
                    it.remove();
                }
            }
        }
        return list;
    }
}
