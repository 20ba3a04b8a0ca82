/*
 * Tracks a peripheral's firmware update state (whether an update is available and allowed, the
 * offered version and info text, and the live progress or error status) and sends the gateway
 * queries that ask for that state or allow the update. Outgoing queries are built on the
 * peripheral's own PbPeripheral and passed to PeripheralManager. Replies come back through
 * updateFrom, which folds request replies and hardware status into the remote values and reports
 * whether any of them changed. The nested Status is an immutable snapshot of busy, error, error
 * type and progress, and onConnectionOffline resets every tracked value.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFwUpdateFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

import java.util.List;

public class FwUpdateFeature extends BaseFeature implements IFwUpdateFeature {

    private static final String UNKNOWN = "unknown";
    /**
     * Starting status: not busy, no error, HW_STATUS_ERR_NONE and progress 0, so isComplete is
     * false until a hardware status reports progress 100.
     */
    private static final FwUpdateFeature.Status DEFAULT_STATUS = new FwUpdateFeature.Status(false,
            false, IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE, 0);
    private RemoteBool mUpdateAvailable = new RemoteBool(true);
    private RemoteBool mUpdateAllowed = new RemoteBool(false);
    private RemoteValue<String> mUpdateVersion = new RemoteValue<String>(true, UNKNOWN);
    private RemoteValue<String> mUpdateInfo = new RemoteValue<String>(true, "");
    private RemoteValue<FwUpdateFeature.Status> mCurrentStatus = new RemoteValue<FwUpdateFeature.Status>(
            true, DEFAULT_STATUS);

    public FwUpdateFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.FWUPDATE);
    }

    @Override
    public FwUpdateFeature.Status getStatus() {
        return mCurrentStatus.getValue();
    }

    @Override
    public String getNewVersion() {
        return mUpdateVersion.getValue();
    }

    @Override
    public String getInfo() {
        return mUpdateInfo.getValue();
    }

    @Override
    public boolean updateAvailable() {
        return mUpdateAvailable.getValue();
    }

    @Override
    public boolean updateAllowed() {
        return mUpdateAllowed.getValue();
    }

    @Override
    public boolean updatePending() {
        // Pending means the peripheral reports an update as available but not yet allowed;
        // available true with allowed false gives true, and any other pair gives false.
        return mUpdateAvailable.getValue() && !mUpdateAllowed.getValue();
    }

    @Override
    public void allowUpdate() {
        // The status is reset before the allow request goes out, so the REQ_FAILED handling in
        // updateFrom reads the reset value rather than the outcome of an earlier attempt.
        mCurrentStatus.reset();
        // Set query carrying one REQ_FW_UPDATE_ALLOW request whose single request datum is the
        // bool true.
        AppProtocol.PbPeripheral pbPeripheral = getPeripheral()
                .asPbPeripheral()
                .setFwUpdate(
                        AppProtocol.PbFwUpdate
                                .newBuilder()
                                .addFwUpdateRequest(
                                        AppProtocol.PbFwUpdate.PbFwUpdateRequest
                                                .newBuilder()
                                                .setType(
                                                        AppProtocol.PbFwUpdate.PbFwUpdateType.REQ_FW_UPDATE_ALLOW)
                                                .setRequest(
                                                        AppProtocol.PbPeripheralRequest
                                                                .newBuilder()
                                                                .addRequestData(
                                                                        AppProtocol.PbPeripheralRequest.PbPeripheralRequestData
                                                                                .newBuilder()
                                                                                .setBoolValue(true)))))
                .build();

        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral));
    }

    @Override
    public void requestUpdateInfo() {
        // Get query with a REQ_FW_UPDATE_AVAILABLE request and no request data; a reply of that
        // type is handled in updateFrom, where datum 0 is read as available and datum 1 as
        // allowed.
        AppProtocol.PbPeripheral pbPeripheral = getPeripheral().asPbPeripheral().setFwUpdate(
                AppProtocol.PbFwUpdate.newBuilder().addFwUpdateRequest(
                        AppProtocol.PbFwUpdate.PbFwUpdateRequest.newBuilder().setType(
                                AppProtocol.PbFwUpdate.PbFwUpdateType.REQ_FW_UPDATE_AVAILABLE)))
                .build();
        PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral));
    }

    @Override
    public boolean updateFrom(AbstractMessage message) {
        boolean changed = false;
        // Any message that is not a PbFwUpdate is ignored and false is returned.
        if (message instanceof AppProtocol.PbFwUpdate) {
            AppProtocol.PbFwUpdate pbMsg = (AppProtocol.PbFwUpdate) message;

            if (pbMsg.getFwUpdateRequestCount() > 0) {
                List<AppProtocol.PbFwUpdate.PbFwUpdateRequest> pbRequestList = pbMsg
                        .getFwUpdateRequestList();
                for (AppProtocol.PbFwUpdate.PbFwUpdateRequest pbReq : pbRequestList) {
                    // Requests lacking either a type or a request body are skipped, and request
                    // types other than the two below leave every value untouched.
                    if (pbReq.hasType() && pbReq.hasRequest()) {
                        AppProtocol.PbFwUpdate.PbFwUpdateType pbRequestType = pbReq.getType();
                        AppProtocol.PbPeripheralRequest pbPeripheralRequest = pbReq.getRequest();

                        if (pbRequestType == AppProtocol.PbFwUpdate.PbFwUpdateType.REQ_FW_UPDATE_ALLOW) {
                            if (pbPeripheralRequest.hasStatus()) {
                                AppProtocol.PbPeripheralRequestStatus status = pbPeripheralRequest.getStatus();
                                // Only a REQ_FAILED status is acted on; any other status on an
                                // allow reply changes nothing.
                                if (status == AppProtocol.PbPeripheralRequestStatus.REQ_FAILED) {
                                    //If we did not get a error on the hwStatus yet, set to UPDATE_REQUEST_FAILED, otherwise keep the old one
                                    FwUpdateFeature.Status replyStatus = mCurrentStatus.getValue();
                                    IPeripheral.HwStatusErrorType error = replyStatus.getError();
                                    if (replyStatus.getError() == IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE) {
                                        error = IPeripheral.HwStatusErrorType.HW_STATUS_ERR_UPDATE_REQUEST_FAILED;
                                    }
                                    // The failed status is not busy, flagged as error and at
                                    // progress 0, so isComplete stays false and the error type is
                                    // either the one already reported or
                                    // HW_STATUS_ERR_UPDATE_REQUEST_FAILED.
                                    changed |= mCurrentStatus.update(new FwUpdateFeature.Status(false, true, error, 0));
                                }
                            }

                        } else if (pbRequestType == AppProtocol.PbFwUpdate.PbFwUpdateType.REQ_FW_UPDATE_AVAILABLE) {
                            // Request datum 0 carries availability and datum 1, when present,
                            // carries permission; each is used only if it holds a bool.
                            if (pbPeripheralRequest.getRequestDataCount() > 0) {
                                AppProtocol.PbPeripheralRequest.PbPeripheralRequestData pbPeripheralRequestData = pbPeripheralRequest
                                        .getRequestData(0);
                                if (pbPeripheralRequestData.hasBoolValue()) {
                                    boolean available = pbPeripheralRequestData
                                            .getBoolValue();
                                    changed |= mUpdateAvailable.update(available);
                                    // Version and info are taken from the same message only while
                                    // an update is available; otherwise both are reset, and those
                                    // resets do not add to changed.
                                    if (available) {
                                        if (pbMsg.hasVersion()) {
                                            changed |= mUpdateVersion.update(pbMsg.getVersion());
                                        }
                                        if (pbMsg.hasInfo()) {
                                            changed |= mUpdateInfo.update(pbMsg.getInfo());
                                        }
                                    } else {
                                        mUpdateVersion.reset();
                                        mUpdateInfo.reset();
                                    }
                                }
                                if (pbPeripheralRequest.getRequestDataCount() >= 2) {
                                    pbPeripheralRequestData = pbPeripheralRequest.getRequestData(1);
                                    if (pbPeripheralRequestData.hasBoolValue()) {
                                        boolean allowed = pbPeripheralRequestData.getBoolValue();
                                        changed |= mUpdateAllowed.update(allowed);
                                    }
                                }
                            }
                        }

                    }
                }
            }

            // Hardware status is read independently of the request list, so a single message can
            // carry both a request reply and progress.
            if (pbMsg.hasStatus()) {
                AppProtocol.PbHardwareStatus status = pbMsg.getStatus();
                // Status.create returns the current Status object when all four fields match, so
                // repeated identical reports reuse the stored instance.
                boolean statusChanged = mCurrentStatus.update(FwUpdateFeature.Status.create(status, getStatus()));
                // A newly reached complete status (progress 100, no error, not busy) resets the
                // available and allowed flags, so updatePending no longer reports the finished
                // offer.
                if (statusChanged && mCurrentStatus.getValue().isComplete()) {
                    mUpdateAvailable.reset();
                    mUpdateAllowed.reset();
                }
                changed |= statusChanged;

                // Here version and info are refreshed whatever the availability flag says.
                if (pbMsg.hasVersion()) {
                    changed |= mUpdateVersion.update(pbMsg.getVersion());
                }
                if (pbMsg.hasInfo()) {
                    changed |= mUpdateInfo.update(pbMsg.getInfo());
                }
            }
        }
        return changed;
    }

    @Override
    public void onConnectionOffline() {
        // Reset all the values
        mUpdateVersion.reset();
        mUpdateInfo.reset();
        mCurrentStatus.reset();
        mUpdateAvailable.reset();
        mUpdateAllowed.reset();
    }

    @Override
    public void onConnectionOnline() {
        // Do nothing
    }

    @Override
    public boolean providesActions() {
        return false;
    }

    @Override
    public boolean providesTriggers() {
        return false;
    }

    /**
     * Adds nothing to an outgoing peripheral query and returns false; firmware queries are sent
     * directly by allowUpdate and requestUpdateInfo.
     */
    @Override public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        return false;
    }

    /**
     * Immutable snapshot of the update's hardware status; create compares instances field by field
     * rather than through equals.
     */
    private static class Status implements IFwUpdateFeature.IFwUpdateStatus {
        private final boolean mBusy;
        private final boolean mError;
        private final IPeripheral.HwStatusErrorType mErrorType;
        private final int mProgress;

        /**
         * Builds a status from a hardware report, defaulting absent fields to not busy, no error,
         * HW_STATUS_ERR_NONE and progress 100. Example: busy true with progress 40 gives a busy
         * status at 40; progress 100 forces busy false; error true overrides both to not busy,
         * error, progress 100, with the error type mapped when present. A null old always yields a
         * new instance.
         */
        public static FwUpdateFeature.Status create(AppProtocol.PbHardwareStatus status,
                FwUpdateFeature.Status old) {
            boolean busy = false;
            boolean error = false;
            IPeripheral.HwStatusErrorType errorType = IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE;
            int progress = 100;
            if (status.hasBusy()) {
                busy = status.getBusy();
            }
            if (status.hasProgress()) {
                progress = status.getProgress();
                // A report of full progress clears busy even when the busy field says otherwise.
                if (progress == 100) {
                    busy = false;
                }
            }
            // An error overrides busy and progress, which is why it is applied last.
            if (status.hasError() && status.getError()) {
                busy = false;
                error = true;
                progress = 100;
                if (status.hasErrorType()) {
                    errorType = IPeripheral.HwStatusErrorType.MAPPING.getByKey(status
                            .getErrorType());
                }
            }
            if (old == null || old.mBusy != busy || old.mError != error
                    || old.mErrorType != errorType || old.mProgress != progress) {
                return new FwUpdateFeature.Status(busy, error, errorType, progress);
            } else {
                return old;
            }
        }

        public Status(boolean busy, boolean error, IPeripheral.HwStatusErrorType errorType,
                int progress) {
            mBusy = busy;
            mError = error;
            mErrorType = errorType;
            mProgress = progress;
        }

        @Override public boolean isBusy() {
            return mBusy;
        }

        @Override public boolean isError() {
            return mError;
        }

        @Override public IPeripheral.HwStatusErrorType getError() {
            return mErrorType;
        }

        @Override public int getProgress() {
            return mProgress;
        }

        /**
         * Because create defaults progress to 100, a hardware status with no busy, progress or
         * error fields produces a complete status.
         */
        public boolean isComplete() {
            return mProgress == 100 && !mError && !mBusy;
        }
    }
}
