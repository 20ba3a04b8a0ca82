/*
 * Manages the on-device key store that supplies TLS client credentials and trust, and issues
 * certificates from it. A constructor picks a key-store file name under the app's private files
 * directory, first copying the bundled default store there from the assets if it is absent. It
 * then loads that store with a password and builds the X509 trust and key managers that
 * getTrustManager and getKeyManager hand out. saveCert reloads the file, adds a key or certificate
 * entry, rebuilds the managers and writes the file back. createSelfSignedCRT makes a CA
 * certificate for a home, and processCSR issues a client certificate whose issuer is the
 * certificate stored under that home's uuid.
 */
package com.raltatro.athome.lib.connect.pki;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.lib.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509AttributeIdentifiers;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class Pki {

    /**
     * A key under which to store RaltatroAtHome certificates.
     */
    public static final String CLIENT_ALIAS = "client";  
    /**
     * Appended to every key-store file name this class builds, default and per-uuid alike.
     */
    public static final String FILE_EXTENSION = ".bks";

    private static final String TAG = "RaltatroPki";

    /**
     * BKS is the Bouncy Castle key-store format, so KeyStore.getInstance needs the provider
     * registered in the static block.
     */
    private static final String KEY_STORE_TYPE = "BKS";
    private static final String DEFAULT_KEY_STORE_PASSWORD = "Raltatro";
    /**
     * Used both as the asset name to copy from and as the file name under the private files
     * directory.
     */
    private static final String DEFAULT_KEY_STORE_PATH = "client-key-store" + FILE_EXTENSION;

    // a default client-key-store is shipped in the library assets and copied to private storage

    public static final String REGISTRATION_ALIAS = "registration";


    /**
     * A bare file name resolved against the app's files directory by openFileInput, openFileOutput
     * and keyStoreExists.
     */
    private String mKeyStorePath = null;
    private String mKeyStorePassword = null;
    /**
     * Stays null when the four-argument constructor hits FileNotFoundException;
     * createSelfSignedCRT and processCSR check for that.
     */
    private KeyStore mKeyStore = null;
    /**
     * Created on the first loadManagers call and then reused, so arrays already returned by
     * getKeyManager keep pointing at the same object.
     */
    private RaltatroKeyManager mKeyManager = null;
    private X509TrustManager mTrustManager = null;
    private final Context mContext;

    static {
        // Position 1 makes this provider the most preferred one for getInstance calls that name no
        // provider, such as the BKS key store here.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Special constructor, to initiate using the PKI classes.
     *
     * @return System.nanoTime() taken when the provider was installed.
     */
    static long installProvider() {
        // Calling this forces class initialization; the static block appears before initTime in
        // the source, so the provider is registered before the time is taken.
        return initTime;
    }
    private static final long initTime = System.nanoTime();

    /**
     * Loads the default client key store, installing it from the assets if needed.
     * @throws PkiException if cannot create pki
     */
    public Pki(final Context context) throws PkiException {
        mContext = context;
        mKeyStorePath = DEFAULT_KEY_STORE_PATH;
        mKeyStorePassword = DEFAULT_KEY_STORE_PASSWORD;

        // The default store must exist first, because it is the file this constructor loads.
        ensureDefaultKeyStore(context);
        try {
            mKeyStore = loadKeyStore(mKeyStorePath, mKeyStorePassword, mContext);
        } catch (final FileNotFoundException e) {
            // this should never happen as the ensureDefaultKeyStore is a check
            throw new PkiException("Cannot find keystore", e);
        }
        // Throws PkiException if the store yields no X509 trust or key manager, so a constructed
        // instance has both managers set.
        loadManagers();
    }

    public Pki(final Context context, final UUID uuid, final String keyStorePassword) throws PkiException {
        // With homeUuid null the store is named after uuid, for example "<uuid>.bks"; if uuid is
        // also null the default store is used.
        this(context, uuid, null, keyStorePassword);
    }


    /**
     * Loads the key store of the given uuid or home uuid, or the default client key store if both are null.
     * @throws PkiException if cannot create pki
     */
    public Pki(final Context context, final UUID uuid, final UUID homeUuid, final String keyStorePassword) throws PkiException {
        mContext = context;
        Log.d(TAG, "Pki Constructor:");

        ensureDefaultKeyStore(context);
        // Path choice: both null gives the default store; otherwise homeUuid wins, giving
        // "home-<homeUuid>.bks", and only when homeUuid is null does uuid give "<uuid>.bks".
        if ((uuid == null) && (homeUuid == null)) {
            mKeyStorePath = DEFAULT_KEY_STORE_PATH;
            mKeyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
        } else {
            if (uuid != null)
                Log.d(TAG, "Pki Constructor: uuid: " + uuid.toString());
            if (homeUuid != null)
                Log.d(TAG, "Pki Constructor: home uuid: " + homeUuid.toString());

            if(homeUuid == null )
                mKeyStorePath = uuid.toString() + FILE_EXTENSION;
            else
                mKeyStorePath = "home-" + homeUuid.toString() + FILE_EXTENSION;
        }
        // Applies to every path, so a non-null password replaces the default password even when
        // the default store was chosen above.
        if (keyStorePassword == null) {
            mKeyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
        } else {
            mKeyStorePassword = keyStorePassword;
        }
        // loadManagers runs only after a successful load; on FileNotFoundException the store and
        // both managers remain null.
        try {
            mKeyStore = loadKeyStore(mKeyStorePath, mKeyStorePassword, mContext);
            loadManagers();
        } catch (final FileNotFoundException e) {
            Log.d(TAG, "Pki " + mKeyStorePath + " is empty");
        }

    }

    /**
     * Creates a new keystore for the specified file path name (short form).
     *
     * @param path           file path
     * @param keyStorePassword password to open the key store
     * @throws PkiException if file credentials cannot be loaded
     */
    private static KeyStore loadKeyStore(final String path, final String keyStorePassword, final Context context) throws PkiException, FileNotFoundException {
        // Outcome depends on the file: an existing file is loaded, a missing home store is seeded
        // from the default store, and any other missing file gives an empty store.
        Log.d(TAG, "Loading pki " + path + ". This can take a while");
        try {
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            if (keyStoreExists(path, context)) {
                loadKeyStoreFromStream(keyStore, context.openFileInput(path), keyStorePassword);
            } else {
                // The seeding reads the default file with the caller's password, so that password
                // must also open the default store or loading fails with an exception.
                if (path.startsWith("home-")) {
                    // only for home-*.bks
                    loadKeyStoreFromStream(keyStore, context.openFileInput(DEFAULT_KEY_STORE_PATH), keyStorePassword);
                } else {
                    // A null stream makes KeyStore.load create an empty store instead of reading
                    // one.
                    loadKeyStoreFromStream(keyStore, null, keyStorePassword);
                }
            }
            return keyStore;
        } catch (final KeyStoreException e) {
            throw new PkiException("Unable to load key and certificate", e);
        } catch (final FileNotFoundException e) {
            // Must come before the IOException catch, since FileNotFoundException is a subclass;
            // this lets callers tell a missing file apart from other failures.
            throw e;
        } catch (final CertificateException e) {
            throw new PkiException("Unable to load key and certificate", e);
        } catch (final NoSuchAlgorithmException e) {
            throw new PkiException("Unable to load key and certificate", e);
        } catch (final IOException e) {
            throw new PkiException("Unable to load key and certificate", e);
        }
    }

    /**
     * Checks whether the given file exists in the app's private files directory.
     */
    private static boolean keyStoreExists(final String path, final Context context) {
        // Resolves against getFilesDir, the same directory that openFileInput and openFileOutput
        // use, so this check matches the files they read and write.
        final File f = new File(context.getFilesDir(), path);
        return f.exists();
    }

    private static void loadKeyStoreFromStream(final KeyStore keyStore, final InputStream in, final String keyStorePassword) throws NoSuchAlgorithmException, CertificateException, IOException {
        try {
            // A wrong password or corrupt file surfaces here as IOException; the finally block
            // closes the stream in either case.
            keyStore.load(in, keyStorePassword.toCharArray());
        } finally {
            IOUtils.closeSilently(in);
        }
    }

    /**
     * Makes sure that key-store is present in private storage. If not, it is
     * copied from the library assets.
     *
     * @throws PkiException
     */
    private static void ensureDefaultKeyStore(final Context context) throws PkiException {
        try {
            // Copies only when the file is absent, so a default store already in private storage
            // is never overwritten by the asset.
            if (!keyStoreExists(DEFAULT_KEY_STORE_PATH, context))
                installKeystore(context);
        } catch (final IOException e) {
            throw new PkiException("Cannot install registration key store", e);
        }
    }

    /**
     * Installs file copying it from the library's assets.
     */
    private static void installKeystore(final Context context) throws IOException {
        Log.d(TAG, "Installing default key store");
        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(DEFAULT_KEY_STORE_PATH);
            os = context.openFileOutput(DEFAULT_KEY_STORE_PATH, Context.MODE_PRIVATE);
            IOUtils.streamCopy(is, os);
            // Closing explicitly lets a failed flush on close throw IOException; the finally block
            // then only closes what an earlier failure left open.
            os.close();
        } finally {
            IOUtils.closeSilently(os);
            IOUtils.closeSilently(is);
        }
    }

    /**
     * Instantiates TrustManager and KeyManager used for SSL handshakes.
     *
     * @throws PkiException
     */
    private void loadManagers() throws PkiException {
        try {
            // init trust manager
            final TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust comes from the same key store that holds the client key, so certificates added
            // through saveCert change what is trusted.
            trustFactory.init(mKeyStore);
            // we add each X509 trust manager to our array
            for (final TrustManager tm : trustFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    // If the factory returns several X509 trust managers, the last one is kept.
                    this.mTrustManager = (X509TrustManager) tm;
                }
            }
            if (mTrustManager == null) {
                throw new PkiException("Cannot find X509 trust manager");
            }

            // init key manager
            final KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Key entries are recovered with the store password; saveCert stores its keys under
            // that same password, which keeps this call working after a save.
            keyFactory.init(mKeyStore, mKeyStorePassword.toCharArray());
            for (final javax.net.ssl.KeyManager km : keyFactory.getKeyManagers()) {
                // first we reinit it, to make sure that if a new certficate has been deployed, we use it
                if (km instanceof X509KeyManager) {
                    if (this.mKeyManager != null) {
                        this.mKeyManager.updateKeyManager((X509KeyManager) km);
                    } else {
                        this.mKeyManager = new RaltatroKeyManager((X509KeyManager) km);
                    }
                }
            }
            if (mKeyManager == null) {
                throw new PkiException("Cannot find X509 key manager");
            }

        } catch (final KeyStoreException e) {
            throw new PkiException("Unable to load key and certificate", e);
        } catch (final NoSuchAlgorithmException e) {
            throw new PkiException("Unable to load key and certificate", e);
        } catch (final UnrecoverableKeyException e) {
            throw new PkiException("Unable to load key and certificate", e);
        }
    }

    public KeyManager[] getKeyManager() {
        // A one-element array; the element is null if the managers were never loaded.
        return new KeyManager[]{this.mKeyManager};
    }

    public TrustManager[] getTrustManager() {
        return new TrustManager[]{this.mTrustManager};
    }

    /**
     * Saves the given certificate in private storage, replacing existing
     * credentials in the process (including private key).
     *
     * @throws PkiException
     */
    public void saveCert(final X509Certificate cert, final String storeAlias, final KeyPair keyPair) throws PkiException {
        try {
            Log.d(TAG, "Save cert " + mKeyStorePath + ". This can take a while");
            char[] passBytes = mKeyStorePassword.toCharArray();
            final Certificate[] certChain = new Certificate[]{cert};

            // Reloads from disk, so the entry is added to the file's current contents rather than
            // to an older in-memory copy.
            mKeyStore = loadKeyStore(mKeyStorePath, mKeyStorePassword, mContext);
            if (keyPair != null) {
                PrivateKey privKey = keyPair.getPrivate();
                // Saving under the client alias also drops any registration entry, leaving a
                // single client identity in the store.
                if (storeAlias.equals(CLIENT_ALIAS)) {
                    // Save the cert under the CLIENT_ALIAS tag.
                    mKeyStore.setKeyEntry(CLIENT_ALIAS, privKey, passBytes, certChain);
                    // Now, remove a registration cert, if there is one.
                    if (mKeyStore.containsAlias(REGISTRATION_ALIAS))
                        mKeyStore.deleteEntry(REGISTRATION_ALIAS);
                } else {
                    if (mKeyStore.containsAlias(storeAlias))
                        mKeyStore.deleteEntry(storeAlias);
                    mKeyStore.setKeyEntry(storeAlias, privKey, passBytes, certChain);
                }
            } else {
                // Without a key pair the certificate becomes a trusted certificate entry;
                // processCSR looks up its issuer under the home uuid string, so an issuer
                // certificate has to be saved under that alias.
                mKeyStore.setCertificateEntry(storeAlias, cert);
            }

            // reload key and trust managers
            loadManagers();

            final OutputStream outputStream = mContext.openFileOutput(mKeyStorePath, Context.MODE_PRIVATE);
            try {
                // Written with the same password the next loadKeyStore call will use.
                mKeyStore.store(outputStream, mKeyStorePassword.toCharArray());
                outputStream.close();
            } finally {
                IOUtils.closeSilently(outputStream);
            }

        } catch (final KeyStoreException e) {
            throw new PkiException("Cannot save cert to private storage", e);
        } catch (final FileNotFoundException e) {
            throw new PkiException("Cannot save cert to private storage", e);
        } catch (final NoSuchAlgorithmException e) {
            throw new PkiException("Cannot save cert to private storage", e);
        } catch (final CertificateException e) {
            throw new PkiException("Cannot save cert to private storage", e);
        } catch (final IOException e) {
            throw new PkiException("Cannot save cert to private storage", e);
        }
    }

    public void saveCert(final X509Certificate cert, final KeyPair keyPair) throws PkiException {
        saveCert(cert, CLIENT_ALIAS, keyPair);
    }

    /**
     * Returns null when there is no key store or no signer can be built; both uuids and keyPair
     * must be non-null, or the calls below throw NullPointerException.
     */
    public X509CertificateHolder createSelfSignedCRT(final UUID raltatroUuid, final UUID homeUuid, final KeyPair keyPair) {
        X509CertificateHolder cert = null;
        if (mKeyStore == null) {
            Log.e(TAG, "No Keystore");
            return cert;
        }

        // The subject carries the home uuid as OU and this device's uuid as both serial number and
        // unique identifier; the same name is used as issuer below, which makes the certificate
        // self-signed.
        final X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.DC, "com");
        builder.addRDN(BCStyle.DC, "raltatro");
        builder.addRDN(BCStyle.OU, homeUuid.toString());
        builder.addRDN(BCStyle.SN, (raltatroUuid.toString()));
        builder.addRDN(BCStyle.UNIQUE_IDENTIFIER, (raltatroUuid.toString()));
        builder.addRDN(X509AttributeIdentifiers.id_at_role, "client");

        final Calendar calendar = Calendar.getInstance();
        // Validity runs from now until the same moment one hundred years later.
        calendar.add(Calendar.YEAR, 100);
        final Date start = new Date();
        final Date end = calendar.getTime();

        final X509v3CertificateBuilder certBldr = new X509v3CertificateBuilder(
                builder.build(),
                new BigInteger(512, new SecureRandom()),
                start,
                end,
                builder.build(),
                new SubjectPublicKeyInfo(ASN1Sequence.getInstance(keyPair.getPublic().getEncoded())));

        // mark the certificate as a CA so it can sign client certificates
        try {
            // Critical basic constraints with CA set to true; if adding it fails, the exception is
            // only printed and the certificate is built without it.
            certBldr.addExtension(X509Extension.basicConstraints, true,
                    new BasicConstraints(true));
        } catch (final CertIOException e1) {
            e1.printStackTrace();
        }

        final ContentSigner signer;
        try {
            // SHA256withRSA expects an RSA private key, such as one made by
            // PkiUtils.createKeyPair.
            signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        } catch (final OperatorCreationException e) {
            e.printStackTrace();
            Log.e(TAG, "Could not create a ContentSigner: " + e.getMessage());
            cert = null;
            return cert;
        }
        cert = certBldr.build(signer);

        return cert;
    }

    /**
     * Returns null on any failure: no key store, no unique identifier attribute in the request, no
     * issuer certificate stored under the home uuid, or no signer.
     */
    public X509CertificateHolder processCSR(final PKCS10CertificationRequest req, final UUID homeUuid, final PrivateKey signingKey) {

        Log.d(TAG, "Processing CSR");

        X509CertificateHolder cert = null;
        if (mKeyStore == null) {
            Log.e(TAG, "No Keystore");
            return cert;
        }
        // Reads the attribute that PkiUtils.createEncodedClientCsr adds; the first value of the
        // first such attribute becomes the new subject's serial number and unique identifier.
        final Attribute[] identifiers = req.getAttributes(BCStyle.UNIQUE_IDENTIFIER);
        if (identifiers == null)
            return cert;
        if (identifiers.length <= 0)
            return cert;

        // The subject is rebuilt here rather than copied from the request, so the request's own OU
        // is replaced by the home uuid.
        final X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.DC, "com");
        builder.addRDN(BCStyle.DC, "raltatro");
        builder.addRDN(BCStyle.OU, homeUuid.toString());
        builder.addRDN(BCStyle.SN, (identifiers[0].getAttributeValues()[0]));
        builder.addRDN(X509AttributeIdentifiers.id_at_role, "client");
        builder.addRDN(BCStyle.UNIQUE_IDENTIFIER, (identifiers[0].getAttributeValues()[0]));

        Log.d(TAG, "Processing CSR from " + identifiers[0].getAttrValues());

        Log.d(TAG, req.getSubject().toString());
        Log.d(TAG, builder.build().toString());

        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 100);
        final Date start = new Date();
        final Date end = calendar.getTime();

        X509CertificateHolder rootCertificate = null;
        try {
            // The issuer certificate must be stored under the home uuid string as its alias.
            if (mKeyStore.containsAlias(homeUuid.toString())) {
                rootCertificate = new X509CertificateHolder(mKeyStore.getCertificate(homeUuid.toString()).getEncoded());
            } else {
                Log.e(TAG, "Signing certificate not found");
                return cert;
            }
        } catch (final CertificateEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "Could not read the signing Cert: " + e.getMessage());
            return cert;
        } catch (final KeyStoreException e) {
            e.printStackTrace();
            Log.e(TAG, "Could not read the signing Cert: " + e.getMessage());
            return cert;
        } catch (final IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Could not read the signing Cert: " + e.getMessage());
            return cert;
        }

        final X509v3CertificateBuilder certBldr = new X509v3CertificateBuilder(
                rootCertificate.getSubject(),
                new BigInteger(512, new SecureRandom()),
                start,
                end,
                builder.build(),
                req.getSubjectPublicKeyInfo());

        // the issued client certificate is not a CA
        try {
            // Critical basic constraints with CA set to false, so the issued certificate cannot
            // act as an issuer.
            certBldr.addExtension(X509Extension.basicConstraints, true,
                    new BasicConstraints(false));
        } catch (final CertIOException e1) {
            e1.printStackTrace();
        }

        final ContentSigner signer;

        try {
            signer = new JcaContentSignerBuilder("SHA256withRSA").build(signingKey);
        } catch (final OperatorCreationException e) {
            e.printStackTrace();
            Log.e(TAG, "Could not create a ContentSigner: " + e.getMessage());
            return cert;
        }
        Log.d(TAG, "About to build " + certBldr.build(signer).getSubject());

        cert = certBldr.build(signer);

        return cert;
    }

    public boolean hasClientKey() {
        // The literal "client" is the same alias as CLIENT_ALIAS; the result is false whenever
        // loading left the key manager null.
        return (mKeyManager != null) && (mKeyManager.getPrivateKey("client") != null);
    }
}
