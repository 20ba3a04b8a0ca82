/*
 * Holds one user's UUID, name, picture file name, location remote and list of remotes, and
 * converts them to and from PbUser. addRemote, setName, removeRemote and setPicture call
 * notifyGateway, which sends the whole serialized user as a notify query when mHome is non-null.
 * Whenever a location remote is set by the constructor, setLocationRemote or updateFromProto, it
 * is also added to the remotes list.
 */
package com.raltatro.athome.center.home.admin;

import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class User {
    private UUID mUuid = null;
    private String mName = null;
    private String mPicture = null;
    // Remote set as the location remote.
    private UUID mLocationRemote = null;
    private Home mHome;
    // List of remotes for the location service.
    private ArrayList<UUID> mRemotes = null;

    public User(UUID uuid, String name, String pictureFileName, UUID locationRemoteUuid, Home home) {
        mUuid = uuid;
        mLocationRemote = locationRemoteUuid;
        mName = name;
        mPicture = pictureFileName;
        mRemotes = new ArrayList<UUID>();

        if (mLocationRemote != null) {
            mRemotes.add(mLocationRemote);
        }
    }

    /**
     * Null or already listed UUIDs are not added, but notifyGateway is called in every case.
     */
    public void addRemote(UUID uuid) {
        if (uuid != null && !mRemotes.contains(uuid)) {
            mRemotes.add(uuid);
        }
        notifyGateway();
    }

    /**
     * A null argument leaves the location remote unchanged. Unlike the other setters, this one
     * does not call notifyGateway.
     */
    public void setLocationRemote(UUID uuid)
    {
        if (uuid != null)
            mLocationRemote = uuid;

        if (uuid != null && !mRemotes.contains(uuid))
            mRemotes.add(uuid);
    }


    /**
     * Returns the internal list itself, so changes made through it do not call notifyGateway.
     */
    public List<UUID> getRemotes() {
        return mRemotes;
    }

    public String getName() {
        return mName;
    }

    public void setName(String n) {
        mName = n;
        notifyGateway();
    }

    public void removeRemote(UUID uuid) {
        if (mRemotes.contains(uuid)) {
            mRemotes.remove(uuid);
        }
        // If the removed UUID was the location remote, that is cleared too, keeping it consistent
        // with the remotes list.
        if (mLocationRemote != null && mLocationRemote.equals(uuid)) {
            mLocationRemote = null;
        }
        notifyGateway();
    }

    public UUID getLocationRemote()
    {
        return mLocationRemote;
    }

    public void setPicture(String pictureFileName) {
        mPicture = pictureFileName;
        notifyGateway();
    }

    public String getPicture() {
        return mPicture;
    }

    public boolean hasRemote(UUID uuid) {
        return mRemotes.contains(uuid);
    }

    public UUID getUUID() {
        return mUuid;
    }

    /**
     * Writes the fields into the given builder and returns it for chaining. A null name, location
     * remote or picture is left unset. mUuid must be non-null, or toString throws.
     */
    public PbUser.Builder addTo(PbUser.Builder b) {
        b.setUuid(mUuid.toString());
        if (mName != null) {
            b.setName(mName);
        }
        if (mLocationRemote != null) {
            b.setLocationRemote(mLocationRemote.toString());
        }
        for (UUID r:mRemotes) {
            b.addRemotes(r.toString());
        }
        if (mPicture != null) {
            b.setPictureFileName(mPicture);
        }
        return b;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, and the exception
     * propagates out of this method. Remotes go through addRemote, so duplicates are skipped and
     * each one calls notifyGateway.
     */
    public static User fromProto(PbUser pbUser, Home home) {
        User u = new User(UUID.fromString(pbUser.getUuid()),
                        pbUser.hasName() ? pbUser.getName() : null,
                        pbUser.hasPictureFileName() ? pbUser.getPictureFileName() : null,
                        pbUser.hasLocationRemote() ? java.util.UUID.fromString(pbUser.getLocationRemote()) : null ,
                                        home);
        // Fill the remote list.
        for (String r:pbUser.getRemotesList()) {
            u.addRemote(UUID.fromString(r));
        }

        return u;
    }

    /**
     * Name and picture change only when the proto has them. The remotes list is rebuilt from the
     * proto without duplicates. A missing location remote keeps the old value rather than clearing
     * it.
     */
    public void updateFromProto(PbUser pbUser) {
        if (pbUser.hasName()) {
            mName = pbUser.getName();
        }

        mRemotes.clear();
        for (String r:pbUser.getRemotesList()) {
            if (!mRemotes.contains(UUID.fromString(r))) {
                mRemotes.add(UUID.fromString(r));
            }
        }

        // Review that the location remote has been added to the remote list.
        if (pbUser.hasLocationRemote()){
            mLocationRemote = UUID.fromString(pbUser.getLocationRemote());
            if (!mRemotes.contains(mLocationRemote)) {
                mRemotes.add(mLocationRemote);
            }
        }

        if (pbUser.hasPictureFileName()) {
            mPicture = pbUser.getPictureFileName();
        }
    }


    /**
     * Sends the complete current user, built by addTo, as a notify query.
     */
    private void notifyGateway() {
        if (mHome != null)
        {
            mHome.send(Queries.newNotifyQuery(
                addTo(PbUser.newBuilder())
            ));
        }
    }
}
