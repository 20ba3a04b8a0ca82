/*
 * Helpers that create RSA key pairs, build a DER-encoded certificate request for a device uuid,
 * and turn DER certificate bytes back into an X509Certificate. The request carries the uuid both
 * in its subject name and as a separate unique-identifier attribute, and that attribute is the
 * part Pki.processCSR reads when issuing a certificate. The static initTime field calls into Pki
 * so that Pki's static block has registered the provider before any method here asks for it by
 * name.
 */
package com.raltatro.athome.lib.connect.pki;

import com.raltatro.athome.lib.connect.RaltatroProgrammingException;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509AttributeIdentifiers;
import org.spongycastle.asn1.x509.sigi.NameOrPseudonym;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcContentSignerBuilder;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;

/**
 * Utility class for PKI relates operations.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public final class PkiUtils {

    private static final String TAG = "PKIUTILS";
    /**
     * RSA modulus size in bits.
     */
    private static final int KEY_STRENGTH = 2048;
    /**
     * Initializing this field runs Pki's static block, which registers the provider looked up
     * under the name "SC" in createKeyPair.
     */
    private static final long initTime = Pki.installProvider();

    /**
     * Generates RSA key pair for further PKI usage.
     *
     * @return The generated key pair.
     * @throws RaltatroProgrammingException Thrown in case of programming error (missing algorithm,
     * missing provider).
     */
    public static KeyPair createKeyPair() throws RaltatroProgrammingException {
        try {
            KeyPairGenerator keyPairGenerator = null;

            // Asks for the provider by name, so it fails with NoSuchProviderException if the
            // provider is not registered.
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", "SC");
            keyPairGenerator.initialize(KEY_STRENGTH, new SecureRandom());
            return keyPairGenerator.generateKeyPair();

        } catch (final NoSuchAlgorithmException e) {
            throw new RaltatroProgrammingException("No RSA algorithm in SpongyCastle", e);
        } catch (final NoSuchProviderException e1) {
            throw new RaltatroProgrammingException("No SpongyCastle", e1);
        }
    }

    /**
     * Builds a client CSR for the given key pair and uuid and returns it DER-encoded.
     */
    public static byte[] createEncodedClientCsr(final KeyPair kp, final UUID uuid) throws RaltatroProgrammingException {
        // Rejects null arguments before any of them is dereferenced below.
        RaltatroProgrammingException.assertNotNull(kp, "keyPair");
        RaltatroProgrammingException.assertNotNull(uuid, "uuid");

        // The request subject uses a fixed OU; Pki.processCSR replaces it with the home uuid when
        // it issues the certificate.
        final X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.DC, "com");
        builder.addRDN(BCStyle.DC, "raltatro");
        builder.addRDN(BCStyle.OU, "RaltatroAtHome");
        builder.addRDN(X509AttributeIdentifiers.id_at_role, "client");
        builder.addRDN(BCStyle.UNIQUE_IDENTIFIER, (uuid.toString()));

        AsymmetricKeyParameter keyParam;
        try {
            // Converts the encoded JCA private key into the lightweight key form that the Bc
            // signer builder needs.
            keyParam = PrivateKeyFactory.createKey(kp.getPrivate().getEncoded());
        } catch (final IOException e) {
            throw new RaltatroProgrammingException("Error decoding the private key", e);
        }
        // The encoded form of a JCA public key is already a SubjectPublicKeyInfo structure, so it
        // can be parsed directly.
        final SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded());

        final PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(builder.build(), pubInfo);
        // The request is signed with SHA1withRSA, and the digest identifier is derived from that
        // signature identifier.
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
        DefaultDigestAlgorithmIdentifierFinder digAlgFinder = new DefaultDigestAlgorithmIdentifierFinder();
        final AlgorithmIdentifier digAlgId = digAlgFinder.find(sigAlgId);
        final BcContentSignerBuilder contentSignerBuilder = new BcRSAContentSignerBuilder(sigAlgId, digAlgId);
        // Without this attribute Pki.processCSR finds no identifier and returns null.
        csrBuilder.addAttribute(BCStyle.UNIQUE_IDENTIFIER, new NameOrPseudonym(uuid.toString()));
        try {
            // Signs the request with the private key and returns it DER-encoded.
            return csrBuilder.build(contentSignerBuilder.build(keyParam)).getEncoded();
        } catch (final OperatorCreationException e) {
            throw new RaltatroProgrammingException("SHA1withRSA digest unavailable", e);
        } catch (final IOException e) {
            throw new RaltatroProgrammingException("Failed to encode PKCS10CertificationRequest", e);
        }
    }

    /**
     * Creates an X509 certificate out from received crt.
     */
    public static X509Certificate crtToCertificate(final byte[] encodedCrt) throws CertificateException, IOException, RaltatroProgrammingException {
        // Null input is rejected up front; malformed bytes make the holder constructor throw
        // IOException.
        RaltatroProgrammingException.assertNotNull(encodedCrt, "encodedCrt");
        final X509CertificateHolder ch = new X509CertificateHolder(encodedCrt);
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(ch);
    }

    // Private constructor prevents instantiation by default constructor. Static and final is not enough.
    private PkiUtils() {}

}
