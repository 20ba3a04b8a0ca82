package com.raltatro.athome.lib.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView to auto complete email address in the middle of a whole string expected to contain multiple comma separated email addresses.
 *
 */
public class EmailAddressAutoCompleteTextView extends AutoCompleteTextView {
    private static final boolean DBG = false;
    private static final String TAG = "EmailAddressAutoCompleteTextView";

    public EmailAddressAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmailAddressAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Convenience method: Append the currently selected auto-complete text to the field.
     */
    @Override
    public void performCompletion() {
        super.performCompletion();
    }

    /**
     * Override the stock implementation as the stock one forces to only handle one email address.
     * Here, we enable auto completion for multiple email addresses separated by a comma.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(getTextAfterTheLastComma(text), keyCode);
    }

    /**
     * Override the stock implementation as the stock one forces to only handle one email address.
     * Here, we enable auto completion for multiple email addresses separated by a comma.
     */
    @Override
    protected void replaceText(CharSequence text) {

        // If no previous email address, just replace it.
        // Otherwise, append
        if (!getText().toString().contains(",")) {

            // text must be a String instance, otherwise this cast throws ClassCastException.
            String stext = (String) text;
            stext = stext.trim();
            // The trailing ", " makes the next typed characters start a new address segment.
            stext = stext + ", ";

            super.replaceText(stext);

        } else {

            String concat = getTextUpToTheLastComma(getText().toString()) + ", " + text;
            concat = concat.trim();
            concat = concat + ", ";

            super.replaceText(concat);
        }
    }

    private static CharSequence getTextAfterTheLastComma(CharSequence text) {
        return getTextAfterTheLastComma(text.toString());
    }

    private static String getTextAfterTheLastComma(String text) {
        String[] subStrings = text.toString().split(",", -1);
        if (subStrings != null && subStrings.length > 0) {
            return subStrings[subStrings.length - 1].trim();
        } else {
            return text;
        }
    }

    private static String getTextUpToTheLastComma(String text) {
        int lastCommaIndex = text.lastIndexOf(",");
        // A comma only at index 0 is not treated as a separator; the whole text is returned.
        if (lastCommaIndex > 0){
            return text.substring(0, lastCommaIndex).trim();
        } else {
            return text;
        }
    }
}
