// Stand-in for Google Play services' Status (com.google.android.gms.common.api): the outcome of a
// call to a stand-in service, code 0 for success.
package com.google.android.gms.common.api;

public final class Status {

    private final int mCode;
    private final String mMessage;

    public Status(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mCode == 0;
    }

    public String getStatusMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "Status{code=" + mCode + ", message=" + mMessage + "}";
    }
}
