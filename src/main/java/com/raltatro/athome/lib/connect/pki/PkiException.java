/*
 * Exception that Pki uses to wrap key-store, certificate and I/O failures, with or without an
 * underlying cause.
 */
package com.raltatro.athome.lib.connect.pki;

import com.raltatro.athome.lib.connect.RaltatroProgrammingException;

/**
 * Thrown in case of issues with PKI.
 */
public class PkiException extends RaltatroProgrammingException {

    private static final long serialVersionUID = -3401273272866906606L;

    public PkiException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PkiException(final String detailMessage) {
        super (detailMessage);
    }

}
