/*
 * Builds the rule-editor dialog that composes an email notification from the email or gmail
 * notification accounts held by PeripheralManager. When no such account exists, it shows a prompt
 * whose OK button opens the gateway's add-account screen. Otherwise it fills recipients, subject
 * and message from the fragment arguments, shows an account spinner only when more than one email
 * account exists, and tracks the chosen account id. onResume replaces the OK handler so the dialog
 * stays open until the recipients pass cleanup and validation, then sends the result Intent to the
 * hosting activity as an IConfigurationDialogReceiver. A layout listener on the activity content
 * view resizes the recipient suggestion dropdown when the keyboard appears.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.INotificationAccount;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailComposerDialog extends DialogFragment {
    public static final String TAG_ATTACHMENTS = "attachments";
    public static final String TAG_RECIPIENTS = "recipients";
    public static final String TAG_SUBJECT = "subject";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_SELECTED_ACCOUNT_ID = "account_id";
    protected String mProviderId;
    List<INotificationAccount> mData;
    /**
     * Set by onCreateDialog and read in onResume, so the OK override is installed only when the
     * compose form was built rather than the no-account prompt.
     */
    private boolean mEmailAccountFound = false;
    Spinner mSpinner;
    View mAccountSelectionLayout;
    RecipientEditTextView mRecipient;
    EditText mSubject;
    EditText mMessage;
    /**
     * The activity's content view, whose bottom edge is taken as the top of the keyboard when
     * sizing the dropdown; its layout listener is removed again in onDestroyView.
     */
    View mActivityCotentView;
    /**
     * Starts as the account matching the saved id, or the first email account, is updated by the
     * spinner, and is written into the result Intent.
     */
    String mSelectedAccountId;
    private View.OnLayoutChangeListener mLayoutChangeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PeripheralManager pm = PeripheralManager.getInstance();
        /* check if at least one email account available */
        for (Iterator<INotificationAccount> it = pm.getNotificationAccounts().iterator(); it.hasNext();) {
            INotificationAccount notifAccount = it.next();
            String type = notifAccount.getType();
            if (type.equals("email") ||
                type.equals("gmail")) {
                mEmailAccountFound = true;
            }
        }
        if (!mEmailAccountFound) {
            // send the proposional activity to add a new account of email type
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_email_account_available_title)
                    .setMessage(R.string.no_email_account_available_message)
                    .setNegativeButton(android.R.string.cancel, null)
            		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Adding an account needs a local gateway, so without one an
                            // explanatory dialog is shown instead of launching the gateway
                            // activity.
                            if(HomeManager.hasLocalGateway(getActivity())){
                            	Intent intent = new Intent();
                            	intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.notification.NotificationAddAccount");
                            	MailComposerDialog.this.startActivity(intent);	
                            }else{
                            	UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), R.string.rules_setting_summary_email_setup);
                            }
                        }
                    }).create();
            return dialog;
        }

        // The arguments bundle must be present; provider_id is passed back unchanged in the result
        // Intent.
        Bundle b = getArguments();
        mProviderId = b.getString("provider_id");
        // Create the dialog and set its content view
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.rule_config_mail, null);
        mRecipient = (RecipientEditTextView) v.findViewById(R.id.recipients);
        mActivityCotentView = getActivity().getWindow().findViewById(android.R.id.content);
        // A layout change with unchanged left, right and top but a bottom that moved up is taken
        // as the soft keyboard opening; for example, a bottom going from 1800 to 1100 triggers a
        // resize. The resize is posted so it runs after this layout pass, once the new heights are
        // final.
        mLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean isKeyboardShowing = true;
                isKeyboardShowing &= (oldLeft == left);
                isKeyboardShowing &= (oldRight == right);
                isKeyboardShowing &= (oldTop == top);
                if((isKeyboardShowing &= (oldBottom > bottom))) {
                    mActivityCotentView.post(new Runnable() {
                        @Override
                        public void run() {
                            autoAdaptDropdownHeight();
                        }
                    });
                }
            }
        };
        mActivityCotentView.addOnLayoutChangeListener(mLayoutChangeListener);
        mSubject = (EditText) v.findViewById(R.id.subject);
        mMessage = (EditText) v.findViewById(R.id.message);
        mRecipient.setText(b.getString(TAG_RECIPIENTS));
        if (b.getString(TAG_SUBJECT) == null) {
            // No subject given: use the default subject
            mSubject.setText(Preferences.getNotificationDefaultEmailSubject(getActivity()));
        } else { 
            mSubject.setText(b.getString(TAG_SUBJECT));
        }
        
        mMessage.setText(b.getString(TAG_MESSAGE));
        
        // Id of the account chosen earlier, possibly null; it picks the initial spinner position
        // below.
        String tag = b.getString(TAG_SELECTED_ACCOUNT_ID);
        
        // The RFC 822 tokenizer splits the recipient field on commas into address chips, and the
        // adapter supplies contact suggestions while typing.
        mRecipient.setTokenizer(new Rfc822Tokenizer());
        mRecipient.setAdapter(new BaseRecipientAdapter(getActivity()) {
        });
        Collection<INotificationAccount> list = pm.getNotificationAccounts();
        mData = Lists.newArrayList();
        // selection counts only email-type accounts, so it indexes mData rather than the full
        // account list; it stays 0 when no id matches or tag is null.
        int selection = 0;
        int count = 0;
        for (Iterator<INotificationAccount> it = list.iterator(); it.hasNext();) {
            INotificationAccount account = it.next();
            String type = account.getType();
            if (type.equals("email") ||
                type.equals("gmail")) {
                mData.add(account);
                if (account.getId().equals(tag)) {
                    selection = count;
                }
                count++;
            }
        }
        
        // With a single account the selection layout stays hidden and that account is used without
        // asking.
        if (mData.size() > 1) {
            mSpinner = (Spinner) v.findViewById(R.id.account);
            mAccountSelectionLayout = v.findViewById(R.id.account_selection_layout);
            mAccountSelectionLayout.setVisibility(View.VISIBLE);
            AccountSpinnerAdapter spinnerAdapter = new AccountSpinnerAdapter(getActivity(), android.R.layout.simple_list_item_1, mData);
            mSpinner.setAdapter(spinnerAdapter);
            mSpinner.setSelection(selection);
            
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mSelectedAccountId = mData.get(position).getId();
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        
        // mData cannot be empty here, because reaching this point requires mEmailAccountFound,
        // which was set using the same type filter.
        mSelectedAccountId = mData.get(selection).getId();
        
        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null) /* implemented in onResume */
                .create();

        return dialog;
    }

    /**
     * Shows each account by its getLabel text, both in the closed spinner and in its dropdown
     * list.
     */
    private class AccountSpinnerAdapter extends ArrayAdapter<INotificationAccount> implements SpinnerAdapter {
        List<INotificationAccount> mData;
        Context mContext;
        
        public AccountSpinnerAdapter(Context context, int textViewResourceId, List<INotificationAccount> data) {
            super(context, textViewResourceId, data);
            mData = data;
            mContext = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return newView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return newView(position, convertView, parent);
        }

        /**
         * Builds the simple_list_item_1 row only when no recycled view is offered and caches its
         * text1 TextView in the tag, so reused rows skip the lookup; the label is then set for the
         * current position.
         */
        private View newView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = super.getView(position, convertView, parent);
                TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(text);
            }
            TextView text = (TextView) convertView.getTag();
            text.setText(mData.get(position).getLabel(mContext));
            return convertView;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // getDialog is already set here because DialogFragment calls onCreateDialog before
        // onCreateView; the keyboard starts hidden.
        getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onDestroyView() {
        // Unregistering stops the activity-level listener from resizing the dropdown of a dialog
        // whose views are gone.
        if (mActivityCotentView != null && mLayoutChangeListener != null) {
            mActivityCotentView.removeOnLayoutChangeListener(mLayoutChangeListener);
            mLayoutChangeListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The positive button exists only once the dialog has been shown, which happens before
        // onResume, so its listener is replaced here rather than in onCreateDialog.
        super.onResume();
        // Override default Button onClick method in order to keep the Dialog
        // in case of error (wrong/empty email)

        if (mEmailAccountFound == true) {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order of checks: empty text, then stripping of display names and blank
                    // entries, then the pattern check; any failure sets an error on the field and
                    // leaves the dialog open.
                    String recipientsEmail = mRecipient.getText().toString();
                    if (recipientsEmail.isEmpty() || recipientsEmail.trim().isEmpty()) {
                        mRecipient.setError(getActivity().getString(R.string.email_recipient_empty));
                    } else {
                    	recipientsEmail = removeRedundancyFromEmailAddress(recipientsEmail);
                        if (!isEmailValid(recipientsEmail)) {
                            mRecipient.setError(getActivity().getString(R.string.email_recipient_wrong));
                        } else {
                            Intent data = new Intent();
                            data.putExtra("provider_id", mProviderId);
                            recipientsEmail = recipientsEmail.trim();
                            if (recipientsEmail.endsWith(",") && recipientsEmail.length() > 1) {
                                recipientsEmail = recipientsEmail.substring(0, recipientsEmail.length()-1);
                            }
                            data.putExtra(TAG_RECIPIENTS, recipientsEmail.split(","));
                            data.putExtra(TAG_SUBJECT, mSubject.getText().toString());
                            data.putExtra(TAG_MESSAGE, mMessage.getText().toString());
                            data.putExtra(TAG_SELECTED_ACCOUNT_ID, mSelectedAccountId);
                            // The attachments flag is set to true in every result.
                            data.putExtra(TAG_ATTACHMENTS, true);
                            ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
                            // Hides the keyboard before dismissing so it does not stay open over
                            // the activity.
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mRecipient.getWindowToken(), 0);
                            dismiss();
                        }
                    }
                }
            });

        }

    }
    
    private String removeRedundancyFromEmailAddress(String email) {
        String []addresses;
        if (email.contains(",")) {
            addresses = email.split(",");
        } else {
            addresses = new String[1];
            addresses[0]= email;
        }
        
        String result = "";
        for (String address : addresses) {
        	if (!address.trim().isEmpty()) {
        		int start = address.indexOf("<");
        		int end = address.indexOf(">");
        		if (start != -1 && end != -1) {
        			result += address.substring(start+1, end) + ",";
        		} else {
        			result += address + ",";
        		}
        	}
        	
        }
        return result;
    }
    
    /**
     * Accepts the string if either pattern matches, then rejects it if it starts with a dot after
     * trimming or contains .@ or a double dot anywhere. The first pattern allows addresses
     * separated by commas with optional spaces, including a trailing comma; the second allows
     * addresses wrapped in angle brackets.
     */
    private boolean isEmailValid(String email) {
        boolean isValid = false;

        /*
         * use regular expression to check email address's validation
         */
        String expression = "^([\\w\\.-]+@[a-zA-Z1-9]([\\w\\-]*\\.)+[A-Z]{2,4}\\s*,\\s*)*([\\w\\.-]+@[a-zA-Z1-9]([\\w\\-]*\\.)+[A-Z]{2,4})?$";
        // CASE_INSENSITIVE lets the [A-Z]{2,4} ending also match lowercase endings such as com.
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        //This check the chip checking: <user@host.example>
        String expressionWithChips = "^(<[\\w\\.-]+@[a-zA-Z1-9]([\\w\\-]*\\.)+[A-Z]{2,4}\\s*>,??\\s*)*([\\w\\.-]+@[a-zA-Z1-9]([\\w\\-]*\\.)+[A-Z]{2,4})?$";
        pattern = Pattern.compile(expressionWithChips, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        
        if (email.trim().startsWith(".")) {
            isValid = false;
        }
        
        if (email.contains(".@")) {
            isValid = false;
        }
        
        if (email.contains("..")) {
            isValid = false;
        }
        
        return isValid;
    }
    
    /**
     * Sets the suggestion dropdown to fill the space from the bottom of the recipient field down
     * to the bottom of the content view, which sits above the keyboard, minus the dropdown's
     * vertical offset. Example: field top 300 and height 100 give 400, content top 0 and height
     * 1000 give 1000, and an offset of 10 makes the height 590.
     */
    private void autoAdaptDropdownHeight() {
        /* First, get location of on screen */
        int[] location = new int[2];
        mRecipient.getLocationOnScreen(location); // location[1] is top
        int editBottom = location[1] + mRecipient.getHeight();
        mActivityCotentView.getLocationOnScreen(location); // location[1] is top
        int keyboardTop = location[1] + mActivityCotentView.getHeight();
        int verticalOffset = mRecipient.getDropDownVerticalOffset();
        mRecipient.setDropDownHeight(keyboardTop-editBottom-verticalOffset);
    }
    
}
