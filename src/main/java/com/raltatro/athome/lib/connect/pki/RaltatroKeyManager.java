/*
 * Wraps another X509KeyManager and passes every call through to it except the choice of client
 * alias, which is fixed to two named keys. The wrapped manager can be replaced at runtime, so
 * later handshakes use newly loaded keys without building a new wrapper.
 */
package com.raltatro.athome.lib.connect.pki;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class RaltatroKeyManager implements X509KeyManager {

	private X509KeyManager mKeyManager;

	public RaltatroKeyManager(X509KeyManager keyManager) {
		this.mKeyManager = keyManager;
	}

	/**
	 * Ignores key type, issuers and socket: returns client when the wrapped manager has a private
	 * key under that alias, otherwise registration.
	 */
	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return (mKeyManager.getPrivateKey("client") != null) ? "client" : "registration";	
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return mKeyManager.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return mKeyManager.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return mKeyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return mKeyManager.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return mKeyManager.getServerAliases(keyType, issuers);
	}

	public void updateKeyManager(X509KeyManager keyManager) {
		this.mKeyManager = keyManager;
	}
}
