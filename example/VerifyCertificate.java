/*
 * Verifies every certificate file named on the command line against one shared CertificateVerifier
 * and prints "file: OK" or the failure message for each. The verifier is obtained once, before any
 * file is read; if that fails, its message is printed and the process exits with status 1. Each
 * file is parsed as X.509, and only verification failures are caught per file.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import ru.vellanix.cryptopro.jcp.utility.CertificateVerificationException;
import ru.vellanix.cryptopro.jcp.utility.CertificateVerifier;

/**
 * Example: verifies each certificate file (PEM or DER) named on the command line and prints
 * OK or the reason it is not trusted.
 */
public class VerifyCertificate {

    public static void main(String[] args) throws Exception {
        CertificateVerifier verifier;
        try {
            verifier = CertificateVerifier.getInstance();
        } catch (CertificateVerificationException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (String file : args) {
            X509Certificate cert;
            // I/O and parsing errors are not caught, so they end main at that file.
            // generateCertificate reads only the first certificate in the stream.
            try (InputStream in = new FileInputStream(file)) {
                cert = (X509Certificate) cf.generateCertificate(in);
            }
            try {
                verifier.verify(cert);
                System.out.println(file + ": OK");
            } catch (CertificateVerificationException e) {
                System.out.println(file + ": " + e.getMessage());
            }
        }
        // This runs only after the loop, so no verify call follows it. It is skipped if an earlier
        // file throws.
        verifier.getTimer().cancel();
    }
}
