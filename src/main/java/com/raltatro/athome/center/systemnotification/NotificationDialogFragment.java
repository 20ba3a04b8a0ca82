package com.raltatro.athome.center.systemnotification;

import android.app.DialogFragment;
import android.app.FragmentManager;

import com.raltatro.athome.center.event.Event;
import com.google.common.base.Preconditions;

/**
 * Dialog fragment that is also an Event. The non-null tag serves both as the event's custom tag
 * and as the fragment manager tag.
 */
public class NotificationDialogFragment extends DialogFragment implements Event {

    private final String mTag;

    /**
     * Events can have a custom tag so that different instance of the same dialog can exist at the same
     * time. The tag name helps differentiate between these instances when handling the event.
     *
     * @param tag custom tag which identifies the event
     */
    public NotificationDialogFragment(final String tag) {
        super();
        this.mTag = Preconditions.checkNotNull(tag, "tag must be != null");
    }

    @Override
    public final String getCustomTag() {
        return mTag;
    }

    /**
     * Uses mTag as the fragment tag so that it always matches getCustomTag().
     */
    public final void showAsDialog(final FragmentManager fragmentManager) {
        show(fragmentManager, mTag);
    }
}
