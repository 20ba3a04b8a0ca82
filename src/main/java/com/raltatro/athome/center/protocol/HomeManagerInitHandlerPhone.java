package com.raltatro.athome.center.protocol;

import android.content.Context;

import com.raltatro.athome.center.protocol.HomeManager.InitHandler;
import com.raltatro.athome.center.protocol.HomeManager.InitHandler.UpdateCallback;
import com.raltatro.athome.center.protocol.HomeManager.WaitingFor;

import java.util.EnumSet;

/**
 * Handler for init sequence phases on NOT_HOME devices.
 * Waits for nothing prior to connecting.
 */
public class HomeManagerInitHandlerPhone implements InitHandler {
    /**
     * Empty set: there is nothing to wait for, so the init is complete from the start.
     */
    private EnumSet<WaitingFor> mWaitingFor = EnumSet.noneOf(WaitingFor.class);

    /**
     * Return EnumSet with remaining waiting stages.
     * Returned object will be updated internally and passed back to startInit to notify of advances.
     * @return EnumSet of remaining waiting stages
     */
    @Override
    public EnumSet<WaitingFor> getState() {
        return mWaitingFor;
    }

    /**
     * No stage is pending, so the callback is never needed or called.
     */
    @Override
    public void startInit(Context context, UpdateCallback callback) {
        // do nothing.
    }
}
