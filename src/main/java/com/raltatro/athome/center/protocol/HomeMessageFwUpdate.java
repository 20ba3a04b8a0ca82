/*
 * Keeps the app's copy of the Home's firmware update state: one request status per update command
 * (keys 1 to 4), the offered version string, download progress, download-manager status and a
 * ready-to-apply flag. Outgoing commands are HOME_MSG_FW_UPDATE messages whose first data entry
 * holds the command number. Replies go through updateFrom, which uses that number in entry 0 to
 * pick the status slot, reads version, flag and progress from entry 1, and reads the
 * download-manager status from entry 2. getDisplayState folds all of these into one display value,
 * and onHomeDisconnected clears everything.
 */
package com.raltatro.athome.center.protocol;

import android.util.SparseArray;

import com.raltatro.athome.center.model.impl.RemoteBool;
import com.raltatro.athome.center.model.impl.RemoteInt;
import com.raltatro.athome.center.model.impl.RemoteValue;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage.PbHomeMessageData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessageType;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.raltatro.athome.lib.protocol.HomeRequestStatus;

/**
 * Model for Home Firmware update info.
 *
 */
public class HomeMessageFwUpdate extends HomeMessage {

    /**
     * Values returned by getDisplayState; the order of the checks there decides which one wins
     * when several conditions hold at once.
     */
    public enum HomeFwUpdateDisplay {
        HOME_FW_UPDATE_DISPLAY_NOT_AVAILABLE,
        HOME_FW_UPDATE_DISPLAY_AVAILABLE,
        HOME_FW_UPDATE_DISPLAY_CHECK_ERROR,
        HOME_FW_UPDATE_DISPLAY_DL_FAILED,
        HOME_FW_UPDATE_DISPLAY_DL_PROGRESS,
        HOME_FW_UPDATE_DISPLAY_APPLY,
    }

    // fw update commands, also used as keys of the request status array
    private static final int HOME_FW_UPDATE_CHECK = 1;
    /**
     * An error status stored under this key makes getDisplayState report DL_FAILED.
     */
    private static final int HOME_FW_UPDATE_DOWNLOAD = 2;
    /**
     * Command that asks the Home for the current update info; both the prebuilt default-params
     * message and addUpdate send it.
     */
    private static final int HOME_CMD_GET_FW_UPDATE = 3;
    private static final int HOME_FW_UPDATE_APPLY = 4;
    /**
     * The constructor and onHomeDisconnected loop over BASE..MAX, so keys 1 to 4 get status slots;
     * any other command number has no slot, and its status is ignored.
     */
    private static final int HOME_FW_UPDATE_BASE = 1;
    private static final int HOME_FW_UPDATE_MAX = 4;

    /**
     * The default message for Home FW Update default params request to the Home.
     */
    private static final PbHomeMessage DFLT_HOME_MSG_FW_UPDATE_DEFAULT_PARAMS = PbHomeMessage.newBuilder()
            .setType(PbHomeMessageType.HOME_MSG_FW_UPDATE)
            .addMessageData(PbHomeMessageData.newBuilder()
                    .setIntValue(HOME_CMD_GET_FW_UPDATE))
            .build();

    private RemoteInt mResult = new RemoteInt(false);
    private SparseArray<RemoteValue<HomeRequestStatus>> mHomeRequestStatus =
            new SparseArray<RemoteValue<HomeRequestStatus>>();
    /**
     * Starts as an empty string, and getDisplayState treats an empty version as no update offered.
     */
    private RemoteValue<String> mVersion = new RemoteValue<String>(true, ""); // init to empty string
    /**
     * Taken from the int of the second data entry in a reply.
     */
    private RemoteInt mDownloadProgressStatus = new RemoteInt(false);
    /**
     * Taken only from the int of the third data entry, and read only by toString.
     */
    private RemoteInt mDownloadManagerStatus = new RemoteInt(false);
    /**
     * Taken from the bool of the second data entry, and read by getDisplayState only once a
     * version has been received.
     */
    private RemoteBool mFwReadytoApply = new RemoteBool(false);

    public HomeMessageFwUpdate() {
        super(HomeMessageType.HOME_MSG_FW_UPDATE);

        for (int i = HOME_FW_UPDATE_BASE ; i <= HOME_FW_UPDATE_MAX ; i++) {
            // Each slot starts as REQ_HOME_UNKNOWN, so a status reply for any of the four commands
            // finds an entry to update.
            mHomeRequestStatus.put(i, new RemoteValue<HomeRequestStatus>(true, HomeRequestStatus.REQ_HOME_UNKNOWN));
        }
    }

    public boolean hasResult() {
        return mResult.isInitialized();
    }

    public int getResult() {
        return mResult.getValue();
    }

    /**
     * An unknown command number gives false here and REQ_HOME_UNKNOWN from getStatus instead of
     * failing.
     */
    public boolean hasStatus(int cmd) {
        RemoteValue<HomeRequestStatus> dm = mHomeRequestStatus.get(cmd);
        if (dm != null) {
            return dm.isInitialized();
        } else {
            return false;
        }
    }

    public void resetStatus(int cmd) {
        RemoteValue<HomeRequestStatus> dm = mHomeRequestStatus.get(cmd);
        if (dm != null) {
            dm.reset();
        }
    }

    public HomeRequestStatus getStatus(int cmd) {
        RemoteValue<HomeRequestStatus> dm = mHomeRequestStatus.get(cmd);
        if (dm != null) {
            return dm.getValue();
        } else {
            return HomeRequestStatus.REQ_HOME_UNKNOWN;
        }
    }

    public String getVersion() {
        // Gives "" both before any version arrives and when the Home reports none.
        String version = "";
        if (mVersion.isInitialized()) {
            version = mVersion.getValue();
        }
        return version;
    }

    //return -1 : not downloading, -2 : error, 0-100 : progress
    public int getProgess() {
        // Stays -1 until a progress value has been received.
        int progress = -1;
        if (mDownloadProgressStatus.isInitialized()) {
            progress = mDownloadProgressStatus.getValue();
        }
        return progress;
    }

    public HomeFwUpdateDisplay getDisplayState() {
        // Checks run in this order: check error, download error, progress -2, ready to apply,
        // available, in progress. For example, version "x" with progress 42, not ready and no
        // error statuses gives DL_PROGRESS; an empty version with no errors stays NOT_AVAILABLE
        // whatever the progress.
        HomeFwUpdateDisplay displayState = HomeFwUpdateDisplay.HOME_FW_UPDATE_DISPLAY_NOT_AVAILABLE;

        String version = "";
        if (mVersion.isInitialized()) {
            version = mVersion.getValue();
        }

        int downloadProgress = -1;
        if (mDownloadProgressStatus.isInitialized()) {
            downloadProgress = mDownloadProgressStatus.getValue();
        }

        boolean readyToApply = false;
        if (mVersion.isInitialized()) {
            readyToApply = mFwReadytoApply.getValue();
        }

        RemoteValue<HomeRequestStatus> dm = mHomeRequestStatus.get(HOME_FW_UPDATE_CHECK);
        if ((dm != null) && (dm.isInitialized()) && (dm.getValue().isErrorStatus())) {
            displayState = HomeFwUpdateDisplay.HOME_FW_UPDATE_DISPLAY_CHECK_ERROR;

        } else {
            dm = mHomeRequestStatus.get(HOME_FW_UPDATE_DOWNLOAD);
            if ((dm != null) && (dm.isInitialized()) && (dm.getValue().isErrorStatus())) {
                displayState = HomeFwUpdateDisplay.HOME_FW_UPDATE_DISPLAY_DL_FAILED;

            } else if (downloadProgress == -2) {
                // A progress of -2 from the Home counts as a failed download even when the
                // download status shows no error.
                displayState = HomeFwUpdateDisplay.HOME_FW_UPDATE_DISPLAY_DL_FAILED;


            } else if (!version.isEmpty() && readyToApply) {
                // Ready to apply takes priority over the available and in-progress states for the
                // same version.
                displayState = HomeFwUpdateDisplay.HOME_FW_UPDATE_DISPLAY_APPLY;

            } else if (!version.isEmpty() && (downloadProgress == -1)) {
                displayState = HomeFwUpdateDisplay.HOME_FW_UPDATE_DISPLAY_AVAILABLE;

            } else if (!version.isEmpty() && (downloadProgress >= 0)) {
                displayState = HomeFwUpdateDisplay.HOME_FW_UPDATE_DISPLAY_DL_PROGRESS;

            }

        }
        return displayState;
    }

    public PbHomeMessage getRequestDefaultParams() {
        // The content never varies, so one prebuilt message is shared by all callers.
        return DFLT_HOME_MSG_FW_UPDATE_DEFAULT_PARAMS;
    }

    private PbHomeMessage getRequestCommand(int fwCommand) {
        // Builds a new message on each call, with the command as the only data entry; this is the
        // entry-0 layout that updateFrom reads back.
        return PbHomeMessage.newBuilder().
                setType(PbHomeMessageType.HOME_MSG_FW_UPDATE).
                addMessageData(PbHomeMessageData.newBuilder().
                        setIntValue(fwCommand)).
                build();
    }

    public PbHomeMessage getFwCheckCmd() {
        return getRequestCommand(HOME_FW_UPDATE_CHECK);
    }

    public PbHomeMessage getFwDownloadCmd() {
        return getRequestCommand(HOME_FW_UPDATE_DOWNLOAD);
    }

    public PbHomeMessage getFwApplyCmd() {
        return getRequestCommand(HOME_FW_UPDATE_APPLY);
    }

    /**
     * Called by HomeState when the Home is disconnected.
     * Reset all data, so when it reconnects, all data is fresh from the Home.
     */
    @Override
    public void onHomeDisconnected() {
        mResult.reset();
        // Goes through resetStatus, so each of the four slots is cleared through the same
        // null-checked lookup.
        for (int i = HOME_FW_UPDATE_BASE ; i <= HOME_FW_UPDATE_MAX ; i++) {
            resetStatus(i);
        }
        mVersion.reset();
        mDownloadProgressStatus.reset();
        mDownloadManagerStatus.reset();
        mFwReadytoApply.reset();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("{HomeMessageFwUpdate ");
        res.append("version : ").append(mVersion.getValue()).append(", ");
        res.append("progress ").append(mDownloadProgressStatus.getValue()).append(", ");
        res.append("ready ").append(mFwReadytoApply.getValue()).append(", ");
        res.append("dl manager status ").append(mDownloadManagerStatus.getValue());
        res.append(super.toString());
        res.append("}");
        return res.toString();
    }

    /**
     * Update the contents of this message using the values from a given protobuf HomeMessage.
     * @param pbHomeMessage the protobuf HomeMessage from which to update.
     * @return true if some data was updated, false otherwise.
     */
    @Override
    public boolean updateFrom(PbHomeMessage pbHomeMessage) {
        boolean updated = false;

        // Messages of any other type are ignored, and the result stays false.
        if (pbHomeMessage.hasType() && (pbHomeMessage.getType() == PbHomeMessageType.HOME_MSG_FW_UPDATE)) {
            // this is a HomeMessageFwUpdate with data
            final int dataCount = pbHomeMessage.getMessageDataCount();
            if (dataCount > 0) {
                final PbHomeMessageData msgData0 = pbHomeMessage.getMessageData(0);
                if (msgData0.hasIntValue()) {
                    // first int value is the requested fw update command
                    if (pbHomeMessage.hasStatus()) {
                        // The command number echoed in entry 0 picks the slot; a status for a
                        // number outside 1 to 4 finds no slot and is dropped.
                        final RemoteValue<HomeRequestStatus> dm = mHomeRequestStatus.get(msgData0.getIntValue());
                        if (dm != null) {
                            updated |= dm.update(HomeRequestStatus
                                    .fromPbHomeMessageType(pbHomeMessage.getStatus(),
                                            HomeRequestStatus.REQ_HOME_UNKNOWN));
                        }
                    }
                    // A reply with only the command entry clears the version, e.g. a check reply
                    // holding just [1] leaves the version at "".
                    if (dataCount > 1) {
                        // clear the version string when it's not present
                        final PbHomeMessageData msgData1 = pbHomeMessage.getMessageData(1);
                        if (msgData1.hasStringValue()) {
                            updated |= mVersion.update(msgData1.getStringValue());
                        } else {
                            // A second entry without a string also clears the version, so an
                            // update that is no longer offered disappears from the display.
                            updated |= mVersion.update("");
                        }
                        // The bool and int of the second entry change their fields only when
                        // present; otherwise the earlier values stay.
                        if (msgData1.hasBoolValue()) {
                            updated |= mFwReadytoApply.update(msgData1.getBoolValue());
                        }
                        if (msgData1.hasIntValue()) {
                            updated |= mDownloadProgressStatus.update(msgData1.getIntValue());
                        }
                        if (dataCount > 2) {
                            final PbHomeMessageData msgData2 = pbHomeMessage.getMessageData(2);
                            if (msgData2.hasIntValue()) {
                                updated |= mDownloadManagerStatus.update(msgData2.getIntValue());
                            }
                        }

                    } else {
                        updated |= mVersion.update("");
                    }
                }
            }
        }

        return updated;
    }

    /**
     * Add update request msg for fw update
     *
     * @param homeMessageQuery HomeMessage to add messages to
     * @return true if request sent
     */
    @Override
    public boolean addUpdate(PbHomeMessage.Builder homeMessageQuery) {
        boolean updated = false;

        // Adds the message type and a command-3 data entry to the shared query, then marks the
        // version as requested, which the needsRequest check consults on later calls.
        if (mVersion.needsRequest()) {
            super.addTo(homeMessageQuery);
            homeMessageQuery.addMessageData(PbHomeMessageData.newBuilder()
                    .setIntValue(HOME_CMD_GET_FW_UPDATE));
            mVersion.setRequested();
            updated = true;
        }

        return updated;
    }

}
