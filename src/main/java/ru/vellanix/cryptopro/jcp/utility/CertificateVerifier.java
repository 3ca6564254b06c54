/*
 * Verifies X.509 certificates against a trust store and against CRL files kept in a local folder,
 * through a lazily created singleton. Building the singleton reads a classpath properties file,
 * loads the key store, and starts one Timer. That timer reloads the key store on a fixed period
 * and clears the in-memory CRL cache every day. verify first rejects self-signed certificates,
 * then optionally validates a one-element PKIX path against the key store. It then calls
 * verifyCertificateCRLs, which maps each distribution-point URL to a cached or on-disk CRL, checks
 * that the CRL is current and issuer-signed, and tests revocation.
 */
package ru.vellanix.cryptopro.jcp.utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.activation.MimetypesFileTypeMap;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vellanix.cryptopro.jcp.sign.CertificateErrors;

/**
 * Instances share the static CRL map and the volatile keyStore reference with the timer thread and
 * with callers' threads, so every read of the key store goes through that one field.
 */
public class CertificateVerifier {
    // Options.
    private static final String DEFAULT_CRYPTO_PROPERTIES = "ibs-util-cryptopro-jcp-wrapper-crt-chain-checker.properties";
    /**
     * Object identifier of the CRL Distribution Points extension, passed to getExtensionValue.
     */
    private static final String CRL_DISTRIBUTION_POINTS_OID = "2.5.29.31";
    /**
     * A CRL is read only when its content type equals this value or BINARY_CONTENT_TYPE, ignoring
     * case.
     */
    private static final String CRL_CONTENT_TYPE = "application/pkix-crl";
    private static final String BINARY_CONTENT_TYPE = "application/octet-stream";
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateVerifier.class);
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built verifier.
     */
    private static volatile CertificateVerifier instance;
    /**
     * Replaced as a whole by loadKeyStore, so readers see either the old store or the fully loaded
     * new one.
     */
    private volatile KeyStore keyStore;
    /**
     * Created by startLoadKeyStoreSchedule; startCache schedules onto it too, so both jobs run on
     * the same background thread.
     */
    private Timer timer;
    /**
     * First run time of the daily CRL-cache clear, fixed once in the constructor.
     */
    private final Date time;
    // Properties
    private final String jksFile;
    private final String jksPass;
    private final Boolean checkChainDisable;
    /**
     * Reload period in seconds, multiplied by 1000 when scheduled.
     */
    private final long jksReloadTimer;
    /**
     * Used as a plain string prefix by URLtoFile, so it must end with a path separator for file
     * names to land inside the folder.
     */
    private final String crlFolder;
    // CRL cache.
    private static final Map<String, X509CRL> cachedCrls = new ConcurrentHashMap<String, X509CRL>();
    // Cache init flag.
    private volatile boolean isCache;

    /**
     * Fails with CertificateVerificationException if the properties file or key store cannot be
     * read or parsed, so getInstance keeps returning nothing until a later call succeeds.
     */
    private CertificateVerifier() throws CertificateVerificationException {
        try {

            Properties props = new Properties();

            // Loaded through the context class loader, so the file must be visible on the
            // classpath of the calling thread.
            try (InputStream propsStream = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(DEFAULT_CRYPTO_PROPERTIES)) {
                props.load(propsStream);
            }

            // A missing key means chain validation stays on, and Boolean.valueOf turns any value
            // other than "true", in any case, into false.
            final String property = props.getProperty("fss.cab-jcp.verify.chain.disable");
            if (property != null) {
                this.checkChainDisable = Boolean.valueOf(property);
            } else {
                this.checkChainDisable = Boolean.FALSE;
            }


            this.jksFile = props.getProperty("ru.ibs.cryptopro.jcp.utility.certificateverifier.jksfile");
            this.jksPass = props.getProperty("ru.ibs.cryptopro.jcp.utility.certificateverifier.jkspass");
            this.crlFolder = props.getProperty("ru.ibs.cryptopro.jcp.utility.certificateverifier.crlfolder");
            // A missing or non-numeric value makes parseLong throw NumberFormatException, which is
            // not one of the caught types and so leaves the constructor unwrapped.
            this.jksReloadTimer = Long
                    .parseLong(props.getProperty("ru.ibs.cryptopro.jcp.utility.certificateverifier.jksreloadtimer"));

            LOGGER.debug("Параметры для инициализации CertificateVerifier:");
            LOGGER.debug("fss.cab-jcp.verify.chain.disable=" + checkChainDisable);
            LOGGER.debug("ru.ibs.cryptopro.jcp.utility.certificateverifier.jksfile=" + jksFile);
            // The password value is masked, while the other settings are logged as read.
            LOGGER.debug("ru.ibs.cryptopro.jcp.utility.certificateverifier.jkspass=******");
            LOGGER.debug("ru.ibs.cryptopro.jcp.utility.certificateverifier.crlfolder=" + crlFolder);
            LOGGER.debug("ru.ibs.cryptopro.jcp.utility.certificateverifier.jksreloadtimer=" + jksReloadTimer);

            // Computes 01:00:00.000 tomorrow in the GMT+03:00 zone. For example, construction at
            // 00:30 or at 23:59 on day D both give 01:00 on D+1, because the hour is set on
            // today's date before one day is added.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00"));
            cal.set(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);

            // startLoadKeyStoreSchedule runs before startCache because it creates the Timer that
            // startCache schedules onto.
            time = cal.getTime();

            // start reload timer for jks
            startLoadKeyStoreSchedule();
            // starting auto cache
            startCache();

        } catch (CertificateException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(e.toString(), e);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(e.toString(), e);
        } catch (KeyStoreException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(e.toString(), e);
        } catch (IOException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(e.toString(), e);
        }
    }

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the second read
     * inside the lock stops two threads from each building a verifier.
     */
    public static CertificateVerifier getInstance() throws CertificateVerificationException {
        CertificateVerifier localInstance = instance;
        if (localInstance == null) {
            synchronized (CertificateVerifier.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CertificateVerifier();
                }
            }
        }

        return localInstance;
    }

    /**
     * Only a bad signature or unusable key counts as "not self-signed". Other verification
     * failures propagate to the caller, and a certificate signed by a different key returns false.
     */
    public boolean isSelfSigned(X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        boolean result = false;
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            // Succeeds only when the certificate's signature verifies with its own public key.
            cert.verify(key);
            result = true;
        } catch (SignatureException | InvalidKeyException sigEx) {
            // Invalid signature --> not self-signed
            result = false;
        }
        return result;
    }

    /**
     * Example: with crlFolder "/crl/", a URL on host CA whose path ends in "/Root.CRL" maps to
     * "/crl/ca_root.crl".
     */
    private String URLtoFile(URL crlURL) {
        return crlFolder + nameFromURL(crlURL);
    }

    private X509CRL getCRLFromFile(String crlFile) throws IOException, CertificateException, CRLException {
        // Load CRL from file
        File file = new File(crlFile);
        FileInputStream crlStream = null;
        try {
            // MimetypesFileTypeMap judges by file extension only. An extension with no mapping
            // gets the default application/octet-stream and is accepted, so a file with an unusual
            // extension is still parsed as a CRL.
            String contentType = new MimetypesFileTypeMap().getContentType(file);
            if (CRL_CONTENT_TYPE.equalsIgnoreCase(contentType) || BINARY_CONTENT_TYPE.equalsIgnoreCase(contentType)) {
                crlStream = new FileInputStream(file);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // generateCRL parses either DER or PEM input into the CRL object that is then
                // cached.
                return (X509CRL) cf.generateCRL(crlStream);
            } else {
                // A file whose extension maps to another type is rejected before it is opened.
                throw new IOException("Ошибка получения списка отзыва");
            }
        } finally {
            // The stream exists only when the content-type check passed, hence the null guard.
            if (crlStream != null) {
                crlStream.close();
            }
        }
    }

    private X509CRL getCRLFromURL(URL url) throws IOException, CertificateException, CRLException {
        InputStream inputStream = null;
        try {
            // The content type comes from the response headers of one connection, and the body is
            // read through a second connection opened by openStream.
            String contentType = url.openConnection().getContentType();
            if (CRL_CONTENT_TYPE.equalsIgnoreCase(contentType) || BINARY_CONTENT_TYPE.equalsIgnoreCase(contentType)) {
                inputStream = url.openStream();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                return (X509CRL) cf.generateCRL(inputStream);
            } else {
                throw new IOException("Ошибка получения списка отзыва");
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Builds "<host>_<last path segment>" in lower case, so URLs that differ only in letter case
     * share one cached file name.
     */
    private String nameFromURL(URL u) {
        final String url = u.toString();
        final int index = url.lastIndexOf("/");
        if (index < 0) {
            return "";
        }
        // Only the text after the last "/" is kept, so distribution points on the same host whose
        // file names match map to the same local file.
        return u.getHost().toLowerCase() + "_" + url.substring(index + 1).toLowerCase();
    }

    /**
     * Clears the cache of CRL files.
     * 
     * @param crlFolder
     *            base location of CRL files
     */
    public void CertificateCRLsCache(String crlFolder) {
        // Clearing the static map makes the next verification re-read each CRL from disk, so CRL
        // files replaced in the folder take effect. Resetting isCache lets a later startCache run
        // its one-off clear again.
        cachedCrls.clear();
        isCache = false;
        LOGGER.info("\nCache Cleared Successfully.");
    }

    /**
     * Verify certificate against CRL distribution points.
     * 
     * @param cert
     *            provided certificate
     * @throws CertificateVerificationException
     *             if certificate is revoked or
     *             CertificateVerificationException.getMessage() returns
     *             certificate error
     */
    public void verifyCertificateCRLs(X509Certificate cert) throws CertificateVerificationException {
        // Kept outside the loop so the catch blocks can log the last file attempted.
        String crlFile = "";
        try {
            final List<URL> crlDistPoints = getCrlDistributionPoints(cert);
            for (URL crlDP : crlDistPoints) {
                X509CRL crl = null;
                // check is cached
                crlFile = URLtoFile(crlDP);
                if (cachedCrls.containsKey(crlFile)) {
                    crl = cachedCrls.get(crlFile);
                } else {
                    try {
                        crl = getCRLFromFile(crlFile);
                        // Stored before the trust check; an untrusted CRL is evicted again below.
                        cachedCrls.put(crlFile, crl);
                    } catch (CertificateException ex) {
                        LOGGER.error(ex.toString(), ex);
                        throw new CertificateVerificationException(
                                CertificateErrors.CANT_VERIFY_CRL.getMessage() + " " + ex.getCause());
                    } catch (CRLException ex) {
                        LOGGER.error(ex.toString(), ex);
                        throw new CertificateVerificationException(
                                CertificateErrors.CANT_VERIFY_CRL.getMessage() + " " + ex.getCause());
                    } catch (Exception ex) {
                        LOGGER.error(ex.toString(), ex);
                    }
                }

                if (crl != null) {
                    // An expired or wrongly signed CRL fails the whole check instead of trying the
                    // next point. It is evicted so the next call reads the file again, for example
                    // after a newer CRL is dropped in.
                    if (!isCRLTrusted(crl, cert)) {
                        cachedCrls.remove(crlFile);
                        throw new CertificateVerificationException(
                                CertificateErrors.CANT_VERIFY_CRL.getMessage() + " " + crlDP);
                    }
                    if (crl.isRevoked(cert)) {
                        throw new CertificateVerificationException(
                                CertificateErrors.REVOKED_BY_CRL.getMessage() + " " + crlDP);
                    } else {
                        // The first usable CRL decides the result, and any remaining distribution
                        // points are not consulted.
                        return;
                    }
                }
            }

            // Reached only when no point yielded a CRL. A certificate without distribution points
            // returns normally, while one whose CRLs were all missing or unreadable fails here.
            if (!crlDistPoints.isEmpty()) {
                throw new CertificateVerificationException(CertificateErrors.CANT_FIND_CRL_FILE.getMessage());
            }
        } catch (FileNotFoundException ex) {
            LOGGER.error(ex.toString(), ex);
            LOGGER.error("Can`t find " + crlFile);
        } catch (IOException ex) {
            LOGGER.error(ex.toString(), ex);
            throw new CertificateVerificationException(
                    CertificateErrors.CANT_VERIFY_CRL.getMessage() + " " + ex.getCause());
        }
    }

    /**
     * Checks that the CRL is not past its next update and is signed by a
     * trusted certificate of the issuer of the given certificate.
     */
    private boolean isCRLTrusted(X509CRL crl, X509Certificate cert) {
        // A CRL with no nextUpdate is never treated as expired. One whose nextUpdate is earlier
        // than now is rejected before any signature work.
        if (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date())) {
            return false;
        }
        try {
            // Takes one snapshot of the volatile field, so a reload during the scan cannot mix
            // entries from two stores.
            KeyStore store = keyStore;
            for (String alias : Collections.list(store.aliases())) {
                Certificate ca = store.getCertificate(alias);
                // Candidates are matched by subject name against the certificate's issuer. Several
                // entries may share that name, for example after a key change, so each is tried
                // until one verifies the CRL signature.
                if (ca instanceof X509Certificate
                        && ((X509Certificate) ca).getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    try {
                        crl.verify(ca.getPublicKey());
                        return true;
                    } catch (GeneralSecurityException e) {
                        // Not signed with this key --> try the next one
                    }
                }
            }
        } catch (KeyStoreException e) {
            LOGGER.error(e.toString(), e);
        }
        return false;
    }

    public List<URL> getCrlDistributionPoints(X509Certificate cert)
            throws IOException, CertificateVerificationException {
        // getExtensionValue returns the extension value wrapped in a DER OCTET STRING, so the
        // bytes are parsed twice: once to unwrap the octets and once to decode the CRLDistPoint
        // sequence.
        byte[] crldpExt = cert.getExtensionValue(CRL_DISTRIBUTION_POINTS_OID);
        if (crldpExt == null) {
            // A certificate without the extension yields an empty list, which
            // verifyCertificateCRLs treats as nothing to check.
            return new ArrayList<URL>();
        }
        ASN1InputStream oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
        ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
        DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
        byte[] crldpExtOctets = dosCrlDP.getOctets();
        ASN1InputStream oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
        ASN1Primitive derObj2 = oAsnInStream2.readObject();
        CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj2);
        List<URL> crlUrls = new ArrayList<>();
        for (DistributionPoint dp : distPoint.getDistributionPoints()) {
            DistributionPointName dpn = dp.getDistributionPoint();
            // Look for URIs in fullName
            if (dpn != null) {
                // Only fullName forms are read, and a name given relative to the CRL issuer adds
                // no URL.
                if (dpn.getType() == DistributionPointName.FULL_NAME) {
                    GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                    // Look for an URI
                    for (GeneralName genName : genNames) {
                        // Other GeneralName kinds, such as directory names, are skipped, and only
                        // URI entries become URLs.
                        if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            String url = DERIA5String.getInstance(genName.getName()).getString();
                            URL urlToAdd = null;
                            try {
                                urlToAdd = new URL(url);
                            } catch (MalformedURLException ex) {
                                ex.printStackTrace();
                            }
                            // A URI that does not parse as a URL is left out instead of failing
                            // the whole list.
                            if (urlToAdd != null) {
                                crlUrls.add(urlToAdd);
                            }
                        }
                    }
                }
            }
        }

        // two cases : getDistributionPoints can returns null
        // or it can be 0
        if (distPoint.getDistributionPoints() != null && crlUrls.size() == 0) {
            // The extension is present but held no usable URI, so the certificate cannot be
            // checked against any CRL.
            throw new CertificateVerificationException(CertificateErrors.CANT_GET_DISTRIBUTION_POINTS.getMessage());
        }

        // close input streams
        oAsnInStream.close();
        oAsnInStream2.close();

        return crlUrls;

    }

    /**
     * Verifies the certificate chain and its revocation status.
     * 
     * @param cert
     * @throws CertificateVerificationException
     */
    public void verify(X509Certificate cert) throws CertificateVerificationException {
        verifyCertificate(cert);
    }

    /**
     * Order matters: the key store must be loaded, self-signed certificates are rejected before
     * any chain work, and the CRL check runs only after chain validation passes or is disabled.
     */
    private void verifyCertificate(X509Certificate cert) throws CertificateVerificationException {
        try {

            if (keyStore == null) {
                // A plain KeyStoreException is thrown so the shared catch below reports it as
                // ERROR_VERIFFING_CERT.
                throw new KeyStoreException();
            }

            LOGGER.debug("-------  Certificate Verifier ----------------");

            if (isSelfSigned(cert)) {
                throw new CertificateVerificationException(
                        CertificateErrors.SELF_SIGNED_CERTIFICATE.name() + " " + CertificateErrors.SELF_SIGNED_CERTIFICATE.getMessage());
            }

            // Every trusted certificate entry in the key store becomes a trust anchor. A store
            // with none makes this constructor throw InvalidAlgorithmParameterException, reported
            // as a path-building error.
            PKIXParameters params = new PKIXParameters(keyStore);
            // The validator's own revocation checking is off because revocation is checked from
            // the local CRL folder by verifyCertificateCRLs.
            params.setRevocationEnabled(false);

            if (!checkChainDisable) {
                CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The path holds only the end certificate, so validation passes only when a trust
                // anchor in the key store issued it directly.
                CertPath certPath = cf.generateCertPath(Arrays.asList(cert));
                certPathValidator.validate(certPath, params);
            } else {
                LOGGER.warn("Attention! fss.cab-jcp.verify.chain.disable=true");
            }

            verifyCertificateCRLs(cert);

        } catch (CertPathValidatorException e) {
            LOGGER.error(e.toString(), e);
            // The message joins the error name, its text and the exception's cause, and the cause
            // may print as "null".
            throw new CertificateVerificationException(CertificateErrors.ERROR_BUILDING_CERT_PATH.name() + " "
                    + CertificateErrors.ERROR_BUILDING_CERT_PATH.getMessage() + " " + e.getCause());
        } catch (InvalidAlgorithmParameterException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(CertificateErrors.ERROR_BUILDING_CERT_PATH.name() + " "
                    + CertificateErrors.ERROR_BUILDING_CERT_PATH.getMessage() + " " + e.getCause());
        } catch (CertificateException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(CertificateErrors.ERROR_VERIFFING_CERT.name() + " "
                    + CertificateErrors.ERROR_VERIFFING_CERT.getMessage() + " " + e.getCause());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(CertificateErrors.ERROR_VERIFFING_CERT.name() + " "
                    + CertificateErrors.ERROR_VERIFFING_CERT.getMessage() + " " + e.getCause());
        } catch (KeyStoreException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(CertificateErrors.ERROR_VERIFFING_CERT.name() + " "
                    + CertificateErrors.ERROR_VERIFFING_CERT.getMessage() + " " + e.getCause());
        } catch (NoSuchProviderException e) {
            LOGGER.error(e.toString(), e);
            throw new CertificateVerificationException(CertificateErrors.ERROR_VERIFFING_CERT.name() + " "
                    + CertificateErrors.ERROR_VERIFFING_CERT.getMessage() + " " + e.getCause());
        }

    }

    public Timer getTimer() {
        return timer;
    }

    protected void startLoadKeyStoreSchedule()
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // Loads synchronously first, so the constructor fails when the store is unreadable instead
        // of starting with a null key store.
        loadKeyStore();
        timer = new Timer();
        // The period is converted from seconds to milliseconds, for example 3600 becomes 3,600,000
        // ms, so a reload runs every hour after the first hour. A value of zero or less makes
        // Timer.schedule throw IllegalArgumentException.
        timer.schedule(new LoadKeyStoreTask(), jksReloadTimer * 1000, jksReloadTimer * 1000);
    }

    protected void startCache() {
        // On the first call a separate thread clears the CRL map once. The daily clear below is
        // scheduled on every call.
        if (!isCache) {
            isCache = true;
            // call once
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    CertificateCRLsCache(crlFolder);
                }
            };
            new Thread(r).start();
        }
        // call every day
        timer.schedule(new CrlCache(crlFolder), time, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
    }

    /**
     * Builds a new store of the platform default type from jksFile and jksPass, and assigns it
     * only after load succeeds. A failed reload therefore leaves the previous key store in use.
     */
    protected void loadKeyStore() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        LOGGER.debug("LoadKeyStoreTask");
        FileInputStream is = null;
        try {
            KeyStore tmpKeyStore = null;
            is = new FileInputStream(jksFile);
            tmpKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            tmpKeyStore.load(is, jksPass.toCharArray());
            // The single volatile write publishes the fully loaded store to all verifying threads.
            keyStore = tmpKeyStore;

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LOGGER.error("Ошибка при попытке закрыть поток при обновлении ketStore", e);
                    throw new RuntimeException("Ошибка при попытке закрыть поток при обновлении ketStore", e);
                }
            }
        }
        LOGGER.debug("Load KeyStoreTask complete!");
    }

    // Load jks task
    private class LoadKeyStoreTask extends TimerTask {

        /**
         * Checked load failures are only logged, so the timer keeps running and the previous key
         * store stays active until a later reload succeeds.
         */
        @Override
        public void run() {
            try {
                loadKeyStore();
            } catch (IOException e) {
                LOGGER.error(e.toString(), e);
            } catch (KeyStoreException e) {
                LOGGER.error(e.toString(), e);
            } catch (CertificateException e) {
                LOGGER.error(e.toString(), e);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error(e.toString(), e);
            }
        }

    }

    // CRL caching task
    private class CrlCache extends TimerTask {
        /**
         * Receives the folder path at scheduling time, and run passes it to CertificateCRLsCache.
         */
        private final String crlFolder;

        private CrlCache(String crlFolder) {
            this.crlFolder = crlFolder;
        }

        /**
         * Catches every Exception because an exception escaping a TimerTask ends the Timer thread,
         * which would also stop the key-store reloads sharing it.
         */
        @Override
        public void run() {
            try {
                CertificateCRLsCache(crlFolder);
            } catch (Exception e) {
                LOGGER.error(e.toString(), e);
            }
        }

    }

}
