/*
 * Holds the result of a long-message request: message UUID, home UUID and raw message text.
 */
package com.raltatro.athome.lib.connect.cm;

import java.util.UUID;

final class LongMessageResponse {
    final UUID mUUID;
    final UUID mHomeUUID;
    final String mMessage;

    public LongMessageResponse(UUID uuid, UUID homeUUID, String message) {
        mUUID = uuid;
        mHomeUUID = homeUUID;
        mMessage = message;
    }

}
