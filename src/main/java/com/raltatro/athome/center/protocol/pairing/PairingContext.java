/*
 * Holds the inputs and results of one pairing attempt, shared by HomePairingManager, the
 * PairingRequest it runs and each HomePairingEvent posted for it. The constructor chosen fixes one
 * of two modes: token mode, with no home or address, or local mode, with a home and its local
 * address. Inputs are final; reason, reasonThrowable and newAHome are filled in as the attempt
 * progresses and read back through the events.
 */
package com.raltatro.athome.center.protocol.pairing;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.raltatro.athome.center.protocol.RemoteHome;
import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.google.common.base.Preconditions;

import java.net.InetAddress;

/**
 * Internal state for pairing, not exposed since events are sent by the HomePairingManager for tracking
 * of state.
 */
class PairingContext {

    public final RemoteHome home;
    public final String token;
    public final InetAddress localAddress;
    public final boolean localMode;
    public final Object userTag;
    public final Context appContext;
    public final String regId;
    public final String ownDeviceName;
    public final String keyStorePassword;
    //Buffer
    public byte[] crt;
    public byte[] csr;

    //Mutable values for feedback
    public volatile ErrorType reason;
    /**
     * Volatile so values written on a pairing thread are seen by threads reading the event; a null
     * reason is reported as APP_WTF by HomePairingEvent.getReason.
     */
    public volatile RaltatroErrorTypeException reasonThrowable;
    public volatile AHome newAHome;

    /**
     * Token mode: a null token throws, and home stays null, so events built from this context
     * alone carry no home until the PAIRED event supplies one.
     */
    public PairingContext(String token, Context appContext, String regId, String pairingNick, String keyStorePassword, Object userTag) {
        this.token = Preconditions.checkNotNull(token, "No token");
        this.home = null;
        this.localAddress = null;
        this.localMode = false;
        this.userTag = userTag;
        this.appContext = appContext;
        this.regId = regId;
        // A null or empty nick falls back to Build.MODEL as the name this device pairs under.
        this.ownDeviceName = TextUtils.isEmpty(pairingNick) ? Build.MODEL : pairingNick;
        this.keyStorePassword = keyStorePassword;
    }

    public PairingContext(RemoteHome home, Context appContext, String regId, String pairingNick, String keyStorePassword, Object userTag) {
        this.token = null;
        this.home = Preconditions.checkNotNull(home, "No home");
        // Local mode cannot proceed without an address, so a home lacking one fails here with a
        // NullPointerException.
        this.localAddress = Preconditions.checkNotNull(home.getLocalAddress(), "home has no IP address");
        this.localMode = true;
        this.userTag = userTag;
        this.appContext = appContext;
        this.regId = regId;
        this.ownDeviceName = TextUtils.isEmpty(pairingNick) ? Build.MODEL : pairingNick;
        this.keyStorePassword = keyStorePassword;
    }

}
