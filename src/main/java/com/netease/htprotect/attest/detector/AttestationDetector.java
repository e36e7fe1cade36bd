/*
 * Tries to generate an EC signing key whose attestation challenge is 256 random bytes. It returns
 * true if the keystore accepts the key and false if any exception is raised; the session argument
 * is not read.
 */
package com.netease.htprotect.attest.detector;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.netease.htprotect.attest.AttestationSession;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Checks if a large attestation challenge is accepted.
 */
public final class AttestationDetector extends Detector {

    /**
     * This length is the property being probed: generation either accepts or rejects a challenge
     * of this size.
     */
    private static final short challengeSize = 256;
    private static final String alias = "attestation_test_256";

    @Override
    public boolean detect(AttestationSession s) throws Exception {
        byte[] c = new byte[challengeSize];
        new SecureRandom().nextBytes(c);

        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            gen.initialize(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            ).setDigests(KeyProperties.DIGEST_SHA256)
             .setAttestationChallenge(c)
             .build());
            gen.generateKeyPair();

            // Reaching this line means key generation succeeded with the large challenge.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
