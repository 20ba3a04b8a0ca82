/*
 * Shows the logs preference screen. While the screen is started, it listens for
 * HOME_MSG_GENERATE_LOGS messages and asks for the default email parameters, keeping the send-to,
 * subject and body of the latest message. Tapping any preference opens LogsDialogActivity with
 * those three values as extras, which LogsDialogFragment reads to prefill its form.
 */
package com.raltatro.athome.center.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeMessage;
import com.raltatro.athome.center.protocol.HomeMessageHandler;
import com.raltatro.athome.center.protocol.HomeMessageLogs;
import com.raltatro.athome.lib.protocol.HomeMessageType;

public class LogsPreferencesFragment extends PreferenceFragment {
    HomeMessageHandler mHomeMessageHandler;

    /**
     * These stay empty until a message arrives, so a tap before the reply opens the dialog with
     * blank fields.
     */
    private String mSendTo = "";
    private String mSubject = "";
    private String mBody = "";

    private HomeMessageHandler.HomeMessageListener mLogsListener = new HomeMessageHandler.HomeMessageListener() {
        @Override
        public void onMsgReceived(HomeMessage homeMsg) {
            if (homeMsg instanceof HomeMessageLogs) {
                HomeMessageLogs msg = (HomeMessageLogs) homeMsg;
                // Every logs message overwrites all three values, without checking the status.
                mSendTo    = msg.getSendto();
                mSubject   = msg.getSubject();
                mBody      = msg.getBody();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_logs);
        mHomeMessageHandler = HomeMessageHandler.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered before the request is sent, so the reply cannot arrive
        // unheard.
        mHomeMessageHandler.registerMessageListener(HomeMessageType.HOME_MSG_GENERATE_LOGS, mLogsListener);
        // The email params will be used for sending the logs.
        mHomeMessageHandler.requestDefaultParams();
    }

    @Override
    public void onStop() {
        super.onStop();

        mHomeMessageHandler.unregisterMessageListener(HomeMessageType.HOME_MSG_GENERATE_LOGS, mLogsListener);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Every preference tap opens the dialog, whichever preference was tapped, and returning
        // true marks the tap as handled.
        Intent i = new Intent(getActivity(), LogsDialogActivity.class);
        i.putExtra("send_to", mSendTo);
        i.putExtra("subject", mSubject);
        i.putExtra("msg_body", mBody);
        startActivity(i);
        return true;
    }
}
