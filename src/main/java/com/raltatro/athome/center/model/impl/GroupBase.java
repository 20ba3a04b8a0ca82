package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Default implementation of IGroup to be used as basis for local and remote groups.
 * The members are added by the subclasses when the underlying data source changes.
 */
abstract class GroupBase implements IGroup {

    private final String mInternalName;
    private final Home mHome;

    /**
     * Name and home are required; a null throws NullPointerException naming the argument.
     */
    protected GroupBase(String internalName, Home home) {
        mInternalName = Preconditions.checkNotNull(internalName, "internalName");
        mHome = Preconditions.checkNotNull(home, "home");
    }

    /**
     * Every group belongs to one home
     */
    @Override
    public final Home getHome() {
        return mHome;
    }

    @Override
    public final String getInternalName() {
        return mInternalName;
    }

    /**
     * Called when the members of this group changed.
     */
    public abstract void onMembersChanged();

    /**
     * Updates this group with the provided information.
     *
     * @param elements new elements for this group.
     * @return true if this group changed.
     */
    public abstract boolean updateFrom(List<AppProtocol.PbGroupElement> elements);

    /**
     * Only the name and home id are shown, not the members.
     */
    @Override public final String toString() {
        return Objects.toStringHelper("Group")
                .add("name", mInternalName)
                .add("homeId", mHome.getHomeId())
                .toString();
    }
}
