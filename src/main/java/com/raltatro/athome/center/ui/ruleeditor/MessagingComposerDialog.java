/*
 * Builds the rule-editor dialog for an LCD message: a text field plus six ColorCheck views acting
 * as a single-choice color picker. Initial text and color come from the fragment arguments, with
 * the drawer background color as the default color. OK sends the provider id, message and color to
 * the hosting activity as an IConfigurationDialogReceiver, then hides the keyboard and dismisses
 * the dialog.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.ui.utils.ColorCheck;

import java.util.ArrayList;

public class MessagingComposerDialog extends DialogFragment {
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_COLOR = "color";
    protected String mProviderId;
    EditText mMessage;
    /**
     * Color of the most recently clicked ColorCheck, or the initial color; this is the value
     * returned.
     */
    int mColor;
    Button mValidationButton;
    ArrayList<ColorCheck> mColorChecks = new ArrayList<ColorCheck>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        mProviderId = b.getString("provider_id");
        // Create the dialog and set its content view
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.rule_config_lcd, null);
        mMessage = (EditText) v.findViewById(R.id.message);

        // Cleared so the list holds only the six views from the layout inflated just above.
        mColorChecks.clear();
        for (int id : new int[] { R.id.cc_white, R.id.cc_gray, R.id.cc_red, R.id.cc_green, R.id.cc_blue, R.id.cc_violet }) {
            mColorChecks.add((ColorCheck) v.findViewById(id));
        }

        for (final ColorCheck cc : mColorChecks) {
            // Clicking a color deselects every check and then selects this one, so at most one
            // stays selected through clicks.
            cc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mColor = cc.getColor();
                    // no more selected
                    for (ColorCheck other : mColorChecks)
                        other.setSelected(false);
                    // make myself selected
                    cc.setSelected(true);
                }
            });
        }

        mMessage.setText(b.getString(TAG_MESSAGE, ""));
        mColor = getResources().getColor(R.color.drawer_bg_color);
        // The argument color wins when present; if TAG_COLOR is absent, mColor stays the drawer
        // background color. If the color matches none of the six checks, none is shown selected,
        // but the color is still returned unchanged.
        mColor = b.getInt(TAG_COLOR, mColor);

        // reflect the color in the colorchecks
        for (ColorCheck cc : mColorChecks)
            if (cc.getColor() == mColor)
                cc.setSelected(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity must implement IConfigurationDialogReceiver, otherwise the
                        // cast below throws ClassCastException.
                        Intent data = new Intent();
                        data.putExtra("provider_id", mProviderId);
                        data.putExtra(TAG_MESSAGE, mMessage.getText().toString());
                        data.putExtra(TAG_COLOR, mColor);
                        ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);                        
                        dismiss();
                    }
                });

        return builder.create();
    }

}
