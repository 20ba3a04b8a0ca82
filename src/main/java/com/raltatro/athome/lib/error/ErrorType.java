/*
 * Defines the app's error catalogue: each entry pairs a numeric code with a fixed English
 * description and an Android string resource id, and static lookups turn raw numbers back into
 * entries. Lookups scan the constants in declaration order and return a caller-given or computed
 * fallback when no code matches. The fallback is chosen by code band for plain codes and by
 * 4xx/5xx class for HTTP statuses. Server response codes are treated as an HTTP status in their
 * upper 16 bits. Entries also convert to and from the protocol's PbStatus message, with OK
 * becoming the default status.
 */
package com.raltatro.athome.lib.error;

import android.content.Context;

import com.raltatro.athome.lib.R;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.utils.MathUtils;

import java.util.HashSet;

public enum ErrorType {
    OK(200, "Ok", R.string.error_ok),

    WTF(666, "Unknown Error", R.string.error_app),

    // SERVER ERRORS
    SERVER_HTTP_BAD_REQUEST(400, "Cloud: Bad Request", R.string.error_server_protocol),
    SERVER_HTTP_UNAUTHORIZED(401, "Cloud: Unauthorized", R.string.error_server_protocol_now_allowed),
    SERVER_HTTP_FORBIDDEN(403, "Cloud: Forbidden", R.string.error_server_protocol_now_allowed),
    SERVER_HTTP_NOT_FOUND(404, "Cloud: Not Found", R.string.error_server_protocol),
    SERVER_HTTP_REQUEST_TIMEOUT(408, "Cloud: Request Timeout", R.string.error_server_connection_timeout),
    /**
     * The upper 16 bits are 0x0198 = 408, so fromServerResponseCode on a code such as 0x01980005,
     * which has no entry, falls back to SERVER_HTTP_REQUEST_TIMEOUT.
     */
    SERVER_PROTO_FROM_INITIATOR_GW_SDP_TIMEOUT(0x01980000, "Server: Gateway did not send SDP in time", R.string.error_server_gateway_sdp_timeout),
    SERVER_HTTP_CONFLICT(409, "Cloud: Conflict", R.string.error_server_protocol),
    /**
     * The upper half 0x0199 = 409 ties this code and the next one to SERVER_HTTP_CONFLICT when
     * fromServerResponseCode falls back.
     */
    SERVER_PROTO_REGISTER_ALREADY_REGISTERED(0x01990000, "Registration: already registered", R.string.error_server_registration_already_reg),
    SERVER_PROTO_REGISTER_CONFLICT_IN_USE(0x01990001, "Registration: Conflict! Already in use.", R.string.error_server_registration_in_use),
    SERVER_HTTP_INTERNAL_SERVER_ERROR(500, "Cloud: Internal Server Error", R.string.error_server),
    SERVER_HTTP_SERVICE_UNAVAILABLE(503, "Cloud: Service Unavailable", R.string.error_server),
    // SERVER MISC ERRORS
    SERVER_WTF(1000, "Cloud: Unknown Error", R.string.error_server),
    // SERVER CONNECTION ISSUES
    SERVER_CONNECTION_ERROR(1500, "Connection to cloud failed", R.string.error_server_connetion),
    SERVER_CONNECTION_TIMEOUT(1501, "Connection to cloud timed out", R.string.error_server_connection_timeout),
    SERVER_CONNECTION_UNREACHABLE(1502, "Cloud unreachable", R.string.error_server_connection_unreachable),
    SERVER_CONNECTION_SSL(1503, "SSL certificate problem during Cloud connection", R.string.error_server_connection_ssl),
    SERVER_CONNECTION_BAD_DATA(1510, "Cloud Server replied with illegal data", R.string.error_server_protocol),

    // GATEWAY ERRORS
    GATEWAY_WTF(2000, "Gateway: Unknown Error", R.string.error_gateway),
    GATEWAY_CONNECT_ERROR(2500, "Connection to Home Tablet failed", R.string.error_gateway_connection),
    GATEWAY_CONNECTION_TIMEOUT(2501, "Connection to Home Tablet timed out", R.string.error_gateway_connection_timeout),
    GATEWAY_CONNECT_UNREACHABLE(2502, "Home Tablet unreachable", R.string.error_gateway_connection_unreachable),
    GATEWAY_CONNECT_UNREACHABLE_LOCALHOST(2503, "Gateway Service not running", R.string.error_gateway_connection_unreachable_not_running),
    GATEWAY_CONNECT_ESTABLISH(2504, "Establishing connection failed", R.string.error_gateway_connection_establish),
    GATEWAY_CONNECT_CLOSED_BY_GATEWAY(2505, "Gateway closed connection", R.string.error_gateway_connection_closed),
    GATEWAY_CONNECTION_ABORTED(2506, "Connection to Home Tablet cancelled", R.string.error_gateway_connection_aborted),
    GATEWAY_PROTOCOL_BAD_DATA(2510, "Gateway replied with illegal data", R.string.error_gateway_protocol),
    GATEWAY_PROTOCOL_GW_VERSION_TOO_OLD(2511, "Gateway app needs update", R.string.error_gateway_protocol_gw_version_too_old),
    GATEWAY_PROTOCOL_APP_VERSION_TOO_OLD(2512, "Version too old, app needs update", R.string.error_gateway_protocol_app_version_too_old),
    GATEWAY_PROTOCOL_NOT_PAIRED(2513, "Not paired with gateway", R.string.error_gateway_protocol_invalid_pairing),
    GATEWAY_PROTOCOL_NOT_ALLOWED(2514, "Action not allowed", R.string.error_gateway_protocol_now_allowed),
    GATEWAY_PAIRING_DENIED(2600, "Pairing denied", R.string.error_gateway_protocol_pairing_denied),

    // APP ERRORS
    APP_WTF(3000, "App: Unknown Error", R.string.error_app),
    APP_NO_NETWORK(3001, "No network", R.string.error_user_internet),
    APP_PROTOCOL(3002, "App sent illegal data", R.string.error_app),

    // PLAY SERVICES ERRORS
    PLAY_SERVICES_OUT_OF_DATE(4000, "Play Services out of Date", R.string.error_play_services_outdated)

    ;

    /**
     * Code bands used only by getFallback. HTTP-style codes (200–503), 666, 4000 and the shifted
     * server codes all lie outside them, so an unknown code there gets WTF.
     */
    private static final int SERVER_MAX = 1999;
    private static final int SERVER_MIN = 1000;
    private static final int GATEWAY_MAX = 2999;
    private static final int GATEWAY_MIN = 2000;
    private static final int APP_MAX = 3999;
    private static final int APP_MIN = 3000;

    private final String mDescription;

    private final int mErrorCode;

    /**
     * Resolved against the caller's Context in getDisplayString, so the shown text follows the
     * device locale.
     */
    private final int mResId;

    ErrorType(int errorCode, String description, int resId) {
        mErrorCode = errorCode;
        mDescription = description;
        mResId = resId;
    }

    /**
     * Fixed English text used for exception messages and PbStatus error messages, unlike the
     * localized getDisplayString.
     */
    public String getUntranslated() {
        return mDescription;
    }

    public int getResId() {
        return mResId;
    }

    public String getDisplayString(Context context) {
        return context.getString(mResId);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Some debug code to find duplicate error codes.
     */
    public static void checkDuplicates() {
        // HashSet.add returns false on a repeat, so each later holder of a code is printed;
        // nothing is thrown. With duplicates, fromCode would return the first declared constant.
        HashSet<Integer> codes = new HashSet<>();
        for (ErrorType t: ErrorType.values()) {
            if (!codes.add(t.mErrorCode)) {
                System.err.println("ErrorCode already in use Error# "+t.mErrorCode+" - check "+t);
            }
        }
    }

    /**
     * Exact match first, then a band fallback: 2505 gives GATEWAY_CONNECT_CLOSED_BY_GATEWAY, while
     * an unlisted 1999 gives SERVER_WTF.
     */
    public static ErrorType fromCode(int code) {
        ErrorType fallback = getFallback(code);
        return fromCode(code, fallback);
    }

    public static ErrorType fromCode(int code, ErrorType fallback) {
        for (ErrorType e: ErrorType.values()) {
            if (e.mErrorCode == code) {
                return e;
            }
        }
        return fallback;
    }

    /**
     * The fallback applies only when no constant has this exact code: 404 matches
     * SERVER_HTTP_NOT_FOUND, 418 falls back to SERVER_HTTP_BAD_REQUEST, 502 to
     * SERVER_HTTP_INTERNAL_SERVER_ERROR, 302 to SERVER_WTF, and 200 matches OK.
     */
    public static ErrorType fromHttpStatus(int status) {
        final ErrorType fallback;
        if (MathUtils.inRange(400, status, 499)) {
            fallback = SERVER_HTTP_BAD_REQUEST;
        } else if (MathUtils.inRange(500, status, 599)){
            fallback = SERVER_HTTP_INTERNAL_SERVER_ERROR;
        } else {
            fallback = SERVER_WTF;
        }
        return fromCode(status, fallback);
    }

    public static ErrorType fromServerResponseCode(int responseCode) {
        // The unsigned shift keeps the extracted half non-negative. A plain status such as 404
        // yields 0 here, so the fallback becomes SERVER_WTF, but the exact match on 404 still wins
        // in fromCode.
        int httpPart = responseCode >>> 16;
        ErrorType httpErrorType = ErrorType.fromHttpStatus(httpPart);
        return ErrorType.fromCode(responseCode, httpErrorType);
    }

    /**
     * The bands do not overlap, so the order of the checks does not change the result.
     */
    private static ErrorType getFallback(int code) {
        if (MathUtils.inRange(SERVER_MIN, code, SERVER_MAX)) {
            return SERVER_WTF;
        }
        if (MathUtils.inRange(GATEWAY_MIN, code, GATEWAY_MAX)) {
            return GATEWAY_WTF;
        }
        if (MathUtils.inRange(APP_MIN, code, APP_MAX)) {
            return APP_WTF;
        }
        return ErrorType.WTF;
    }

    public AppProtocol.PbStatus toPbStatus() {
        // The default instance has no error number set, so passing it back through fromPbStatus
        // yields the caller's fallback, not OK.
        if (this == OK) {
            return AppProtocol.PbStatus.getDefaultInstance();
        }
        return AppProtocol.PbStatus.newBuilder()
                .setErrorNumber(mErrorCode)
                .setErrorMessage(getUntranslated())
                .setErrorCode(AppProtocol.PbErrorCode.ERROR)
                .build();
    }

    public AppProtocol.PbStatus toPbStatus(String message, AppProtocol.PbErrorCode pbErrorCode) {
        if (this == OK) {
            // For OK, only the message is set, and the error number and code stay unset.
            return AppProtocol.PbStatus.getDefaultInstance().toBuilder().setErrorMessage(message).build();
        }
        return AppProtocol.PbStatus.newBuilder()
                .setErrorNumber(mErrorCode)
                .setErrorMessage(message)
                .setErrorCode(pbErrorCode)
                .build();
    }

    /**
     * Without an error number, the fallback is returned. An unknown number also gives this
     * fallback, not a band-based one.
     */
    public static ErrorType fromPbStatus(AppProtocol.PbStatus pbStatus, ErrorType fallback) {
        if (!pbStatus.hasErrorNumber()) {
            return fallback;
        }
        return fromCode(pbStatus.getErrorNumber(), fallback);
    }
}
