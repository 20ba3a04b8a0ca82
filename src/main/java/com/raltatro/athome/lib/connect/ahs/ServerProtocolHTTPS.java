package com.raltatro.athome.lib.connect.ahs;

import com.raltatro.athome.lib.connect.RaltatroProgrammingException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The server protocol over HTTPS: the same JSON requests as ServerProtocolHTTP, sent to the
 * server address over TLS, the server's certificate checked by HostNameVerifier.
 */
public class ServerProtocolHTTPS extends ServerProtocolHTTP {

    public ServerProtocolHTTPS(ServerProtocolAuth protocolAuth, final int port) {
        super(protocolAuth, port);
    }

    @Override
    protected HttpURLConnection createConnection(String request) throws RaltatroProgrammingException, IOException {
        final String urlStr = "https://" + mServerAddress + ":" + mPort + "/" + request;
        URL url = urlFromString(urlStr);
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setHostnameVerifier(new HostNameVerifier());
        return connection;
    }
}
