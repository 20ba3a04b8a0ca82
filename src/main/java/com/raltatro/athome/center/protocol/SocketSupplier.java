package com.raltatro.athome.center.protocol;

import android.content.Context;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.keepalive.KeepAliveManager;

import java.net.Socket;

/**
 * Abstraction of method to establish a socket connection to a
 * gateway.
 *
 */
public interface SocketSupplier {

    /**
     * Establish the connection and return a socket, this is a blocking operation
     *
     * This method must be called in a background thread, it blocks until it times out
     * or a connection is established.
     *
     * Should the connection fail to be created, this method throws an exception.
     *
     * @param context Context wherein this method is called - could be an activity or a service
     * @return active established socket
     * @throws RaltatroErrorTypeException if the connection cannot be established
     */
    public Socket createSocket(Context context) throws RaltatroErrorTypeException;

    /**
     * Retrieve the type of keepalive to be sent for this connection.
     * @return the keepalive type of this connection
     */
    public KeepAliveManager.KeepAliveType getKeepAliveType();

    /**
     * Tell if the connection needs a present network (true) or not (false).
     * @return true if a network is needed
     */
    public boolean needsNetwork();

    /**
     *
     * @return The connection instance associated with this SocketSupplier
     */
    public HomeConnection getConnection();

    /**
     * Kind of transport used; the shown suppliers return LAN_SOCKET or STUN_SOCKET. close() must
     * also be called after createSocket fails, because the ICE supplier keeps a process-wide
     * connect permit until close() releases it.
     */
    public HomeConnection.ConnectionType getConnectionType();

    /**
     * Close the socket connection.
     */
    public void close();
}
