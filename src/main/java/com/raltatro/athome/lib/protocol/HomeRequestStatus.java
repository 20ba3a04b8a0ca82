/*
 * Represents the progress of a request made to the home, converts it to and from protobuf
 * PbHomeRequestStatus, and classifies the two failure states as errors.
 */
package com.raltatro.athome.lib.protocol;

public enum HomeRequestStatus {
    REQ_HOME_UNKNOWN,
    REQ_HOME_START_FAILED,
    REQ_HOME_REQ_FAILED,
    REQ_HOME_REQ_ONGOING,
    REQ_HOME_REQ_COMPLETED,
    ;

    /**
     * REQ_HOME_UNKNOWN has no case, so it reaches the default and produces the protobuf unknown
     * value.
     */
    public AppProtocol.PbHomeRequestStatus toPbHomeRequestStatus() {
        AppProtocol.PbHomeRequestStatus result;
        switch(this) {
            case REQ_HOME_START_FAILED:
                result = AppProtocol.PbHomeRequestStatus.REQ_HOME_START_FAILED;
                break;
            case REQ_HOME_REQ_FAILED:
                result = AppProtocol.PbHomeRequestStatus.REQ_HOME_REQ_FAILED;
                break;
            case REQ_HOME_REQ_ONGOING:
                result = AppProtocol.PbHomeRequestStatus.REQ_HOME_REQ_ONGOING;
                break;
            case REQ_HOME_REQ_COMPLETED:
                result = AppProtocol.PbHomeRequestStatus.REQ_HOME_REQ_COMPLETED;
                break;
            default:
                result = AppProtocol.PbHomeRequestStatus.REQ_HOME_UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * Only the two failure states answer true. Ongoing, completed and unknown all answer false, so
     * an unknown status is not treated as an error.
     */
    public boolean isErrorStatus() {
        boolean ret = false;
        switch(this) {
            case REQ_HOME_START_FAILED:
            case REQ_HOME_REQ_FAILED:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Keeps fallback for the protobuf unknown value and for any value without a case here. For
     * example, REQ_HOME_UNKNOWN with fallback REQ_HOME_REQ_ONGOING returns REQ_HOME_REQ_ONGOING.
     */
    public static HomeRequestStatus fromPbHomeMessageType(AppProtocol.PbHomeRequestStatus pbtrs, HomeRequestStatus fallback) {
        HomeRequestStatus result = fallback;
        switch(pbtrs) {
            case REQ_HOME_START_FAILED:
                result = REQ_HOME_START_FAILED;
                break;
            case REQ_HOME_REQ_FAILED:
                result = REQ_HOME_REQ_FAILED;
                break;
            case REQ_HOME_REQ_ONGOING:
                result = REQ_HOME_REQ_ONGOING;
                break;
            case REQ_HOME_REQ_COMPLETED:
                result = REQ_HOME_REQ_COMPLETED;
                break;
            default:
                break;
        }
        return result;
    }

}
