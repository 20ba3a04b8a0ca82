/*
 * Feature with indexed buttons that can be acquired, renamed, sent and saved; these calls return
 * nothing, so each outcome is read afterwards through its matching getLast...Result request
 * status.
 */
package com.raltatro.athome.center.model;

import java.util.List;

public interface IRf433ReplayFeature extends IFeature {

    List<String> getButtonNames();
    int getNbButtons();
    IPeripheral.RequestStatus getLastAcquisitionResult();
    IPeripheral.RequestStatus getLastSendingResult();
    IPeripheral.RequestStatus getLastCreationResult();
    void sendRf(int buttonIndex);
    void renameButton(int buttonIndex, String name);
    IPeripheral.RequestStatus getLastRenamingResult();

    public IPeripheral.RequestStatus getLastSaveResult();
    public void saveRf();
    IActionProviderRf433Replay getActionProvider();

    public void acquireRf(int buttonIndex);
}
