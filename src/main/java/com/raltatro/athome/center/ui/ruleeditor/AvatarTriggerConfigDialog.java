/*
 * Builds the rule-editor dialog for a person-location trigger: the user picks one person of the
 * selected home from a spinner, plus an ordered list of location states from home, close to home,
 * away and unknown. The chosen UUID is kept in uuid and the states in location. Both are seeded
 * from saved state first, then from the arguments, and written back in onSaveInstanceState. Every
 * edit to location goes through setAction(int, int), which rebuilds all rows through
 * LocationAdapter.refreshView; each row's spinner uses an ActionAdapter whose entries are drawn by
 * setAction(int, View). On OK the provider id, the UUID and the list are sent in an Intent to the
 * host activity, which must implement IConfigurationDialogReceiver.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.home.admin.User;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.PeopleAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class AvatarTriggerConfigDialog extends DialogFragment {
    public static final String TAG_USER = "USER";
    public static final String TAG_LOCATION =  "LOCATION";

    /**
     * Marks the remove choice in a row's spinner; setAction(int, int) treats any negative code as
     * a removal.
     */
    public static final int ACTION_DELETE = -1;

    /**
     * The four state codes 0 to 3 serve both as list values and as switch cases below;
     * setAction(int, int) ignores codes of 4 or more.
     */
    public static final int ACTION_HOME = 0;

    public static final int ACTION_CLOSE_TO_HOME = 1;

    public static final int ACTION_AWAY = 2;

    public static final int ACTION_UNKNOWN = 3;

    private AlertDialog mAvatarTriggerDialog;

    /**
     * UUID of the chosen person as a string; when it stays empty the first person in the spinner
     * is preselected.
     */
    private String uuid="";
    private View dialogView;

    /**
     * State codes in row order, one row per entry; made non-empty when the dialog is built and
     * shrunk only through the remove choice, which is offered only while two or more entries
     * exist.
     */
    private ArrayList<Integer> location;

    private LocationAdapter locationAdapter;

    private Activity mContext;

    private Spinner userView;

    /** The users' adapter, let go of when the dialog is destroyed. */
    private PeopleAdapter mPeopleAdapter;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no people in the home, only a message dialog with a cancel button is shown and the
        // fields below stay unset.
        Collection<User> users = HomeManager.getInstance().getSelectedHome().getUserManager().getUsers();
        mContext = getActivity();
        Dialog dialog;
        if (users.size() < 1) {
            // Alert
            dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.avatar_trigger_no_person_title)
                    .setMessage(R.string.avatar_trigger_no_person_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        else {
            location = new ArrayList<Integer>();
            int user;

            final String providerId;
            providerId = args.getString("provider_id");
            uuid="";

            // Saved state wins over the arguments, so a recreated dialog keeps the user's pick; a
            // missing or empty string falls through to the next source.
            if (savedInstanceState != null && savedInstanceState.getString(TAG_USER) != null && !savedInstanceState.getString(TAG_USER).isEmpty()) {
                uuid = savedInstanceState.getString(TAG_USER);
            } else if (args != null && args.getString(TAG_USER) != null && !args.getString(TAG_USER).isEmpty()) {
                uuid = args.getString(TAG_USER);
            }

            user = 0;

            // Finds the matching person's index in the collection's iteration order and uses it as
            // the spinner position; with no match it stays 0, the first person.
            if (!uuid.isEmpty()){
                int it = 0;
                while (users.size()>it) {
                    if (((User) users.toArray()[it]).getUUID().toString().equals(uuid)){
                        user=it;
                        break;
                    }
                    it++;
                }
            }

            // An empty saved list is ignored and the arguments are used instead; the arguments may
            // still supply an empty list, which the next step fills.
            if (savedInstanceState != null && savedInstanceState.getIntegerArrayList(TAG_LOCATION) != null && !savedInstanceState.getIntegerArrayList(TAG_LOCATION).isEmpty()) {
                location.addAll(savedInstanceState.getIntegerArrayList(TAG_LOCATION));
            } else if (args != null && args.getIntegerArrayList(TAG_LOCATION) != null) {
                location.addAll(args.getIntegerArrayList(TAG_LOCATION));
            }

            // A trigger needs at least one state, so an empty list becomes the single entry home.
            if (location.size()==0)
                location.add(ACTION_HOME);

            dialogView = mContext.getLayoutInflater().inflate(R.layout.dialog_avatar_trigger_config, null);

            LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layoutLocation);
            locationAdapter = new LocationAdapter(layout);
            // Draws one row per entry of location before the view is placed in the dialog.
            locationAdapter.refreshView();

            userView = (Spinner) dialogView.findViewById(R.id.users);
            final PeopleAdapter peopleAdapter = new PeopleAdapter(mContext, true, null);
            peopleAdapter.setList(users);
            mPeopleAdapter = peopleAdapter;
            userView.setAdapter(peopleAdapter);
            // Keeps uuid in step with the person the spinner shows, so OK and state saving report
            // the current pick.
            userView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                    uuid = ((User) peopleAdapter.getItem(position)).getUUID().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });


            // Create AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Reports the live selection; location is passed under the same key that
                        // is used for saved state.
                        public void onClick(DialogInterface dialog, int id) {
                            Intent data = new Intent();
                            data.putExtra("provider_id", providerId);
                            data.putExtra(TAG_USER, uuid);
                            data.putExtra(TAG_LOCATION, location);
                            ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);

            // Select the initial user once the dialog is shown
            mAvatarTriggerDialog = builder.create();
            final int finalUser = user;
            // The initial person is selected only once the dialog is shown; the selection listener
            // above then stores that person's UUID.
            mAvatarTriggerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    userView.setSelection(finalUser);
                }
            });
            dialog = mAvatarTriggerDialog;

        }
        return dialog;
    }

    /**
     * Maps a state code to its row background; any other code, such as the remove choice, leaves
     * the background as it is.
     */
    private void setLocatedBackground(int loc,View root){
        switch (loc){
            case ACTION_HOME:
                root.setBackgroundResource(R.drawable.avatar_trigger_background_home);
                break;
            case ACTION_CLOSE_TO_HOME:
                root.setBackgroundResource(R.drawable.avatar_trigger_background_close);
                break;
            case ACTION_AWAY:
                root.setBackgroundResource(R.drawable.avatar_trigger_background_away);
                break;
            case ACTION_UNKNOWN:
                root.setBackgroundResource(R.drawable.avatar_trigger_background_unknown);
                break;
        }
    }

    /**
     * Fills one spinner entry with its label, icon and text colour by code, drawing the remove
     * choice in its own colour and the states in white, then sets the background.
     */
    private void setAction(int act,View actionView){
        TextView txt = (TextView) actionView.findViewById(R.id.title);
        ImageView img = (ImageView) actionView.findViewById(R.id.imageView1);
        switch (act){
            case ACTION_DELETE:
                txt.setText(R.string.remove);
                img.setImageResource(R.drawable.ic_action_remove);
                txt.setTextColor(mContext.getResources().getColor(R.color.avatar_trigger_delete_text));
                break;

            case ACTION_HOME:
                txt.setText(R.string.strHome);
                img.setImageResource(R.drawable.people_icon_home);
                txt.setTextColor(Color.WHITE);
                break;

            case ACTION_CLOSE_TO_HOME:
                txt.setText(R.string.strClose);
                img.setImageResource(R.drawable.people_icon_close);
                txt.setTextColor(Color.WHITE);
                break;

            case ACTION_AWAY:
                txt.setText(R.string.strAway);
                img.setImageResource(R.drawable.people_directions_car);
                txt.setTextColor(Color.WHITE);
                break;
            case ACTION_UNKNOWN:
                txt.setText(R.string.strUnknown);
                img.setImageResource(R.drawable.people_icon_unknown);
                txt.setTextColor(Color.WHITE);
                break;
        }
        setLocatedBackground(act,actionView);
    }

    @Override
    public void onDestroy() {
        // The people adapter exists only when the full dialog was built; with no people it stays
        // null.
        if (mPeopleAdapter != null) {
            mPeopleAdapter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live values so a recreated dialog reads them ahead of the arguments in
        // onCreateDialog.
        outState.putString(TAG_USER, uuid);
        outState.putIntegerArrayList(TAG_LOCATION, location);
    }

    /**
     * Spinner adapter over one row's list of state codes; each entry is rendered by setAction(int,
     * View).
     */
    private class ActionAdapter extends BaseAdapter{

        private ArrayList<Integer> locationsDisplayed = new ArrayList<Integer>();

        public void setLocationDisplayed(ArrayList<Integer> locations){
            // Keeps the caller's list itself, so entries the caller adds afterwards also appear in
            // the spinner.
            locationsDisplayed=locations;
        }

        @Override
        public int getCount() {
            return locationsDisplayed.size();
        }

        @Override
        public Integer getItem(int position) {
            return locationsDisplayed.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All items share id 0; selection is handled by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View actionView;
            // Reuses a recycled item view when one is given, otherwise inflates a new one.
            if (convertView!=null)
                actionView=convertView;
            else
                actionView=mContext.getLayoutInflater().inflate(R.layout.avatar_trigger_action_item, null);

            setAction(locationsDisplayed.get(position), actionView);
            return actionView;
        }

    }

    /**
     * Applies a spinner choice or an add to the entry at position and redraws all rows whenever
     * location changes. For an existing position, a state code replaces the entry only if it
     * differs; this stops the selection made during refreshView from triggering yet another
     * redraw. A negative code removes the entry. A position at or past the end appends the code,
     * so [0] with position 1 and code 1 becomes [0, 1].
     */
    private void setAction(int position,int act){
        if ( act<4)
            if (position < location.size()){
                if (act>=0 && location.get(position)!=act){
                    location.set(position, act);
                    locationAdapter.refreshView();
                }
                else if (act<0){
                    //remove
                    location.remove(position);
                    locationAdapter.refreshView();
                }
            }
            else{
                location.add(act);
                locationAdapter.refreshView();
            }
    }

    /**
     * Renders location as rows in a plain LinearLayout; each refreshView call drops every row and
     * rebuilds them all.
     */
    class LocationAdapter{
        private LinearLayout layout;

        public LocationAdapter(LinearLayout layout){
            this.layout=layout;
        }

        public int getCount(){
            return location.size();
        }

        public void refreshView(){
            layout.removeAllViews();
            for (int position = 0; position < getCount(); position++) {
                final int finalPosition = position;
                View convert = mContext.getLayoutInflater().inflate(R.layout.avatar_trigger_location_row, null);
                // Starts from all four states and drops those used by any row, so a state already
                // held by another row is never offered here.
                final ArrayList<Integer> locationsDisplayed = new ArrayList<Integer>();
                locationsDisplayed.add(ACTION_HOME);
                locationsDisplayed.add(ACTION_CLOSE_TO_HOME);
                locationsDisplayed.add(ACTION_AWAY);
                locationsDisplayed.add(ACTION_UNKNOWN);
                locationsDisplayed.removeAll(location);
                ActionAdapter actions = new ActionAdapter();
                // The adapter shares this list, so the two entries added next are part of its
                // items.
                actions.setLocationDisplayed(locationsDisplayed);
                locationsDisplayed.add(location.get(position));
                if (location.size()>1)
                    locationsDisplayed.add(ACTION_DELETE);
                Spinner spin = (Spinner) convert.findViewById(R.id.users);
                spin.setAdapter(actions);
                // Preselects this row's own state, which sits just before remove when remove is
                // present. For [0, 2], row 0 offers [1, 3, 0, -1] and selects index 4-2 = 2; for
                // [0] it offers [1, 2, 3, 0] and selects index 4-1 = 3.
                spin.setSelection((location.size()>1)?locationsDisplayed.size()-2:locationsDisplayed.size()-1);

                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int selected, long id) {
                        // Reads the same list the adapter shows, so the selected index maps
                        // straight to a state code or to the remove choice.
                        setAction(finalPosition, locationsDisplayed.get(selected));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                layout.addView(convert);
                //Decorator
                if (position>0)
                    convert.findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
                // Only the last row gets the add control, and only while fewer than four entries
                // exist, since each state can be added once.
                if (position==location.size()-1 && location.size()<4){
                    convert.findViewById(R.id.add).setVisibility(View.VISIBLE);
                    convert.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
                    convert.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // Appends the first unused state in the order home, close, away,
                            // unknown; with [0, 2] the unused list is [1, 3], so 1 is appended.
                            ArrayList<Integer> locationsDisplayed = new ArrayList<Integer>();
                            locationsDisplayed.add(ACTION_HOME);
                            locationsDisplayed.add(ACTION_CLOSE_TO_HOME);
                            locationsDisplayed.add(ACTION_AWAY);
                            locationsDisplayed.add(ACTION_UNKNOWN);
                            locationsDisplayed.removeAll(location);
                            setAction(location.size(),locationsDisplayed.get(0));
                        }
                    });
                }
            }
        }
    }

}
