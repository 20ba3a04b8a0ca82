/*
 * Starts pairing with a home, either one reached on the local network or one named by a cloud
 * token, and reports progress as HomePairingEvent objects on the GlobalEventBus. Each request
 * builds a PairingContext and runs a PairingRequest on a two-thread scheduled executor. The
 * context carries inputs and results inside every event. The manager subscribes to its own events,
 * so a REQUESTING_PAIRING_SUCCESS is turned into a registered home and a PAIRED event. The latest
 * event per non-null tag is kept for callers that were not listening when it was posted.
 */
package com.raltatro.athome.center.protocol.pairing;

import android.content.Context;
import android.text.TextUtils;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.RemoteHome;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.utils.NamedThreadFactory;
import com.raltatro.athome.lib.utils.UiThread;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Handles pairing with homes, either over the local network or with a token,
 * and keeps the last pairing event per tag.
 */
public class HomePairingManager {
    static final Logger LOG = Logger.getInstance("Pairing");
    /**
     * Created eagerly when the class loads, so the bus listener is registered once, before any
     * pairing call.
     */
    private static final HomePairingManager INSTANCE = new HomePairingManager();

    public static HomePairingManager getInstance() {
        return INSTANCE;
    }

    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("Pairing"));
    /**
     * Read by getLastEvent while postEvent writes from whichever thread posts, hence a concurrent
     * map; a later event for the same tag replaces the earlier one.
     */
    private final ConcurrentMap<Object, HomePairingEvent> mLastEvent = Maps.newConcurrentMap();

    private HomePairingManager() {
        GlobalEventBus.register(mEventListener);
    }

    public void pairOverLocalNetwork(Home home, String pairingNick, Context appContext, Object tag, String regId) {
        Preconditions.checkNotNull(home, "Home must not be null");
        Preconditions.checkArgument(home instanceof RemoteHome, "Home must be remote home");

        // The caller's context is swapped for its application context, and only that one is kept
        // in the pairing context.
        appContext = Preconditions.checkNotNull(appContext.getApplicationContext(), "No AppContext");
        RemoteHome localHome = (RemoteHome) home;
        // Built before the state checks, so a home whose getLocalAddress is null throws here even
        // when it is already paired.
        PairingContext pairingContext = new PairingContext(localHome, appContext, regId, pairingNick, "", tag);

        // Already paired means PAIRED is reported at once and no request starts; a home out of
        // range fails without being contacted; only the remaining case runs a PairingRequest.
        if(home.isPaired()) {
            postEvent(new HomePairingEvent(HomePairingEvent.State.PAIRED, pairingContext));
        }
        else if(!home.isInRange()) {
            LOG.e("Invalid Home for pairing request. Must be in range");
            postEvent(new HomePairingEvent(HomePairingEvent.State.FAILED_INVALID_HOME, pairingContext));
        }
        else {
            PairingRequest pairingRequest = new PairingRequest(mExecutor, pairingContext);
            pairingRequest.execute();
        }
    }

    void postEvent(HomePairingEvent evt) {
        final Object tag = evt.getTag();
        // Events without a tag still reach the bus but are not remembered; the check also keeps a
        // null key out of the concurrent map, which rejects null keys.
        if (tag != null) {
            mLastEvent.put(tag, evt);
        }
        GlobalEventBus.post(evt);
    }

    /**
     * Defers posting to UiThread so subscribers run there; the last-event entry for the tag
     * changes only when the runnable runs, not when this returns.
     */
    void postEventToUiThread(final HomePairingEvent evt) {
        UiThread.runLater(new Runnable() {
            @Override
            public void run() {
                postEvent(evt);
            }
        });
    }

    /**
     * Pair using the given token.
     */
    public void pairWithToken(String cloudToken, String pairingNick, Context appContext, Object tag, String regId) {
        Preconditions.checkArgument(!TextUtils.isEmpty(cloudToken), "Token must not be null / empty");
        appContext = Preconditions.checkNotNull(appContext.getApplicationContext(), "No ApplicationContext");

        pairWithToken(new PairingContext(cloudToken, appContext, regId, pairingNick, "", tag));
    }

    private void pairWithToken(PairingContext pairingContext) {
        // Unlike the local path, REQUESTING_PAIRING is announced before the request starts, so the
        // tag's last event is set immediately.
        postEvent(new HomePairingEvent(HomePairingEvent.State.REQUESTING_PAIRING, pairingContext));

        PairingRequest pairingRequest = new PairingRequest(mExecutor, pairingContext);
        pairingRequest.execute();
    }

    /**
     * Registered in the constructor; acts only on REQUESTING_PAIRING_SUCCESS and ignores every
     * other state, including the PAIRED event it posts itself.
     */
    private final Object mEventListener = new Object() {
        @SuppressWarnings("unused")
        @Subscribe
        public void onEvent(HomePairingEvent evt) {
            LOG.d("Event: %s", evt.getState());
            final PairingContext pairingContext = evt.getPairingContext();

            switch (evt.getState()) {
                case REQUESTING_PAIRING_SUCCESS:
                    //Hand the new AHome to the HomeManager and announce the resulting home as paired.
                    AHome newAHome = pairingContext.newAHome;
                    LOG.d( "REQUESTING_PAIRING_SUCCESS----->" + newAHome.getName() + ", " + newAHome.getUUID() );
                    // Expects newAHome to be set on the context before the success event is
                    // posted; the returned home must be a RemoteHome for the cast that follows.
                    Home newHome = HomeManager.getInstance().onAHomePaired(pairingContext.appContext, newAHome);
                    postEvent(new HomePairingEvent(HomePairingEvent.State.PAIRED, (RemoteHome)newHome, pairingContext));
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Return the last event sent for this tag.
     *
     * @param tag tag passed at pairing phase
     * @return null if unknown
     */
    public HomePairingEvent getLastEvent(Object tag) {
        // Null tags are never stored, so they return null without touching the map.
        return tag == null ? null : mLastEvent.get(tag);
    }

    /**
     * Forget the last event for this tag.
     */
    public void clearEvents(Object tag) {
        mLastEvent.remove(tag);
    }

}
