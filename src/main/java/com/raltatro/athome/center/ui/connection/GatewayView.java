/*
 * A card view showing one home: its name, IP, a coloured status line, an optional progress
 * indicator, an additional-info line and a detailed error. It has two update paths. update(Home)
 * maps the home's connection state, and update(HomePairingEvent) maps a pairing step. Each path
 * fills local text resources, colours and visibilities in a switch and applies them afterwards; -1
 * means no resource and is shown as "---". Only update(Home) stores mStatusTextColor, which
 * setDeleteMode restores when delete mode ends. For version-too-old errors, either path shows a
 * dialog unless UIUtils reports that one has already popped up.
 */
package com.raltatro.athome.center.ui.connection;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.pairing.HomePairingEvent;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;

public class GatewayView extends FrameLayout {

    Home mHome = null;

    final View mBackground;
    final ImageView mIcon;
    final TextView mName;
    final TextView mIp;
    final TextView mStatus;
    /**
     * Status colour from the last update(Home). setDeleteMode(false) restores it after the white
     * delete-mode text.
     */
    private int mStatusTextColor;
    final View mStatusProgress;
    final TextView mAdditionalInfo;
    final DetailledErrorView mDetailledError;

    final int mTextColorNeutral;
    final int mTextColorSuccess;
    final int mTextColorError;

    /**
     * When set, a connected home shows the disconnect string instead of the connected one.
     */
    private boolean mPressToDisconnectMode = false;
    /**
     * When false, update(Home) always hides the additional-info line. update(HomePairingEvent)
     * ignores this flag.
     */
    boolean mDisplayAdditionalInfo = true;

    public GatewayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without a parent, so the layout root's own layout attributes are dropped and
        // addView gives it default frame parameters.
        View v = LayoutInflater.from(context).inflate(R.layout.view_gateway, null);

        addView(v);

        setClickable(true);

        mBackground = v.findViewById(R.id.background);
        mIcon = (ImageView)v.findViewById(R.id.icon);
        mName = (TextView)v.findViewById(R.id.name);
        mIp = (TextView)v.findViewById(R.id.ip);
        mStatus = (TextView)v.findViewById(R.id.statusText);
        mStatusProgress = v.findViewById(R.id.statusProgress);
        mAdditionalInfo = (TextView)v.findViewById(R.id.additionalInfo);
        mDetailledError = (DetailledErrorView)v.findViewById(R.id.detailedError);

        // The three status colours are resolved once here and reused by every update.
        mTextColorNeutral = getResources().getColor(R.color.status_text_neutral);
        mTextColorSuccess = getResources().getColor(R.color.status_text_success);
        mTextColorError = getResources().getColor(R.color.status_text_error);
    }

    /**
     * Redirects background changes, including those made by setDeleteMode, to the inner background
     * view instead of this frame.
     */
    @Override
    public void setBackgroundResource(int resid) {
        mBackground.setBackgroundResource(resid);
    }

    public Home getHome() {
        return mHome;
    }

    public View getFocusView() {
        return mBackground;
    }

    public void setPressToDisconnectMode(boolean enable) {
        mPressToDisconnectMode = enable;
    }
    
    public void setDisplayAdditionalInfo(boolean display) {
        mDisplayAdditionalInfo = display;
    }

    /**
     * Shows a generic pairing-in-progress status with the name, IP and additional info hidden, for
     * use while no home is known.
     */
    public void setPairingToUnknownHome() {
        mName.setVisibility(GONE);
        mIp.setVisibility(GONE);

        mStatus.setText(R.string.doing_pairing);
        mStatusProgress.setVisibility(VISIBLE);
        mStatus.setTextColor(mTextColorNeutral);
        mAdditionalInfo.setVisibility(GONE);
    }

    public void update(final Home home) {
        // A null home is ignored, so the previous home and display stay as they were.
        if(home == null)
            return;

        mHome = home;

        String name = home.getHomeName();
        if(name != null && name.length() != 0) {
            mName.setVisibility(VISIBLE);
        } else {
            mName.setVisibility(GONE);
        }
        // The text is set even when the view is hidden, so a null or empty name also clears the
        // old text.
        mName.setText(name);

        String ip = home.getIp();
        if(ip != null && ip.length() != 0) {
            mIp.setVisibility(VISIBLE);
        } else {
            mIp.setVisibility(GONE);
        }
        mIp.setText(ip);

        // -1 marks "no string". For example, STATE_OUT_OF_RANGE and STATE_PAIRING_REQUEST leave it
        // unchanged, so the status reads "---".
        int resId = -1;
        mStatusTextColor = mTextColorNeutral;
        int resId2 = -1;
        int additionalInfoTextColor = mTextColorNeutral;
        int progressVisibility = GONE;
        int additionalInfoVisibility = GONE;
        int detailledErrorVisibility = GONE;
        switch(home.state()) {
            case STATE_OUT_OF_RANGE:
                // No status text
                break;
            case STATE_UNPAIRED:
                // An unpaired home whose last error state is not OK shows
                // notPairedGatewayIsNotHomeAnymore in the error colour.
                if(home.lastErrorState() == Home.ErrorState.OK) {
                    resId = R.string.notPaired;
                } else { // Unpaired with an error
                    resId = R.string.notPairedGatewayIsNotHomeAnymore;
                    mStatusTextColor = mTextColorError;
                }
                break;
            case STATE_PAIRING_IN_PROGRESS:
                resId = R.string.doing_pairing;
                progressVisibility = VISIBLE;
                additionalInfoVisibility = VISIBLE;
                resId2 = R.string.pairing_request_login;
                break;
            case STATE_PAIRING_REQUEST:
                break;
            case STATE_PAIRED:
                if(home.lastErrorState() != Home.ErrorState.OK) {
                    resId = R.string.paired_with_error;
                    mStatusTextColor = mTextColorError;
                    additionalInfoVisibility = VISIBLE;
                    resId2 = R.string.paired_with_error_details;
                    additionalInfoTextColor = mTextColorSuccess;

                    // The detailed error view is shown with the home's last protocol error, and is
                    // clickable only when that error has a long message.
                    ErrorType error = home.getLastProtocolError();
                    mDetailledError.setError(error);
                    detailledErrorVisibility = VISIBLE;
                    mDetailledError.setClickable(mDetailledError.hasLongMessage());

                    // In alpha mode, a toast also shows the error's display string. A second line
                    // carries the exception's short string, or is empty when there is no
                    // exception.
                    if(AlphaMode.isAlphaModeOn()) {
                        RaltatroErrorTypeException e = home.getLastProtocolException();
                        String errorStr = error.getDisplayString(getContext());
                        String msg = "";
                        if(e != null)
                            msg = e.toShortString();
                        Toast.makeText(getContext(), errorStr+"\n"+msg, Toast.LENGTH_SHORT).show();
                    }

                    if(error == ErrorType.GATEWAY_PROTOCOL_APP_VERSION_TOO_OLD && !UIUtils.isApplicationTooOldDialogPopuped()) {
                        UIUtils.getApplicationTooOldDialog(getContext()).show();
                    } else if(error == ErrorType.GATEWAY_PROTOCOL_GW_VERSION_TOO_OLD && !UIUtils.isGatewayTooOldDialogPopuped()) {
                        UIUtils.getGatewayTooOldDialog(getContext()).show();
                    }
                } else {
                    // A paired home without errors uses the same details string and success
                    // colour, but a neutral status colour and no detailed error.
                    resId = R.string.paired;
                    mStatusTextColor = mTextColorNeutral;
                    additionalInfoVisibility = VISIBLE;
                    resId2 = R.string.paired_with_error_details;
                    additionalInfoTextColor = mTextColorSuccess;
                }
                break;
            case STATE_CONNECTING_IN_PROGRESS:
                resId = R.string.connecting;
                break;
            case STATE_CONNECTED:
                if(mPressToDisconnectMode) {
                    resId = R.string.disconnect;
                } else {
                    resId = R.string.connected;
                }
                mStatusTextColor = mTextColorSuccess;
                break;
            default:
                break;
        }

        // Every view is set after the switch, so each update clears whatever the previous state
        // showed.
        mStatusProgress.setVisibility(progressVisibility);
        mStatus.setTextColor(mStatusTextColor);
        if(resId == -1) {
            mStatus.setText("---");
        } else {
            mStatus.setText(resId);
        }
        // Applied after the switch, so mDisplayAdditionalInfo set to false overrides whatever
        // visibility the switch chose.
        if(mDisplayAdditionalInfo) mAdditionalInfo.setVisibility(additionalInfoVisibility);
        else mAdditionalInfo.setVisibility(GONE);
        mAdditionalInfo.setTextColor(additionalInfoTextColor);
        if(resId2 == -1) {
            mAdditionalInfo.setText("---");
        } else {
            mAdditionalInfo.setText(resId2);
        }
        mDetailledError.setVisibility(detailledErrorVisibility);
        setTag(home);
    }

    /**
     * Unlike update(Home), this does not guard against null. It leaves the detailed error view and
     * mStatusTextColor untouched and ignores mDisplayAdditionalInfo.
     */
    public void update(HomePairingEvent pairingEvent) {
        // mHome may become null here. Afterwards getHome returns null and the name and IP are
        // hidden.
        mHome = pairingEvent.getHome();

        if(mHome != null) {
            String name = mHome.getHomeName();
            if(name != null && name.length() != 0) {
                mName.setVisibility(VISIBLE);
            } else {
                mName.setVisibility(GONE);
            }
            mName.setText(name);

            String ip = mHome.getIp();
            if(ip != null && ip.length() != 0) {
                mIp.setVisibility(VISIBLE);
            } else {
                mIp.setVisibility(GONE);
            }
            mIp.setText(ip);
        } else {
            mName.setVisibility(GONE);
            mIp.setVisibility(GONE);
        }

        int resId = -1;
        int color = mTextColorNeutral;
        int progressVisibility = GONE;
        int resId2 = -1;
        int additionalInfoTextColor = mTextColorNeutral;
        int additionalInfoVisibility = GONE;
        switch(pairingEvent.getState()) {
            // REQUESTING_TOKEN shows progress plus pairing_request_login. REQUESTING_PAIRING and
            // REQUESTING_PAIRING_SUCCESS show only progress.
            case REQUESTING_TOKEN:
                resId = R.string.doing_pairing;
                progressVisibility = VISIBLE;
                additionalInfoVisibility = VISIBLE;
                resId2 = R.string.pairing_request_login;
                break;
            case REQUESTING_PAIRING:
                resId = R.string.doing_pairing;
                progressVisibility = VISIBLE;
                break;
            case FAILED_INVALID_HOME:
                resId = R.string.pairing_failure_message;
                color = mTextColorError;
                break;
            case REQUESTING_PAIRING_SUCCESS:
                resId = R.string.doing_pairing;
                progressVisibility = VISIBLE;
                break;
            case PAIRED:
                resId = R.string.pairing_success_message;
                color = mTextColorSuccess;
                break;
            // Example: a reason of GATEWAY_PROTOCOL_GW_VERSION_TOO_OLD replaces
            // pairing_failure_message with that error's own resource and may show the
            // gateway-too-old dialog. A null reason keeps pairing_failure_message.
            case REQUESTING_PAIRING_FAILED:
                resId = R.string.pairing_failure_message;
                ErrorType error = pairingEvent.getReason();
                if(error != null) {
                    resId = error.getResId();
                    if(error == ErrorType.GATEWAY_PROTOCOL_APP_VERSION_TOO_OLD && !UIUtils.isApplicationTooOldDialogPopuped()) {
                        UIUtils.getApplicationTooOldDialog(getContext()).show();
                    } else if(error == ErrorType.GATEWAY_PROTOCOL_GW_VERSION_TOO_OLD && !UIUtils.isGatewayTooOldDialogPopuped()) {
                        UIUtils.getGatewayTooOldDialog(getContext()).show();
                    }
                }
                color = mTextColorError;
                break;
            default:
                break;
        }

        // The status is forced visible here; update(Home) never changes its visibility.
        mStatus.setVisibility(VISIBLE);
        mStatus.setTextColor(color);
        if(resId == -1)
            mStatus.setText("---");
        else
            mStatus.setText(resId);

        mStatusProgress.setVisibility(progressVisibility);

        mAdditionalInfo.setVisibility(additionalInfoVisibility);
        mAdditionalInfo.setTextColor(additionalInfoTextColor);
        if(resId2 == -1)
            mAdditionalInfo.setText("---");
        else
            mAdditionalInfo.setText(resId2);

    }

    /**
     * Delete mode turns the name, IP, status and icon white over the delete background. Leaving it
     * restores the black name, the IP colour resource, the status colour from the last
     * update(Home) and an unfiltered icon.
     */
    public void setDeleteMode(boolean enabled) {
        if(enabled) {
            setBackgroundResource(R.drawable.bkg_gateway_delete);

            mName.setTextColor(Color.WHITE);
            mIp.setTextColor(Color.WHITE);
            mStatus.setTextColor(Color.WHITE);
            mIcon.setColorFilter(Color.WHITE);
        } else {
            setBackgroundResource(R.drawable.bkg_gateway);

            mName.setTextColor(Color.BLACK);
            mIp.setTextColor(getResources().getColor(R.color.gateway_ip_text));
            mStatus.setTextColor(mStatusTextColor);
            mIcon.setColorFilter(null);
        }
    }

}
