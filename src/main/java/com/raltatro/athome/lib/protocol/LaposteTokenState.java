/*
 * Models the lifecycle of a stored token: absent, then set, and then tested, invalid, revoked or
 * expired. Each constant carries an integer code, which getValue reads and convertFromInt turns
 * back into a constant, plus a flag saying whether a new token is needed. The predicates group the
 * states for callers, and two switches convert to and from protobuf PbHomeLaposteTokenState.
 */
package com.raltatro.athome.lib.protocol;

public enum LaposteTokenState {
    LAPOSTE_TOKEN_UNKNOWN(0,false),
    LAPOSTE_TOKEN_NONE(1,true),
    LAPOSTE_TOKEN_SET_UNTESTED(2,false),        // token set but untested (meaning it should work OK)
    LAPOSTE_TOKEN_SET_VALID(3,false),           // token set and tested OK
    LAPOSTE_TOKEN_SET_INVALID(4,true),          // token set but invalid, should be updated
    LAPOSTE_TOKEN_SET_REVOKED(5,true),          // token set but revoked
    LAPOSTE_TOKEN_SET_EXPIRED(6,true),          // token set but expired
    ;

    /**
     * The codes run from 0 to 6 in declaration order and must stay distinct, because
     * convertFromInt returns the first constant whose code matches.
     */
    private LaposteTokenState(int value, boolean needRenew) {
        mValue = value;
        mNeedRenew = needRenew;
    }

    private final int mValue;
    /**
     * True for NONE, SET_INVALID, SET_REVOKED and SET_EXPIRED. UNKNOWN and the untested and valid
     * states do not ask for renewal.
     */
    private final boolean mNeedRenew;

    public int getValue() {
        return mValue;
    }

    public boolean needRenew() {
        return mNeedRenew;
    }

    public AppProtocol.PbHomeLaposteTokenState convertToProtobuf() {
        AppProtocol.PbHomeLaposteTokenState result;
        switch(this) {
            case LAPOSTE_TOKEN_UNKNOWN: result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_UNKNOWN;
                break;
            case LAPOSTE_TOKEN_NONE: result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_NONE;
                break;
            case LAPOSTE_TOKEN_SET_UNTESTED: result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_SET_UNTESTED;
                break;
            case LAPOSTE_TOKEN_SET_VALID: result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_SET_VALID;
                break;
            case LAPOSTE_TOKEN_SET_INVALID: result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_SET_INVALID;
                break;
            case LAPOSTE_TOKEN_SET_REVOKED: result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_SET_REVOKED;
                break;
            case LAPOSTE_TOKEN_SET_EXPIRED: result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_SET_EXPIRED;
                break;
            default:    result = AppProtocol.PbHomeLaposteTokenState.LAPOSTE_TOKEN_UNKNOWN;
        }
        return result;
    }

    /**
     * True for all five SET_ states, including the invalid, revoked and expired ones, so a set
     * token is not necessarily usable.
     */
    public boolean isSet() {
        return this != LAPOSTE_TOKEN_UNKNOWN  &&
                this != LAPOSTE_TOKEN_NONE;
    }

    public boolean isValid() {
        return this == LAPOSTE_TOKEN_SET_VALID;
    }
    public boolean isInvalid() { return this == LAPOSTE_TOKEN_SET_INVALID; }
    public boolean isRevoked() { return this == LAPOSTE_TOKEN_SET_REVOKED; }
    public boolean isExpired() { return this == LAPOSTE_TOKEN_SET_EXPIRED; }

    /**
     * Unlike isValid, this also accepts a token that has not been tested yet.
     */
    public boolean canBeUsed() {
        return this == LAPOSTE_TOKEN_SET_UNTESTED ||
               this == LAPOSTE_TOKEN_SET_VALID;
    }

    /**
     * Each same-named protobuf value maps directly. Any other value falls to
     * LAPOSTE_TOKEN_UNKNOWN, since this method takes no caller fallback.
     */
    public static LaposteTokenState convertFromProtobuf(AppProtocol.PbHomeLaposteTokenState pbs) {
        LaposteTokenState result;
        switch (pbs) {
            case LAPOSTE_TOKEN_UNKNOWN: result =  LAPOSTE_TOKEN_UNKNOWN;
                break;
            case LAPOSTE_TOKEN_NONE: result = LAPOSTE_TOKEN_NONE;
                break;
            case LAPOSTE_TOKEN_SET_UNTESTED: result = LAPOSTE_TOKEN_SET_UNTESTED;
                break;
            case LAPOSTE_TOKEN_SET_VALID: result = LAPOSTE_TOKEN_SET_VALID;
                break;
            case LAPOSTE_TOKEN_SET_INVALID: result = LAPOSTE_TOKEN_SET_INVALID;
                break;
            case LAPOSTE_TOKEN_SET_REVOKED: result = LAPOSTE_TOKEN_SET_REVOKED;
                break;
            case LAPOSTE_TOKEN_SET_EXPIRED: result = LAPOSTE_TOKEN_SET_EXPIRED;
                break;
            default: result = LAPOSTE_TOKEN_UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * Scans all constants in order looking for the code. For example, 3 yields
     * LAPOSTE_TOKEN_SET_VALID, while a code outside 0 to 6, such as 7 or -1, yields
     * LAPOSTE_TOKEN_UNKNOWN.
     */
    public static LaposteTokenState convertFromInt(int value) {
        for(LaposteTokenState ltks : values()) {
            if (ltks.getValue() == value) {
                return ltks;
            }
        }
        return LAPOSTE_TOKEN_UNKNOWN;
    }

}
