/*
 * Feature that sends and renames RfyCmd commands; both calls return nothing, so outcomes are
 * polled via getLastSendingResult and getLastRenamingResult.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.lib.protocol.RfyCmd;

import java.util.List;

public interface IRfyFeature extends IFeature {

    IPeripheral.RequestStatus getLastSendingResult();
    void sendRf(RfyCmd cmd);
    void renameCmd(RfyCmd cmd,String name);
    IPeripheral.RequestStatus getLastRenamingResult();

    IActionProviderRfy getActionProvider();

    List<String> getCmdNames();
}
