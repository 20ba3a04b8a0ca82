/*
 * Stand-in for the home gateway program (a separate host that commands the peripherals; not part
 * of the app). This is the gateway's own certificate authority, made when the stand-in starts: it
 * signs the CSR that an app sends with its pairing request (the app's certificate for this home)
 * and serves as the gateway's certificate in the TLS of the app's SSL layer.
 */
package com.raltatro.athome.gateway;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.X509AttributeIdentifiers;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class GatewayCa {

	private static final long YEAR_MS = 365L * 24 * 3600 * 1000;
	private static final char[] PASSWORD = "gateway".toCharArray();

	private final UUID mHomeId;
	private final KeyPair mKeys;
	final X509Certificate certificate;
	/** Server side of the app's TLS: this certificate, and apps holding one this CA signed. */
	final SSLContext serverContext;

	GatewayCa(UUID homeId) throws Exception {
		mHomeId = homeId;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, new SecureRandom());
		mKeys = generator.generateKeyPair();
		X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.DC, "com").addRDN(BCStyle.DC, "raltatro")
				.addRDN(BCStyle.OU, homeId.toString()).addRDN(X509AttributeIdentifiers.id_at_role, "gateway").build();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial(), new Date(), new Date(System.currentTimeMillis() + 10 * YEAR_MS),
				name, mKeys.getPublic());
		builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		certificate = toCertificate(builder.build(signer()));

		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		keys.load(null, null);
		keys.setKeyEntry("gateway", mKeys.getPrivate(), PASSWORD, new Certificate[] {certificate});
		keys.setCertificateEntry("ca", certificate);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
	}

	/**
	 * Signs a DER-encoded PKCS#10 request: a client certificate of this home for the unique
	 * identifier the request names. Returns its DER encoding, or null for a request whose
	 * signature does not hold or that names no unique identifier.
	 */
	byte[] sign(byte[] csr) throws Exception {
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(csr);
		if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder()
				.build(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(request.getSubjectPublicKeyInfo().getEncoded()))))) return null;
		RDN[] uid = request.getSubject().getRDNs(BCStyle.UNIQUE_IDENTIFIER);
		if (uid.length == 0) return null;
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.DC, "com").addRDN(BCStyle.DC, "raltatro")
				.addRDN(BCStyle.OU, mHomeId.toString()).addRDN(BCStyle.UNIQUE_IDENTIFIER, uid[0].getFirst().getValue())
				.addRDN(X509AttributeIdentifiers.id_at_role, "client").build();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X509CertificateHolder(certificate.getEncoded()).getSubject(),
				serial(), new Date(), new Date(System.currentTimeMillis() + 10 * YEAR_MS), subject, request.getSubjectPublicKeyInfo());
		builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
		return builder.build(signer()).getEncoded();
	}

	/** Whether this CA signed the certificate. */
	boolean issued(X509Certificate cert) {
		try {
			cert.verify(mKeys.getPublic());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(mKeys.getPrivate());
	}

	private static BigInteger serial() {
		return new BigInteger(64, new SecureRandom());
	}

	private static X509Certificate toCertificate(X509CertificateHolder holder) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(holder);
	}
}
