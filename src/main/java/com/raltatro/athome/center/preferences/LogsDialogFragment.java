/*
 * Email form for sending generated logs. Its recipient, subject and body are prefilled from the
 * host activity's intent extras "send_to", "subject" and "msg_body". Pressing Send locks the
 * fields, shows progress and asks HomeMessageHandler to generate the logs. The listener, which is
 * registered only between onStart and onStop, receives HOME_MSG_GENERATE_LOGS replies and updates
 * the progress text on the UI thread. mSending makes the listener react only after Send was
 * pressed and until a final status arrives. Dismissing the dialog finishes the host activity.
 */
package com.raltatro.athome.center.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeMessage;
import com.raltatro.athome.center.protocol.HomeMessageHandler;
import com.raltatro.athome.center.protocol.HomeMessageLogs;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.raltatro.athome.lib.protocol.HomeRequestStatus;
import com.raltatro.athome.lib.ui.utils.ContactEmailAdapter;

public class LogsDialogFragment extends DialogFragment {

    private View mProgressBar;
    private TextView mProgressText;
    private AutoCompleteTextView mRecipient;
    private EditText mSubject;
    private EditText mBody;

    /**
     * These stay empty when an extra is missing, so the matching field is shown blank.
     */
    private String mSendToText = "";
    private String mSubjectText = "";
    private String mBodyText = "";

    private boolean mSending = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The extras are read on every dialog creation, so a recreated dialog is refilled from the
        // intent and not from earlier edits.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            if (intent.getStringExtra("send_to") != null) {
                mSendToText = intent.getStringExtra("send_to");
            }
            if (intent.getStringExtra("subject") != null) {
                mSubjectText = intent.getStringExtra("subject");
            }
            if (intent.getStringExtra("msg_body") != null) {
                mBodyText = intent.getStringExtra("msg_body");
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_logs, null);
        mProgressBar = dialogView.findViewById(R.id.dialog_progress_bar);
        mProgressText = (TextView) dialogView.findViewById(R.id.dialog_progress_text);
        mRecipient = (AutoCompleteTextView)dialogView.findViewById(R.id.sendto_text);
        mRecipient.setText(mSendToText);
        mSubject = (EditText)dialogView.findViewById(R.id.subject_text);
        mSubject.setText(mSubjectText);
        mBody = (EditText)dialogView.findViewById(R.id.body_text);
        mBody.setText(mBodyText);

        ContactEmailAdapter adapter = new ContactEmailAdapter(getActivity());
        // ContactEmailAdapter supplies autocomplete suggestions for the recipient field.
        mRecipient.setAdapter(adapter);

        final Button sendButton = (Button)dialogView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the send button once sending has started.
                sendButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressText.setText(R.string.logs_dialog_sending_msg);
                mProgressText.setVisibility(View.VISIBLE);

                String sendto = mRecipient.getText().toString();
                String subject = mSubject.getEditableText().toString();
                String body = mBody.getEditableText().toString();

                // The inputs are locked so that the sent values cannot change while the request
                // runs. Nothing here unlocks them or shows the button again, so each dialog sends
                // at most one request.
                mRecipient.setEnabled(false);
                mSubject.setEnabled(false);
                mBody.setEnabled(false);

                // The flag is set before the request goes out, so replies that follow it are not
                // dropped by the listener.
                mSending = true;
                // Request the logs.
                mHomeMessageHandler.requestGenerateLogs(sendto, subject, body);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
               .setTitle(R.string.logs_dialog_title)
               .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached, so in that case there is no
        // activity to finish.
        if (activity != null)
            activity.finish();
    }

    /**
     * Fetched in onStart; onStop relies on it to unregister the same listener.
     */
    HomeMessageHandler mHomeMessageHandler;

    private HomeMessageHandler.HomeMessageListener mLogsListener =
        new HomeMessageHandler.HomeMessageListener() {
        @Override
        public void onMsgReceived(HomeMessage homeMsg) {
            if (homeMsg instanceof HomeMessageLogs) {
                HomeMessageLogs msg = (HomeMessageLogs) homeMsg;
                // Messages that arrive before Send was pressed, or after a final status, or that
                // carry no status, are ignored. A missing result counts as 0.
                if (mSending && msg.hasStatus()) {
                    HomeRequestStatus status = msg.getStatus();
                    int result = 0;
                    if (msg.hasResult())
                        result = msg.getResult();
                    handleResult(status, result);
                }
            }
        }

        private void handleResult(final HomeRequestStatus status, final int result) {
            final Activity activity = getActivity();
            // A detached fragment has no activity and no live views, so the update is skipped.
            if (activity == null) {
                return;
            }

            // Run the UI updates on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An ongoing status keeps the spinner running. Start-failed, failed and
                    // completed each clear mSending and hide the spinner, so later messages are
                    // ignored. The failed text is the failure string, a space, then the result
                    // code, for example the string followed by " 0".
                    switch(status) {
                    case REQ_HOME_REQ_ONGOING:
                        mProgressText.setText(R.string.logs_dialog_sending_msg);
                        break;
                    case REQ_HOME_START_FAILED:
                        mSending = false;
                        mProgressBar.setVisibility(View.GONE);
                        mProgressText.setText(R.string.logs_dialog_start_fail_msg);
                        break;
                    case REQ_HOME_REQ_FAILED:
                        String text = activity.getString(R.string.logs_dialog_fail_msg) + " " + result;
                        mSending = false;
                        mProgressBar.setVisibility(View.GONE);
                        mProgressText.setText(text);
                        break;
                    case REQ_HOME_REQ_COMPLETED:
                        mSending = false;
                        mProgressBar.setVisibility(View.GONE);
                        mProgressText.setText(R.string.logs_dialog_done_msg);
                        break;
                    }
                }
            });
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        mHomeMessageHandler = HomeMessageHandler.getInstance();
        // Registered on start and unregistered on stop, so replies reach the dialog only while it
        // is visible.
        mHomeMessageHandler.registerMessageListener(HomeMessageType.HOME_MSG_GENERATE_LOGS, mLogsListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        mHomeMessageHandler.unregisterMessageListener(HomeMessageType.HOME_MSG_GENERATE_LOGS, mLogsListener);
    }
}
