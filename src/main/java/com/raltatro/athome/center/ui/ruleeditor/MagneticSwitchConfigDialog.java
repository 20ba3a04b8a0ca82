/*
 * Sets up the state dialog for a magnetic switch by supplying its description and its off/on
 * labels from string resources.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;

public class MagneticSwitchConfigDialog extends BooleanStateConfigDialog  {

    @Override
    protected String getDescription() {
        return getString(R.string.rule_configure_magnet);
    }

    @Override
    protected String getStringOff(){
        return getString(R.string.closed);
    }

    @Override
    protected String getStringOn(){
        return getString(R.string.opened);
    }

}
