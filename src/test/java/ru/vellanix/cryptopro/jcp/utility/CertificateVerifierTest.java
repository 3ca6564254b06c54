/*
 * JUnit tests that build a throwaway PKI under target/test-pki with Bouncy Castle: an EC
 * self-signed CA, leaf certificates with an optional CRL distribution point, CRL files and a JKS
 * trust store. writeFilesAndStart writes these files before getInstance is called, and then one
 * static verifier serves every test. That shared instance keeps CRL-cache and trust-store state
 * from test to test. Most failures are checked by a message prefix built from CertificateErrors,
 * through assertFails.
 */
package ru.vellanix.cryptopro.jcp.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.vellanix.cryptopro.jcp.sign.CertificateErrors;

class CertificateVerifierTest {

    private static final Path DIR = Paths.get("target", "test-pki");
    private static final Path TRUST_STORE = DIR.resolve("trust.jks");
    /**
     * Tests append a file name such as Root.crl, and writeCrl stores the matching CRL as
     * "ca.test_" plus that name.
     */
    private static final String CRL_URL = "http://ca.test/crl/";
    private static final X500Name CA = new X500Name("CN=Test CA");
    private static final X500Name LEAF = new X500Name("CN=Leaf");
    /**
     * incrementAndGet yields 101, 102 and so on, so a fresh serial never equals REVOKED_SERIAL and
     * is never on a revoking CRL.
     */
    private static final AtomicLong SERIAL = new AtomicLong(100);
    private static final long REVOKED_SERIAL = 1;

    private static KeyPair caKeys;
    private static KeyPair leafKeys;
    private static X509Certificate caCert;
    /**
     * Shared by all tests, so a test that changes the trust store or CRL cache must leave other
     * tests' expectations intact.
     */
    private static CertificateVerifier verifier;

    @BeforeAll
    static void writeFilesAndStart() throws Exception {
        caKeys = keys();
        leafKeys = keys();
        // Issuer and subject are both CA and it is signed with its own key, which makes it
        // self-signed. It has no distribution point.
        caCert = cert(CA, caKeys.getPrivate(), CA, caKeys, nextSerial(), null);
        Files.createDirectories(DIR.resolve("crl"));
        // root.crl revokes serial 1 and is reached through the URL ending in Root.crl.
        writeCrl("root.crl", true);
        trustStore(caCert);
        verifier = CertificateVerifier.getInstance();
    }

    @Test
    void verifyPassesCertificateFromTrustedCaNotRevoked() throws Exception {
        verifier.verify(leaf(nextSerial(), CRL_URL + "Root.crl"));
    }

    @Test
    void verifyPassesCertificateWithoutDistributionPoint() throws Exception {
        // Passing here shows that a missing CRL distribution point is not treated as an error.
        verifier.verify(leaf(nextSerial(), null));
    }

    @Test
    void verifyRejectsSelfSignedCertificate() throws Exception {
        X509Certificate self = cert(LEAF, leafKeys.getPrivate(), LEAF, leafKeys, nextSerial(), CRL_URL + "Root.crl");
        // The expected prefix is the enum name, a space and the message, e.g.
        // "SELF_SIGNED_CERTIFICATE " followed by its text.
        assertFails(self, CertificateErrors.SELF_SIGNED_CERTIFICATE.name() + " "
                + CertificateErrors.SELF_SIGNED_CERTIFICATE.getMessage());
    }

    @Test
    void verifyRejectsCertificateFromCaOutsideTrustStore() throws Exception {
        KeyPair otherKeys = keys();
        // Issued under "CN=Other CA" with a key whose certificate is not in the trust store, so no
        // path to a trusted anchor can be built.
        X509Certificate other = cert(new X500Name("CN=Other CA"), otherKeys.getPrivate(), LEAF, leafKeys,
                nextSerial(), CRL_URL + "Root.crl");
        assertFails(other, CertificateErrors.ERROR_BUILDING_CERT_PATH.name() + " "
                + CertificateErrors.ERROR_BUILDING_CERT_PATH.getMessage());
    }

    @Test
    void verifyRejectsRevokedCertificate() throws Exception {
        // For a revocation, the message is the REVOKED_BY_CRL text followed by the CRL URL that
        // listed it.
        assertFails(leaf(REVOKED_SERIAL, CRL_URL + "Root.crl"),
                CertificateErrors.REVOKED_BY_CRL.getMessage() + " " + CRL_URL + "Root.crl");
    }

    @Test
    void verifyRejectsCertificateWhoseCrlFileIsAbsent() throws Exception {
        assertFails(leaf(nextSerial(), CRL_URL + "Missing.crl"), CertificateErrors.CANT_FIND_CRL_FILE.getMessage());
    }

    @Test
    void verifyRejectsCrlNotSignedByIssuerOrPastNextUpdate() throws Exception {
        long day = 86400000L;
        // forged.crl is signed by an unrelated fresh key and expires a day ahead. stale.crl is
        // signed by the real CA key but its nextUpdate passed a day ago. Both must fail as
        // CANT_VERIFY_CRL.
        writeCrl("forged.crl", false, keys().getPrivate(), new Date(System.currentTimeMillis() + day));
        writeCrl("stale.crl", false, caKeys.getPrivate(), new Date(System.currentTimeMillis() - day));
        assertFails(leaf(nextSerial(), CRL_URL + "Forged.crl"), CertificateErrors.CANT_VERIFY_CRL.getMessage());
        assertFails(leaf(nextSerial(), CRL_URL + "Stale.crl"), CertificateErrors.CANT_VERIFY_CRL.getMessage());
    }

    @Test
    void getCrlDistributionPointsReadsUrisOfExtension() throws Exception {
        // A single URI point gives a one-element list, and no extension gives an empty list.
        assertEquals(Collections.singletonList(new URL(CRL_URL + "Root.crl")),
                verifier.getCrlDistributionPoints(leaf(nextSerial(), CRL_URL + "Root.crl")));
        assertTrue(verifier.getCrlDistributionPoints(leaf(nextSerial(), null)).isEmpty());

        // Built by hand so that the only distribution-point name is a dNSName, not a URI. This
        // must throw CANT_GET_DISTRIBUTION_POINTS.
        JcaX509v3CertificateBuilder builder = builder(CA, LEAF, leafKeys, nextSerial());
        builder.addExtension(Extension.cRLDistributionPoints, false,
                distPoint(new GeneralName(GeneralName.dNSName, "ca.test")));
        X509Certificate noUri = sign(builder, caKeys.getPrivate());
        CertificateVerificationException e = assertThrows(CertificateVerificationException.class,
                () -> verifier.getCrlDistributionPoints(noUri));
        assertEquals(CertificateErrors.CANT_GET_DISTRIBUTION_POINTS.getMessage(), e.getMessage());
    }

    @Test
    void isSelfSignedTellsSelfSignedFromIssued() throws Exception {
        assertTrue(verifier.isSelfSigned(caCert));
        assertFalse(verifier.isSelfSigned(leaf(nextSerial(), null)));
    }

    @Test
    void crlIsServedFromCacheUntilCacheIsCleared() throws Exception {
        // The first verify reads cache.crl while it has no revocation. After the file is rewritten
        // to revoke serial 1, the second verify still passes, which proves the copy came from the
        // cache.
        writeCrl("cache.crl", false);
        X509Certificate cert = leaf(REVOKED_SERIAL, CRL_URL + "Cache.crl");
        verifier.verify(cert);
        writeCrl("cache.crl", true);
        verifier.verify(cert);

        // Called with the CRL directory, after which the next verify sees the rewritten file and
        // reports the revocation.
        verifier.CertificateCRLsCache(DIR.resolve("crl").toString());
        assertFails(cert, CertificateErrors.REVOKED_BY_CRL.getMessage());
    }

    @Test
    void trustStoreIsReloadedOnTimer() throws Exception {
        KeyPair newCaKeys = keys();
        X500Name newCa = new X500Name("CN=New CA");
        X509Certificate newCaCert = cert(newCa, newCaKeys.getPrivate(), newCa, newCaKeys, nextSerial(), null);
        X509Certificate cert = cert(newCa, newCaKeys.getPrivate(), LEAF, leafKeys, nextSerial(), null);
        assertFails(cert, CertificateErrors.ERROR_BUILDING_CERT_PATH.name());

        // Keeps caCert in the new store, so the other tests that share the verifier still trust
        // the original CA.
        trustStore(caCert, newCaCert);
        // Polls every 200 ms for up to 15 s until a reload picks up the new CA. After the
        // deadline, the last failure is rethrown.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                verifier.verify(cert);
                return;
            } catch (CertificateVerificationException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static void assertFails(X509Certificate cert, String expectedStart) {
        CertificateVerificationException e = assertThrows(CertificateVerificationException.class,
                () -> verifier.verify(cert));
        // A prefix match allows detail after the expected text. The full message is shown if the
        // assertion fails.
        assertTrue(e.getMessage().startsWith(expectedStart), e.getMessage());
    }

    private static long nextSerial() {
        return SERIAL.incrementAndGet();
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // 256-bit EC keys, matched by the SHA256withECDSA signer used for every certificate and
        // CRL.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    private static X509Certificate leaf(long serial, String crlUrl) throws Exception {
        return cert(CA, caKeys.getPrivate(), LEAF, leafKeys, serial, crlUrl);
    }

    /**
     * Signs with issuerKey and embeds the subject's public key. A null crlUrl leaves out the
     * distribution-point extension.
     */
    private static X509Certificate cert(X500Name issuer, PrivateKey issuerKey, X500Name subject, KeyPair subjectKeys,
            long serial, String crlUrl) throws Exception {
        JcaX509v3CertificateBuilder builder = builder(issuer, subject, subjectKeys, serial);
        if (crlUrl != null) {
            builder.addExtension(Extension.cRLDistributionPoints, false,
                    distPoint(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl)));
        }
        return sign(builder, issuerKey);
    }

    private static JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair subjectKeys,
            long serial) {
        long now = System.currentTimeMillis();
        // Valid from one minute in the past to one day ahead, so a freshly made certificate is
        // already inside its validity period.
        return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial), new Date(now - 60000),
                new Date(now + 86400000L), subject, subjectKeys.getPublic());
    }

    private static CRLDistPoint distPoint(GeneralName name) {
        // One distribution point holding only a full name, with no reasons or CRL issuer.
        return new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(name)), null, null) });
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(key)));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    private static void writeCrl(String fileName, boolean revoke) throws Exception {
        // Default CRL: signed by the real CA key and valid for a day.
        writeCrl(fileName, revoke, caKeys.getPrivate(), new Date(System.currentTimeMillis() + 86400000L));
    }

    /** Writes a CRL of CA under the file name the verifier derives from the URL; revokes REVOKED_SERIAL if asked. */
    private static void writeCrl(String fileName, boolean revoke, PrivateKey key, Date nextUpdate) throws Exception {
        // thisUpdate is now, unless that would fall within a minute of nextUpdate. For stale.crl,
        // nextUpdate is now minus a day, so thisUpdate becomes a day and a minute ago, still
        // earlier than nextUpdate.
        Date now = new Date(Math.min(System.currentTimeMillis(), nextUpdate.getTime() - 60000));
        X509v2CRLBuilder builder = new X509v2CRLBuilder(CA, now);
        builder.setNextUpdate(nextUpdate);
        if (revoke) {
            // The revocation date equals thisUpdate, with reason keyCompromise.
            builder.addCRLEntry(BigInteger.valueOf(REVOKED_SERIAL), now, CRLReason.keyCompromise);
        }
        // File names are lower-case, e.g. ca.test_root.crl, while the URLs end in Root.crl. The
        // tests therefore rely on that name mapping.
        Files.write(DIR.resolve("crl").resolve("ca.test_" + fileName),
                builder.build(signer(key)).getEncoded());
    }

    /** Replaces the JKS trust store at once, so that the reload task never reads half a file. */
    private static void trustStore(X509Certificate... cas) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading with null creates an empty store.
        store.load(null, null);
        for (X509Certificate ca : cas) {
            // The alias is the subject DN string, so the two CAs with distinct names do not
            // overwrite each other.
            store.setCertificateEntry(ca.getSubjectX500Principal().getName(), ca);
        }
        // The temp file is created in the same directory, so the move below stays a rename on one
        // file system.
        Path tmp = Files.createTempFile(DIR, "trust", ".jks");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            store.store(out, "changeit".toCharArray());
        }
        // REPLACE_EXISTING swaps out any earlier store. ATOMIC_MOVE throws rather than falling
        // back to a copy.
        Files.move(tmp, TRUST_STORE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
