/*
 * Checked exception for a failed certificate check: getMessage carries the text callers print, and
 * the optional cause keeps the lower-level exception.
 */
package ru.vellanix.cryptopro.jcp.utility;

/**
 * Thrown when a certificate fails verification; the message holds the text of
 * {@link ru.vellanix.cryptopro.jcp.sign.CertificateErrors}.
 */
public class CertificateVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
