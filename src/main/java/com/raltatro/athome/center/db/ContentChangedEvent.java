/*
 * Event naming a content id; DbListLoader reloads when the id matches its own.
 */
package com.raltatro.athome.center.db;

import com.raltatro.athome.center.event.Event;

public class ContentChangedEvent implements Event {
    private final String mContendId;

    public ContentChangedEvent(String contendId) {
        mContendId = contendId;
    }

    public String getContentId() {
        return mContendId;
    }

    /**
     * Exact string match; a null stored id throws NullPointerException.
     */
    public boolean matchesContentId(String contentId) {
        return mContendId.equals(contentId);
    }
}
