package com.raltatro.athome.center.protocol;

import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.HomeMessageType;

/**
 * A single Home message (request or response) to the Home or from the Home.
 *
 */
public abstract class HomeMessage {
    /**
     * The type of this message.
     */
    protected HomeMessageType mHomeMessageType = HomeMessageType.HOME_MSG_UNKNOWN;

    /**
     * Create a new HomeMessage.
     */
    public HomeMessage() {
        // The type stays HOME_MSG_UNKNOWN until setType is called. addTo would then send that
        // unknown type.
        mHomeMessageType = HomeMessageType.HOME_MSG_UNKNOWN;
    }

    /**
     * Create a new HomeMessage with a given type.
     * @param type the HomeMessageType of the message.
     */
    public HomeMessage(HomeMessageType type) {
        mHomeMessageType = type;
    }

    /**
     * Set the type of this message.
     * @param type the HomeMessageType.
     */
    public void setType(HomeMessageType type) {
        // Changing the type changes what addTo writes on the next request.
        this.mHomeMessageType = type;
    }

    /**
     * Return the type of this message.
     * @return the message HomeMessageType.
     */
    public HomeMessageType getType() {
        return mHomeMessageType;
    }

    /**
     * Update the contents of this message using the values from a given protobuf HomeMessage.
     * @param pbHomeMessage the protobuf HomeMessage from which to update.
     * @return true if something was updated, false if unchanged.
     */
    public abstract boolean updateFrom(PbHomeMessage pbHomeMessage);

    /**
     * Add an update request (request the current value) for the contents of this HomeMessage.
     * @param homeMessageQuery a Builder for a HomeMessage.
     * @return true if the builder was modified, false otherwise.
     */
    public abstract boolean addUpdate(PbHomeMessage.Builder homeMessageQuery);

    /**
     * Add this HomeMessage to a given Builder (of a HomeMessage).
     * @param pbHomeMessageBuilder the Builder to which this HomeMessage shall be added.
     */
    public void addTo(PbHomeMessage.Builder pbHomeMessageBuilder) {
        // Writes only the type. Subclasses add data after this call, and a bare typed message
        // serves as a value query.
        pbHomeMessageBuilder.setType(mHomeMessageType.toPbHomeMessageType());
    }

    /**
     * Pretty-print this message.
     * @return a String representing this HomeMessage.
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("[HomeMessage type ").append(mHomeMessageType).append("]");
        return res.toString();
    }

    /**
     * Called by HomeState when the Home is disconnected.
     * Reset all data, so when it reconnects, all data is fresh from the Home.
     */
    public void onHomeDisconnected() {
        // default : do nothing
    }


}
