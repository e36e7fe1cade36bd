/*
 * Generates a fresh EC signing key in the Android keystore with a random attestation challenge. It
 * then reads back the key's certificate chain and wraps the chain, the keystore and the challenge
 * into an AttestationSession. The fixed alias is cleared before generation, so the chain read
 * afterwards belongs to the newly generated key. A separate helper maps a certificate's encoded
 * public key to a small integer class by comparing it with stored fingerprints. Any failure during
 * session creation yields null instead of an exception.
 */
package com.netease.htprotect.attest;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Creates hardware-backed key attestation sessions.
 */
public final class KeyAttestor {

    /**
     * Returns 0 for a null certificate or an unmatched key. Otherwise it returns the code of the
     * first match: the key's DER-encoded bytes are compared with fingerprints A to E in order,
     * then the key's Base64 form without line wrapping is looked up in a set. For example, a key
     * equal to either FINGERPRINT_B or FINGERPRINT_C gives 1.
     */
    private static int classifyKey(X509Certificate leafCert) {
        if (leafCert == null) return 0;
        byte[] keyBytes = leafCert.getPublicKey().getEncoded();
        if (Arrays.equals(keyBytes, KeyFingerprints.FINGERPRINT_A)) return 2;
        if (Arrays.equals(keyBytes, KeyFingerprints.FINGERPRINT_B)) return 1;
        if (Arrays.equals(keyBytes, KeyFingerprints.FINGERPRINT_C)) return 1;
        if (Arrays.equals(keyBytes, KeyFingerprints.FINGERPRINT_D)) return 3;
        if (Arrays.equals(keyBytes, KeyFingerprints.FINGERPRINT_E)) return 5;

        String base64Key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        if (KeyFingerprints.KNOWN_BASE64_FINGERPRINTS.contains(base64Key)) {
            return 4;
        }

        return 0;
    }

    /**
     * Creates an attestation session, or null if attestation is not available.
     */
    public static AttestationSession createAttestation(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider has no backing file or password, so it is loaded with
            // null.
            keyStore.load(null);

            // Removing an earlier key under the same alias is best effort. A failure here is
            // ignored and generation still goes ahead.
            try {
                if (keyStore.containsAlias("PoC_Attest_Key")) {
                    keyStore.deleteEntry("PoC_Attest_Key");
                }
            } catch (Exception ignored) {}

            // The challenge is the UTF-8 text of a random UUID, 36 bytes long. The attestation
            // certificate embeds it, so the chain can be tied to this session.
            byte[] challenge = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                "PoC_Attest_Key",
                KeyProperties.PURPOSE_SIGN
            ).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
             .setDigests(KeyProperties.DIGEST_SHA256)
             .setCertificateNotBefore(new Date())
             .setIsStrongBoxBacked(false)
             .setAttestationChallenge(challenge);

            // On Android 12 and later, a null attest-key alias leaves the attestation signed by
            // the device's own attestation key rather than an app-provided one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                spec.setAttestKeyAlias(null);
            }

            kpg.initialize(spec.build());
            kpg.generateKeyPair();

            KeyStore chainStore = KeyStore.getInstance("AndroidKeyStore");
            chainStore.load(null);
            Certificate[] chain = chainStore.getCertificateChain("PoC_Attest_Key");
            // A usable attestation needs the leaf plus at least one issuer. With zero or one
            // certificate, null is returned.
            if (chain == null || chain.length < 2) return null;

            // Each certificate is re-parsed from its encoded bytes, so the list holds standard
            // X509Certificate objects.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certs = new ArrayList<>();
            for (Certificate c : chain) {
                certs.add((X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(c.getEncoded())));
            }

            return new AttestationSession(context, chainStore, certs, challenge);
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] randomChallenge() {
        byte[] c = new byte[256];
        new SecureRandom().nextBytes(c);
        return c;
    }
}
