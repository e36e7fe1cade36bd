/*
 * On API 23 and later, generates a 256-bit AES-GCM key with no user authentication and randomized
 * encryption required. It then runs three checks in order: the key reads back, KeyInfo reports it
 * inside secure hardware, and an encrypt-then-decrypt of a short text returns the same bytes. The
 * first failing check returns true, and passing all three returns false. Errors in setup or
 * generation return false, while errors inside the later two checks return true.
 */
package com.netease.htprotect.attest.detector;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.netease.htprotect.attest.AttestationSession;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Generates an AES-GCM keystore key and reports true when the key is missing,
 * is not inside secure hardware, or fails an encrypt-decrypt round trip.
 */
public final class TeeAesDetector extends Detector {

    private static final String alias = "Detector_Tee_Aes";

    /**
     * Best-effort removal; errors are ignored, so cleanup cannot alter the result.
     */
    private static void deleteKey(KeyStore ks) {
        try {
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) {}
    }

    @Override
    public boolean detect(AttestationSession s) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            deleteKey(ks);

            KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
             .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
             .setUserAuthenticationRequired(false)
             .setRandomizedEncryptionRequired(true)
             .setKeySize(256)
             .build());
            kg.generateKey();

            SecretKey key = (SecretKey) ks.getKey(alias, null);
            if (key == null) return true;

            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    key.getAlgorithm(), "AndroidKeyStore");
                // KeyInfo comes from the keystore's own SecretKeyFactory. Failing to obtain it
                // counts as a positive result.
                KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);

                if (!info.isInsideSecureHardware()) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }

            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                byte[] testTxt = "TEE_test_data".getBytes();

                // Randomized encryption makes the keystore choose the IV during encryption, so no
                // IV is passed here and it is read back after doFinal.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] encrypted = cipher.doFinal(testTxt);

                byte[] iv = cipher.getIV();
                // 128 is the GCM tag length in bits, matching the tag produced on encryption.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] decrypted = cipher.doFinal(encrypted);

                // GCM verifies the tag inside doFinal, so a tampered ciphertext throws into the
                // catch below. The byte comparison covers output that decrypts without error but
                // differs.
                boolean operable = Arrays.equals(testTxt, decrypted);
                if (!operable) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every exit once the keystore has been obtained, so no test key is left under
            // the alias.
            if (ks != null) deleteKey(ks);
        }
    }
}
