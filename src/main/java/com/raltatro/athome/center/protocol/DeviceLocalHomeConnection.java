/*
 * Connection for the device-local home. Each worker it creates opens a plain TCP socket to
 * localhost port 9995 and uses LAN keep-alive. The supplier reports no network dependency, so the
 * worker never subscribes to network-disconnect events. Connecting is always allowed and
 * disconnecting never is.
 */
package com.raltatro.athome.center.protocol;

import android.content.Context;

import com.raltatro.athome.lib.connect.RaltatroLocalGatewayUnreachableException;
import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.keepalive.KeepAliveManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class DeviceLocalHomeConnection extends HomeConnection {

    private final SocketSupplier mSocketSupplier = new SocketSupplier() {
        @Override
        public Socket createSocket(Context context) throws RaltatroErrorTypeException {
            try {
                // Failures are split: an unresolvable localhost becomes a programming exception,
                // and any other I/O failure becomes a local-gateway-unreachable exception.
                return new Socket(InetAddress.getLocalHost(), 9995);
            } catch (UnknownHostException e) {
                throw new RaltatroProgrammingException("localhost cannot be resolved", e);
            } catch (IOException e) {
                throw new RaltatroLocalGatewayUnreachableException(e);
            }
        }

        @Override
        public KeepAliveManager.KeepAliveType getKeepAliveType() {
            return KeepAliveManager.KeepAliveType.LAN;
        }

        @Override
        public boolean needsNetwork() {
            return false;
        }

        @Override
        public HomeConnection getConnection() {
            // Returns this connection, which the worker passes to the message handler with each
            // received message.
            return DeviceLocalHomeConnection.this;
        }

        @Override
        public ConnectionType getConnectionType() {
            return ConnectionType.LOCAL_SOCKET;
        }

        @Override
        public void close() {}
    };

    public DeviceLocalHomeConnection(Home home) {
        super(home);
    }

    @Override
    protected boolean canConnect() {
        return true;
    }

    @Override
    protected boolean canDisconnect() {
        return false;
    }

    @Override
    protected ConnectionWorker createWorker() {
        // Each call builds a new worker on the shared THREAD_POOL, bound to this connection's
        // socket supplier.
        return new ConnectionWorker(THREAD_POOL, mSocketSupplier, getHome());
    }

}
