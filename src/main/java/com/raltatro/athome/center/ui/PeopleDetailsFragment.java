/*
 * Shows and edits one household member: a name field with a save button, a picture chosen from the
 * gallery, and, when a user is set, that user's linked remote devices through a
 * PeopleDevicesAdapter bound to the inflated view. Edits are written back by changing the User and
 * passing it to the selected home's UserManager.addUser, which sendName also uses to create a user
 * when none is set. The background resource, picture path and user UUID are kept in the
 * saved-state Bundle and restored in onCreateView before the views are built. Device rows call
 * openContextMenu, which records the tapped device so the context-menu handlers can act on it.
 */
package com.raltatro.athome.center.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.home.admin.RemoteDevice;
import com.raltatro.athome.center.home.admin.User;
import com.raltatro.athome.center.home.admin.UserManager;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.connection.ClientView;
import com.raltatro.athome.center.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PeopleDetailsFragment extends BaseFullScreenItemUi {
    /**
     * Base picture folder, built from a fixed external-storage path rather than one asked of the
     * system; getPicturePath appends a users subfolder to it.
     */
    public static final String PICTURE_PATH = "/mnt/sdcard/" + Environment.DIRECTORY_PICTURES + "/";

    public static final String BACKGROUND = "background";
    public static final String PICTURE = "picture";
    public static final String USER = "user";

    /**
     * Target size for gallery pictures, used only to choose the decode sample size, so a decoded
     * picture can still be up to about twice this on a side.
     */
    private static final int PICTURE_WIDTH = 512;
    private static final int PICTURE_HEIGHT = 512;

    /**
     * Background drawable resource; 0 means none and is skipped both when restoring and when
     * applying.
     */
    int background = R.drawable.people_details_background;
    /**
     * Last saved name; the OK button is shown only while the field text differs from it.
     */
    private String name = "";
    private String picture = "";
    private User user;
    private EditText nameEditText;
    private Button buttonOK;
    private PeopleDevicesAdapter adapter;
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    public static final int SELECT_PHOTO = 2;
    private UserManager userManager;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Device whose row opened the context menu, set by openContextMenu before the menu appears.
     */
    private RemoteDevice mSelectedDevice;


    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Restoring runs before inflation, so the setters called here mostly just store values;
        // setName(name) near the end pushes the name into the new field.
        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, so 0 keeps the default background.
            if(savedInstanceState.getInt(BACKGROUND) != 0)
                background = savedInstanceState.getInt(BACKGROUND);
            if(savedInstanceState.getString(USER) != null && !savedInstanceState.getString(USER).isEmpty())
                setUser(savedInstanceState.getString(USER));
            if(savedInstanceState.getString(PICTURE) != null && !savedInstanceState.getString(PICTURE).isEmpty())
                picture = savedInstanceState.getString(PICTURE);
        }

        userManager = HomeManager.getInstance().getSelectedHome().getUserManager();
        
        mView = inflater.inflate(R.layout.people_details_fragment, container, false);

        buttonOK = (Button) mView.findViewById(R.id.buttonOK);

        // The device list is created only here, so a user first created by sendName gets no list
        // until the view is built again.
        if (user != null) {
            adapter = new PeopleDevicesAdapter(getActivity(), user, false, mView, null, this);
        }

        setHasOptionsMenu(true);

        nameEditText = (EditText) mView.findViewById(R.id.editText);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // Compares against the last saved name, so typing back the saved text hides OK
                // again.
                if(!((EditText) mView.findViewById(R.id.editText)).getText().toString().equals(name))
                    buttonOK.setVisibility(View.VISIBLE);
                else 
                    buttonOK.setVisibility(View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
        });

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {            
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    sendName();
                }
                // Returning false lets the default Done handling still run after saving.
                return false;
            }
        });
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendName();
            }
        });

        mView.findViewById(R.id.button_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Camera capture needs a local gateway; it starts an activity of another app by
            	// explicit class name, passing the user UUID under the "USER" extra, and gets no
            	// result back here.
            	if (HomeManager.hasLocalGateway(getActivity())) {
	                if (user == null)
	                    return;
	                Intent intent = new Intent();
	                intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.ui.UserCameraActivity");
	                intent.putExtra("USER", user.getUUID().toString());
	                startActivity(intent);
            	} else {
            		UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), -1);
            	}
            }
        });

        mView.findViewById(R.id.button_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (HomeManager.hasLocalGateway(getActivity())) {
	                // Any image type may be picked; the result arrives in onActivityResult under
	                // SELECT_PHOTO.
	                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	                photoPickerIntent.setType("image/*");
	                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            	} else {
            		UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), -1);
            	}
            }
        });

        if (background != 0)
            setBackground(background);

        // Applied after the listeners are attached, so setName triggers afterTextChanged, which
        // finds the text equal to name and hides OK.
        setPicture(picture);
        setName(name);

        return mView;
    }
  
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
        // Drops the adapter's device-manager and event-bus registrations so it stops refreshing a
        // destroyed view.
        if (adapter != null){
            adapter.onDestroy();
            adapter = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
        // An empty picture path is saved as is; on restore, empty strings and a 0 background are
        // ignored.
        outState.putInt(BACKGROUND, background);
        outState.putString(PICTURE, picture);
        if (user != null)
            outState.putString(USER, user.getUUID().toString());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by others, so only the people_details menu is shown.
        menu.clear();
        inflater.inflate(R.menu.people_details, menu);
    }

    public void setUser( String uuid ) {
        // Matches by UUID string; with no match the user stays unchanged, and each match calls
        // setUser, so the last matching user wins.
        Collection<User> users = HomeManager.getInstance().getSelectedHome().getUserManager().getUsers();
        for (int i =0; i < users.size(); i++) {
            if (((User)users.toArray()[i]).getUUID().toString().equals(uuid))
                setUser ((User)users.toArray()[i]);
        }
    }

    public void setUser(User user) {
        this.user = user;
        // Also fills the name field when the view already exists; user must not be null.
        setName(user.getName());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens a dialog holding a second device list in add mode, which offers devices no user
        // has yet and dismisses the dialog after one is picked.
        if(item.getItemId() == R.id.action_add && user != null) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.people_add_contact, null);
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle(R.string.people_add_a_contact);
            adb.setView(v);
            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();         
                }
            });
            Dialog d = adb.create();
            d.show();
            // The adapter is bound to the dialog's content view and is not kept in a field.
            new PeopleDevicesAdapter(getActivity(), user, true, v, d);
        }
        return true;
    }

    private void sendName() {
        // Because name is set to the field text first, the comparison that follows always hides
        // OK.
        name = ((EditText) mView.findViewById(R.id.editText)).getText().toString();
        if(! ((EditText) mView.findViewById(R.id.editText)).getText().toString().equals(name))
            mView.findViewById(R.id.buttonOK).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.buttonOK).setVisibility(View.INVISIBLE);

        // addUser saves edits as well as new users; a new user gets a random UUID, and storing it
        // in user makes later saves rename it instead of creating another.
        if (user != null) {
            user.setName(name);
            userManager.addUser(user);
        } else {
            user = new User(UUID.randomUUID(), ((EditText) mView.findViewById(R.id.editText)).getText().toString(), "", null, HomeManager.getInstance().getSelectedHome());
            userManager.addUser(user);
            Log.d("creation", " users : " + userManager.getUsers().size());
        }
        Toast.makeText(getActivity(), R.string.saved_name, Toast.LENGTH_SHORT).show();
    }

    public void setUUID(UUID uuid) {
    }

    /**
     * Callable before the view exists; the stored value is applied later in onCreateView.
     */
    public void setBackground(int background) {
        this.background = background;
        if (mView != null && mView.findViewById(R.id.people_details_background_content) != null)
            mView.findViewById(R.id.people_details_background_content).setBackgroundResource(this.background);
    }

    public void setName(String name) {
        this.name = name;
        // setText triggers afterTextChanged, which sees the text equal to name and hides OK.
        if (mView != null && mView.findViewById(R.id.editText) != null)
        ((TextView) mView.findViewById(R.id.editText)).setText(name);
    }

    public String getPicturePath(){
        return PICTURE_PATH +"HA/users/";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful gallery picks are handled; any other request or result code is ignored.
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            data.getExtras();

            // Timestamp with milliseconds and zone, used to build a distinct file name for each
            // pick.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS-zzz", Locale.US);
            String time = sdf.format(new Date(System.currentTimeMillis()));

            Uri imageUri = data.getData();
            try {
                InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);

                BitmapFactory.Options bitopt = new BitmapFactory.Options();
                // First pass reads only the dimensions; the stream is closed and reopened
                // afterwards because that decode consumed it.
                bitopt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(imageStream,null,bitopt);
                imageStream.close();

                int photoH = bitopt.outHeight;
                int photoW = bitopt.outWidth;

                int scale = 1;

                // Largest power-of-two sample size keeping both half dimensions above the target size
                if (photoH > PICTURE_HEIGHT || photoW > PICTURE_WIDTH) {
                    int halfHeight = photoH / 2;
                    int halfWidth = photoW / 2;
                    // Example: a 3000x2000 photo has halves 1500x1000; scale 2 still gives 750
                    // above 512, scale 4 gives 375x250, so scale ends at 4 and the picture decodes
                    // to about 750x500.
                    while (halfHeight / scale > PICTURE_HEIGHT || halfWidth / scale > PICTURE_WIDTH) {
                        scale = scale * 2;
                    }
                }

                // Stays 1 when the photo already fits within 512x512.
                bitopt.inSampleSize = scale;
                bitopt.inJustDecodeBounds = false;


                imageStream = getActivity().getContentResolver().openInputStream(imageUri);

                Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream,null,bitopt);
                imageStream.close();

                String ext = ".jpg";
                String filename = "IMG_" + time + ext;
                FileOutputStream fOut = null;
                try {
                    // Creates the users folder if needed, then writes the bitmap as JPEG at
                    // quality 100.
                    new File(getPicturePath() + filename).getParentFile().mkdirs();
                    fOut = new FileOutputStream(getPicturePath() + filename);

                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs in finally, so the new path is applied to the view and saved on the
                    // user even when opening or writing the file threw.
                    setPicture(getPicturePath()+filename);
                    if (user != null) {
                        user.setPicture(getPicturePath()+filename);
                        userManager.addUser(user);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPicture(String picString) {
        this.picture = picString;
        // Only updates the image while attached; PeoplePictureManagement turns the stored path
        // into a drawable.
        if(getActivity() != null)
            ((ImageView)mView.findViewById(R.id.people_details_picture)).setImageDrawable(PeopleAdapter.PeoplePictureManagement.getPicture(getActivity(), picture));
    }

    public UUID getUUID() {
        // Null while no user is set, such as before a new name is first saved.
        return user != null ? user.getUUID() : null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The string resource ids double as item ids, matched in onContextItemSelected.
        menu.add(0, R.string.remove, 0, R.string.remove);
        menu.add(0, R.string.set_as_default, 0, R.string.set_as_default);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on mSelectedDevice, which openContextMenu stored when the row was tapped.
        if (item.getItemId() == R.string.remove) {
            adapter.removeDevice(mSelectedDevice);
        }else if (item.getItemId() == R.string.set_as_default){
            adapter.setRemoteDevice(mSelectedDevice);
        }else {
            return false;
        }
        return true;
    }

    public void openContextMenu(ClientView cv) {
        // The adapter stores each row's RemoteDevice as its tag; it is recorded before opening
        // because the handlers run after the menu closes.
        mSelectedDevice = (RemoteDevice)cv.getTag();
        this.getActivity().openContextMenu(cv);
    }
}
