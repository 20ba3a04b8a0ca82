/*
 * Callback that the hosting activity implements to receive a configuration dialog's result intent.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.content.Intent;

public interface IConfigurationDialogReceiver {
    public void onRuleElementConfigureDone(Intent data);
}
