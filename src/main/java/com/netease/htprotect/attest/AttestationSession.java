package com.netease.htprotect.attest;

import android.content.Context;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * One attestation: the keystore it was made in, the attested key's certificate chain (leaf first)
 * and the challenge that the leaf carries. The detectors run against it.
 */
public final class AttestationSession {
    public final Context context;
    public final KeyStore keyStore;
    public final List<X509Certificate> chain;
    public final byte[] challenge;

    public AttestationSession(Context context, KeyStore keyStore, List<X509Certificate> chain, byte[] challenge) {
        this.context = context;
        this.keyStore = keyStore;
        this.chain = chain;
        this.challenge = challenge;
    }
}
