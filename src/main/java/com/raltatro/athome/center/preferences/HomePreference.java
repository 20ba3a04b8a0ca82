/*
 * Represents one home as a preference row, titled with the home name and summarised by its
 * connection or pairing state. admin opens the device administration screen for this home. rename
 * asks for a new name and passes it to the home as a change request. Rows sort by state, then
 * name, then home id; equality follows that order, while the hash comes from the home itself.
 * Title and summary are set once, at construction.
 */
package com.raltatro.athome.center.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.widget.EditText;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.lib.utils.MathUtils;
import com.raltatro.athome.lib.utils.StringUtils;
import com.google.common.base.Preconditions;

public class HomePreference extends Preference {

    private final Home mHome;

    public HomePreference(Context context, Home home) {
        super(context);
        // A null home fails here with NullPointerException, so every other method can use mHome
        // directly.
        mHome = Preconditions.checkNotNull(home, "home");
        refresh();
    }

    public Home getHome() {
        return mHome;
    }

    public void admin() {
        // The context must be an Activity; otherwise this cast throws ClassCastException.
        Activity act = (Activity)getContext();

        Intent intent = new Intent(act, PreferencesActivity.class);
        // The new activity shows only DeviceAdminPreferencesFragment, without the header list. The
        // home id string under "Home" is the extra that fragment reads to find the home.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DeviceAdminPreferencesFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        intent.putExtra("Home", mHome.getHomeId().toString());
        act.startActivity(intent);
    }
    
    public void rename() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.home_name);
        
        // Set up the input
        final EditText input = new EditText(getContext());
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(mHome.getHomeName());
        builder.setView(input);
        
        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
            @Override 
            public void onClick(DialogInterface dialog, int which) { 
                // The typed name is only sent as a request. The title shown on this row is not
                // changed by it, since refresh is called only from the constructor.
                mHome.requestNameChange(input.getText().toString());
            } 
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override 
            public void onClick(DialogInterface dialog, int which) { 
                dialog.cancel(); 
            } 
        });
        
        builder.show();
   }

    @Override
    public int compareTo(Preference preference) {

        if (!(preference instanceof HomePreference)) {
            return 1;
        }

        final Home self = mHome;
        final Home other = ((HomePreference)preference).mHome;

        // The same home compares equal at once, without reading state or names.
        if (self == other) {
            return 0;
        }

        // Arguments are given as other then self, which reverses the state order relative to the
        // name and id comparisons below.
        int order = MathUtils.compare(other.state().ordinal(), self.state().ordinal());

        if (order == 0) {
            // Null names count as empty, so an unnamed home sorts ahead of named homes in the same
            // state.
            final String selfName = StringUtils.nullToEmpty(self.getHomeName());
            final String otherName = StringUtils.nullToEmpty(other.getHomeName());
            order = String.CASE_INSENSITIVE_ORDER.compare(selfName, otherName);

            if (order == 0) {
                // Homes with the same state and name are told apart by their id text, so two homes
                // compare equal here only when their ids match.
                order = String.CASE_INSENSITIVE_ORDER.compare(self.getHomeId().toString(), other.getHomeId().toString());
            }
        }

        return order;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HomePreference && compareTo((HomePreference)other) == 0;
    }

    @Override
    public int hashCode() {
        return mHome.hashCode();
    }

    private String getSummaryText() {

        final String text;

        // Maps the home state to a status string. A paired home shows "not set up" when the last
        // error is OK and the error text otherwise. Both pairing states show the pairing text. An
        // unpaired home shows text only after an error, and any other state gives an empty
        // summary.
        switch(mHome.state()) {
        case STATE_CONNECTED:
            text = getContext().getString(R.string.device_status_connected);
            break;
        case STATE_CONNECTING_IN_PROGRESS:
            text = getContext().getString(R.string.device_status_not_connected);
            break;
        case STATE_PAIRED:
            if (mHome.lastErrorState() == Home.ErrorState.OK) {
                text = getContext().getString(R.string.device_status_paired_not_set_up);
            } else {
                text = getContext().getString(R.string.device_status_in_error);
            }
            break;
        case STATE_PAIRING_IN_PROGRESS:
            text = getContext().getString(R.string.device_status_pairing);
            break;
        case STATE_PAIRING_REQUEST:
            text = getContext().getString(R.string.device_status_pairing);
            break;
        case STATE_UNPAIRED:
            if (mHome.lastErrorState() != Home.ErrorState.OK) {
                text = getContext().getString(R.string.device_status_unpaired);
            } else {
                text = "";
            }
            break;
        default:
            text = "";
            break;
        }

        return text;
    }

    private void refresh() {
        setTitle(mHome.getHomeName());
        setSummary(getSummaryText());
    }

}
