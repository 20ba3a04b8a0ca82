/*
 * Shows a short message for an ErrorType and, when tapped, a dialog with a longer description of
 * it. setError maps groups of error types to a short string resource and records in
 * mHasLongMessage whether a description exists. Types without a mapping, OK included, get a
 * generic text with the numeric code and no tap hint. onClick repeats the same grouping to choose
 * the description resource, so the two chains must list the same types.
 */
package com.raltatro.athome.center.ui.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.lib.error.ErrorType;

import java.util.Locale;

public class DetailledErrorView extends FrameLayout implements View.OnClickListener {

    private final TextView mMessage;
    private final View mTapForMore;
    private ErrorType mError;
    /**
     * True only for mapped error types; it drives the tap hint's visibility and is exposed through
     * hasLongMessage.
     */
    private boolean mHasLongMessage = false;

    public DetailledErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.detailled_error, this);
        // The click listener is set on the inflated inner layout, so taps anywhere on the message
        // area open the description.
        findViewById(R.id.layout).setOnClickListener(this);
        mMessage = (TextView) findViewById(R.id.message);
        mTapForMore = findViewById(R.id.tap_for_more);
    }

    public void setError(ErrorType error) {
        mError = error;
        // Zero means no mapped resource; real resource ids are positive, which the later test
        // relies on.
        int errorMessage = 0;

        if (mError == ErrorType.OK) {
            mHasLongMessage = false;
        } else if (mError == ErrorType.SERVER_CONNECTION_ERROR
                || mError == ErrorType.SERVER_CONNECTION_TIMEOUT
                || mError == ErrorType.SERVER_CONNECTION_UNREACHABLE) {
            errorMessage = R.string.center_error_server_connection;
            mHasLongMessage = true;
        } else if (mError == ErrorType.APP_NO_NETWORK) {
            errorMessage = R.string.center_error_app_no_network;
            mHasLongMessage = true;
        } else if (mError == ErrorType.SERVER_PROTO_FROM_INITIATOR_GW_SDP_TIMEOUT) {
            errorMessage = R.string.center_error_gateway_data;
            mHasLongMessage = true;
        } else if (mError == ErrorType.GATEWAY_CONNECT_ESTABLISH) {
            errorMessage = R.string.center_error_gateway_connection;
            mHasLongMessage = true;
        } else if (mError == ErrorType.SERVER_HTTP_UNAUTHORIZED
                || mError == ErrorType.SERVER_HTTP_FORBIDDEN) {
            errorMessage = R.string.center_error_user_invalid;
            mHasLongMessage = true;
        }

        if (errorMessage > 0) {
            mMessage.setText(errorMessage);
        } else {
            // Shows the code in decimal and hex, for example 255 becomes "255 / 0xff"; Locale.US
            // keeps the digits ASCII on every device locale.
            String errorCodeString = String.format(Locale.US, "%d / 0x%x", error.getErrorCode(), error.getErrorCode());
            mMessage.setText(getResources().getString(R.string.center_error_unknown, errorCodeString));
            mHasLongMessage = false;
        }

        mTapForMore.setVisibility(mHasLongMessage ? View.VISIBLE : View.GONE);
    }

    public boolean hasLongMessage() {
        return mHasLongMessage;
    }

    @Override
    public void onClick(View v) {
        // Uses the same groups as setError, but maps them to the longer description strings.
        int errorMessage = 0;
        if (mError == ErrorType.SERVER_CONNECTION_ERROR
                || mError == ErrorType.SERVER_CONNECTION_TIMEOUT
                || mError == ErrorType.SERVER_CONNECTION_UNREACHABLE) {
            errorMessage = R.string.center_error_server_connection_description;
        } else if (mError == ErrorType.APP_NO_NETWORK) {
            errorMessage = R.string.center_error_app_no_network_description;
        } else if (mError == ErrorType.SERVER_PROTO_FROM_INITIATOR_GW_SDP_TIMEOUT) {
            errorMessage = R.string.center_error_gateway_data_description;
        } else if (mError == ErrorType.GATEWAY_CONNECT_ESTABLISH) {
            errorMessage = R.string.center_error_gateway_connection_description;
        } else if (mError == ErrorType.SERVER_HTTP_UNAUTHORIZED
                || mError == ErrorType.SERVER_HTTP_FORBIDDEN) {
            errorMessage = R.string.center_error_user_invalid_description;
        }

        // Unmapped errors have no description, so a tap on them does nothing.
        if (errorMessage > 0) {
            new AlertDialog.Builder(getContext())
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }


}
