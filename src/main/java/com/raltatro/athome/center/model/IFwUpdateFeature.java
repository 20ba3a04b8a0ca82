/*
 * Declares the firmware update contract: fetching update info, reading availability, pending and
 * allowed flags with the new version, granting permission through allowUpdate, and polling busy,
 * error and progress through IFwUpdateStatus.
 */
package com.raltatro.athome.center.model;

public interface IFwUpdateFeature extends IFeature {

    public interface IFwUpdateStatus {

        public boolean isBusy();

        public boolean isError();

        public IPeripheral.HwStatusErrorType getError();

        public int getProgress();
    }

    public void requestUpdateInfo();

    public boolean updateAvailable();

    public boolean updatePending();

    public boolean updateAllowed();

    public String getInfo();

    public String getNewVersion();

    public void allowUpdate();

    public IFwUpdateStatus getStatus();

}
