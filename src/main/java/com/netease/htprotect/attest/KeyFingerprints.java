package com.netease.htprotect.attest;

import java.util.Collections;
import java.util.Set;

/**
 * Encoded public keys that classifyKey recognises. The project carries none of their values, so
 * each is empty and no key matches.
 */
final class KeyFingerprints {
    static final byte[] FINGERPRINT_A = new byte[0];
    static final byte[] FINGERPRINT_B = new byte[0];
    static final byte[] FINGERPRINT_C = new byte[0];
    static final byte[] FINGERPRINT_D = new byte[0];
    static final byte[] FINGERPRINT_E = new byte[0];
    static final Set<String> KNOWN_BASE64_FINGERPRINTS = Collections.emptySet();

    private KeyFingerprints() {
    }
}
