/*
 * Shows the users of the currently selected home as grid cells, building each cell from a User and
 * the home's remote devices. For each cell, getView looks up the device named by the user's
 * location remote, picks a background, icon and text for its location, and asks the file request
 * manager for the user's picture when no file exists at its path. A listener on the global event
 * bus reports every finished transfer to the OnPictureChangeListener so the owner can redraw.
 * setList must be called before the adapter is shown, and onDestroy undoes the registration done
 * in the constructor. In trigger mode, cells use other layouts, leave the location views unset and
 * react to no clicks.
 */
package com.raltatro.athome.center.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.home.admin.RemoteDevice;
import com.raltatro.athome.center.home.admin.User;
import com.raltatro.athome.center.home.admin.UserManager;
import com.raltatro.athome.center.model.impl.FileRequestManager;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Collection;

public class PeopleAdapter extends BaseAdapter {
    private static final String TAG = "people";
    private final LayoutInflater mInflater;
    private Collection<User> mPeople;
    /**
     * Most recently opened details fragment; when the same user's cell is bound again, getView
     * pushes the fresh user, picture and colour into it.
     */
    private PeopleDetailsFragment fullscreenFragment = null;
    /**
     * Read from the selected home here and again in setList, so removals go to whichever home was
     * selected when setList last ran.
     */
    private UserManager mUserManager;
    private OnPictureChangeListener mOnPictureChangeListener;
    private final Context mContext;
    private boolean isUsedAsTrigger;

    public PeopleAdapter(Context context, boolean isUsedAsTrigger, OnPictureChangeListener onPictureChangeListener) {
        mInflater = LayoutInflater.from(context);
        mOnPictureChangeListener = onPictureChangeListener;
        this.isUsedAsTrigger = isUsedAsTrigger;
        // A home must already be selected; the bus registration below stays in place until
        // onDestroy is called.
        mUserManager = HomeManager.getInstance().getSelectedHome().getUserManager();
        mContext = context;
        GlobalEventBus.register(mEventListener);
    }
    
    /**
     * Stops the picture-change callbacks; the adapter is not used after this.
     */
    public void onDestroy() {
        GlobalEventBus.unregister(mEventListener);
    }

    /**
     * Clears the very collection handed to setList, since setList keeps the reference it was
     * given; fails if setList was never called.
     */
    public void clean() {
        mPeople.clear();
        notifyDataSetChanged();
    }
    
    private final Object mEventListener = new Object() {
        @Subscribe
        public void onTransferEvent(FileRequestManager.FileRequestEvent ev) {
            FileRequestManager.FileRequestContext context = ev.getRequestContext();
            // Any completed request fires the callback, not only the pictures this adapter asked
            // for, and the string passed is always empty.
            if (mOnPictureChangeListener != null && context.isDone()) {
                mOnPictureChangeListener.onPictureChange("");
            }
        }
    };

    @Override
    public int getCount() {
        // mPeople is null until setList runs.
        return mPeople.size();
    }

    @Override
    public Object getItem(int position) {
        // Copies the collection to an array on every call, so position follows the collection's
        // iteration order, the same order getView uses.
        return mPeople.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell users apart.
        return 0;
    }
    
    /**
     * Does not call notifyDataSetChanged; the caller must do that after swapping the list.
     */
    public void setList(Collection<User> people) {
        mPeople = people;
        mUserManager = HomeManager.getInstance().getSelectedHome().getUserManager();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The ViewHolder stored in the tag lets recycled views skip the findViewById lookups.
        if (view == null) {
            if(isUsedAsTrigger){
            	view = mInflater.inflate(R.layout.person_grid_item_trigger, null);
            } else {
                view = mInflater.inflate(R.layout.person_grid_item, null);
            }
            ViewHolder vh = new ViewHolder(view);
            view.setTag(vh);
        }

        ViewHolder vh = (ViewHolder) view.getTag();
        final User u = (User) mPeople.toArray()[position];

        if(!isUsedAsTrigger){
        // A recycled view gets a new listener on each bind, so the prompt always removes the user
        // now shown in the cell.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(mContext).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the user manager is told; this adapter's collection is not changed
                        // here.
                        mUserManager.removeUser(u);
                        dialog.dismiss();
                    }
                }).setMessage(R.string.people_remove_prompt).setNegativeButton(android.R.string.cancel, null).create()
                        .show();
                return true;
            }
        });
        }
        vh.name.setText(u.getName());
        // Runs on every bind while the user has a picture path but no regular file exists there;
        // until the download completes, the default avatar is shown.
        if (!u.getPicture().isEmpty() && !PeoplePictureManagement.picExists(u.getPicture())) {
            FileRequestManager frm = PeripheralManager.getInstance().getFileRequestManager();
            frm.requestFile(u.getPicture(), mContext, new FileRequestManager.ResultFileSupplier() {

                @Override
                public File getResultingFile(CacheDb db) {
                    // Parent directories are created so the downloaded file can be written to
                    // exactly the user's picture path.
                    new File(u.getPicture()).getParentFile().mkdirs();
                    return new File(u.getPicture());
                }

                @Override
                public Home getHome() {
                    return HomeManager.getInstance().getSelectedHome();
                }

                @Override
                public FileRequestManager.FileRequestFileType getFileType() {
                    return FileRequestManager.FileRequestFileType.PictureFile;
                }

            });
        }
        vh.picture.setImageDrawable(PeoplePictureManagement.getPicture(mContext, u.getPicture()));
        RemoteDevice rd = null;
        // These defaults remain when the user has no location remote, no device matches its UUID,
        // or the location is none of the three cases below.
        int backgroundColor = R.color.analogous1;  //logic for users background color
        int locationImage = R.drawable.people_icon_unknown;
        int locationText = R.string.people_no_location_known;
        int locationImageVisibility = View.GONE;
        int normalBackground;
        if(!isUsedAsTrigger){
            normalBackground = R.drawable.people_locationunknown;
        }
        else {
            normalBackground  = R.drawable.people_trigger01;
        }
        
        if (u.getLocationRemote() != null) {
            Collection<RemoteDevice> tmpDevices = HomeManager.getInstance().getSelectedHome().getRemoteDeviceManager().getDevices();
            // A linear search that matches each device's UUID against the user's location remote
            // and stops at the first match.
            for (int i = 0; i < tmpDevices.size(); i++) {
                if (u.getLocationRemote().equals(((RemoteDevice) tmpDevices.toArray()[i]).getUUID())) {
                    rd = (RemoteDevice) tmpDevices.toArray()[i];
                    break;
                }
            }
            if (rd != null) {
                // Each case sets colour, icon, text and background together; for example, an away
                // user gets people_car in normal mode and people_trigger02 in trigger mode.
                switch (rd.getLocation().getLocation()) {
                case LOCATION_HOME:
                    backgroundColor = R.color.complementary1;
                    locationImage = R.drawable.people_icon_home;
                    locationText = R.string.location_home;
                    locationImageVisibility = View.VISIBLE;
                    if(!isUsedAsTrigger){
                        normalBackground = R.drawable.people_home;
                    }
                    else {
                        normalBackground  = R.drawable.people_trigger03;
                    }
                    break;
                case LOCATION_AWAY:
                    backgroundColor = R.color.triadic21;
                    locationImage = R.drawable.people_directions_car;
                    locationText = R.string.location_away;
                    locationImageVisibility = View.VISIBLE;
                    if(!isUsedAsTrigger){
                        normalBackground = R.drawable.people_car;
                    }
                    else {
                        normalBackground  = R.drawable.people_trigger02;
                    }
                    break;
                case LOCATION_CLOSE:
                    backgroundColor = R.color.analogous11;
                    locationImage = R.drawable.people_icon_close;
                    locationText = R.string.location_close;
                    locationImageVisibility = View.VISIBLE;
                    if(!isUsedAsTrigger){
                        normalBackground = R.drawable.people_location;
                    }
                    else {
                        normalBackground  = R.drawable.people_trigger04;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // The click listener below captures this final copy of the chosen colour.
        final int finalBackgroundColor = backgroundColor;

        // The name is not refreshed here; only the click handler sets it.
        if (fullscreenFragment != null && fullscreenFragment.getUUID().equals(u.getUUID())) {
            fullscreenFragment.setUser(u);
            fullscreenFragment.setPicture(u.getPicture());
            fullscreenFragment.setBackground(backgroundColor);
        }

        // In trigger mode the location icon and text are never set.
        if(!isUsedAsTrigger){
        vh.locationImage.setVisibility(locationImageVisibility);
        vh.locationImage.setImageResource(locationImage);
        vh.locationText.setText(locationText);
        }

        vh.rootView.setBackgroundResource(normalBackground);

        if(!isUsedAsTrigger){
        // Each click builds a new details fragment and replaces the stored one.
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                fullscreenFragment = new PeopleDetailsFragment();
                fullscreenFragment.setUser(u);
                fullscreenFragment.setPicture(u.getPicture());
                fullscreenFragment.setBackground(finalBackgroundColor);
                fullscreenFragment.setName(u.getName());
                View parent1 = (View)v.getParent();
                View parent2 = (View)parent1.getParent();
                View parent3 = (View)parent2.getParent();
                // x adds the left offsets of the cell and three ancestors, while y adds the top
                // offsets of the cell and only two; for example, lefts of 10, 0, 20 and 5 give x =
                // 35. Right and bottom are passed as the cell's own values, not summed.
                int x = v.getLeft()+parent1.getLeft()+parent2.getLeft()+parent3.getLeft();
                int y = v.getTop()+parent1.getTop()+parent2.getTop();
                fullscreenFragment.setStartPositionForAnimation(x, y, v.getRight(), v.getBottom());
                ((MainActivity)mContext).showFullscreenPeople(fullscreenFragment, "displayFullscreenFragment");
            }
        });
        }

        return view;
    }

    /**
     * Holds one inflated cell's child views so they are looked up once per view.
     */
    static class ViewHolder {
        final View rootView;
        final TextView name;
        final ImageView picture;
        final TextView locationText;
        final ImageView locationImage;

        public ViewHolder(View view) {
            rootView = view.findViewById(R.id.peoplelayout);
            locationText = (TextView) view.findViewById(R.id.people_location);
            name = (TextView) view.findViewById(R.id.people_name);
            locationImage = (ImageView) view.findViewById(R.id.people_location_img);
            picture = (ImageView) view.findViewById(R.id.people_picture);
        }
    }

    public interface OnPictureChangeListener {
        void onPictureChange(String str); 
    }

    public static class PeoplePictureManagement {

        /**
         * True only when the path names an existing regular file, not a directory.
         */
        public static boolean picExists(String str) {
            return new File(str).exists() && new File(str).isFile();
        }

        /**
         * Falls back to the default avatar resource when the file is missing or cannot be decoded
         * into a bitmap.
         */
        public static Drawable getPicture(Context cntxt, String str) {
            Bitmap fullSizeBmp;
            Drawable rd;
            if (picExists(str)) {
                fullSizeBmp = BitmapFactory.decodeFile(str);
                rd = createRoundDrawable(cntxt, fullSizeBmp);
                if (rd != null) {
                    return rd;
                }
            }

            fullSizeBmp = BitmapFactory.decodeResource(cntxt.getResources(), R.drawable.hostinfo_agent_default);
            rd = createRoundDrawable(cntxt, fullSizeBmp);
            // Can still be null if the default resource cannot be decoded.
            return rd;
        }

        public static Drawable createRoundDrawable(Context cntxt, Bitmap fullSizeBmp) {
            RoundedBitmapDrawable rbd = null;
            if (fullSizeBmp != null) {
                // Crops a centred square; for example, a 400x300 bitmap gives size 300, an x
                // offset of 50 and a y offset of 0.
                int size = Math.min(fullSizeBmp.getWidth(), fullSizeBmp.getHeight());
                Bitmap newSizeBmp = Bitmap.createBitmap(fullSizeBmp, (fullSizeBmp.getWidth() - size) / 2, 
                        (fullSizeBmp.getHeight() - size) / 2, size, size);
                rbd = RoundedBitmapDrawableFactory.create(cntxt.getResources(), newSizeBmp);
                rbd.setAntiAlias(true);
                // The radius equals the smaller side of the drawable, for example 300 for the
                // 300x300 crop, which is at least half the side, so the square is drawn as a
                // circle.
                rbd.setCornerRadius(Math.min(rbd.getMinimumWidth(), rbd.getMinimumHeight()));
            }
            return rbd;
        }
    }

}
