/*
 * Decides whether an HTTPS peer is acceptable by inspecting the subject of the first certificate
 * the session presents, not by matching the host against subject alternative names. verify logs
 * the host, pulls the peer chain and hands its first certificate to validate. validate parses the
 * subject with the SpongyCastle holder and checks domain components, organizational unit and
 * common name in turn. An unverified peer, a certificate that cannot be encoded or a missing
 * subject yields false.
 */
package com.raltatro.athome.lib.connect.ahs;

import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

public class HostNameVerifier implements HostnameVerifier {

    private static final String TAG = "HostNameVerifier";
    
    private static final String CA_SERVER_ROLE = "server";
    private static final String CA_ORGANIZATIONAL_UNIT_NAME = "RaltatroAtHome";
    private static final String CA_DOMAIN_COMPONENT_TLD = "com";
    private static final String CA_RALTATRO_DOMAIN_NAME = "raltatro";

    /**
     * Expected DC values in the order the subject lists them; validate indexes this array by the
     * number of matches so far.
     */
    private static String[] dc = new String[] {
        CA_DOMAIN_COMPONENT_TLD,
        CA_RALTATRO_DOMAIN_NAME
    };
    
	@Override
	public boolean verify(String host, SSLSession session) {
	    // Starts false so that an unverified peer is rejected.
	    boolean ret = false;
	    Log.d(TAG, "Approving certificate for " + host);
	    
	    Certificate[] certs;
	    try {
	        certs = session.getPeerCertificates();
	        // Only the first certificate is checked here; the rest of the chain is not examined.
	        X509Certificate cert0 = (X509Certificate)certs[0];
	        ret = validate(cert0, host);
	    } catch (SSLPeerUnverifiedException e) {
	        Log.e(TAG, "ssl exception",e);
	    }
	    return ret;
	}

	// Accepts the subject only if its DCs are "com", "raltatro", its first OU matches and its first CN is the
	// server's role or the requested host (the same CA issues the gateways' client certificates with these DCs and OU)
	private boolean validate(X509Certificate cert, String host) {
	    boolean ret = false;

	    X500Name subject;

	    try {
	        subject = new JcaX509CertificateHolder(cert).getSubject();
	        if (subject == null) {
	            return false;
	        }
	    } catch (CertificateEncodingException e) {
	        return false;
	    }

	    // i counts leading DCs that equal dc in order; the loop stops at the first mismatch.
	    int i = 0;
	    RDN[] rdns;
	    rdns = subject.getRDNs(BCStyle.DC);
	    for (RDN rdn : rdns) {
	        String domain = IETFUtils.valueToString(rdn.getFirst().getValue());
	        if (!dc[i].equals(domain)) {
	            break;
	        }
	        i++;
	    }

	    // Exactly two leading matches are needed: DCs com, raltatro give i=2, while raltatro, com
	    // stops at i=0 and a lone com gives i=1.
	    if (i == 2) {
	        rdns = subject.getRDNs(BCStyle.OU);
	        // Only the first OU and the first CN are examined; any further ones are ignored.
	        if (rdns != null && rdns.length > 0) {
	            String ou = IETFUtils.valueToString(rdns[0].getFirst().getValue());
	            if (CA_ORGANIZATIONAL_UNIT_NAME.equals(ou)) {
	                rdns = subject.getRDNs(BCStyle.CN);
	                if (rdns.length > 0) {
	                    String cn = IETFUtils.valueToString(rdns[0].getFirst().getValue());
	                    // The role is compared case-sensitively but the host case-insensitively,
	                    // so host API.example matches CN api.example.
	                    ret = CA_SERVER_ROLE.equals(cn) || cn.equalsIgnoreCase(host);
	                }
	            }
	        }
	    }

	    return ret;
	}

	/**
	 * Debug helper logging type, hash, key algorithm, key format and full text of each
	 * certificate.
	 */
	@SuppressWarnings("unused")
	private void dumpHttpsCert(Certificate[] certs) {
	    for (Certificate cert : certs) {
	        Log.d(TAG, "Cert Type : " + cert.getType());  
	        Log.d(TAG, "Cert Hash Code : " + cert.hashCode());  
	        Log.d(TAG, "Cert Public Key Algorithm : "
	                                 + cert.getPublicKey().getAlgorithm()); 
	        Log.d(TAG, "Cert Public Key Format : "
	                                 + cert.getPublicKey().getFormat());  
	        Log.d(TAG, "dump: " + cert.toString());
	    }
	}
}
