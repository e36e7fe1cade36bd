/*
 * Checks three gates in order: API level, biometric feature flags, and a strong biometric ready to
 * authenticate. It returns false as soon as any gate fails. Only then does it create an AES-GCM
 * key that needs user authentication within 30 seconds and read the key back. An exception or a
 * missing key gives true, and a key that is present gives false. The alias is cleared before
 * generation and again in finally.
 */
package com.netease.htprotect.attest.detector;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.netease.htprotect.attest.AttestationSession;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * On a device with usable biometric hardware, generates an AES-GCM keystore key
 * that requires user authentication and reports true when the key cannot be
 * created or read back.
 */
public final class BiometricDetector extends Detector {

    private static final String alias = "Detector_Biometric";

    /**
     * Best-effort removal: errors are swallowed, so cleanup never changes the detect result.
     */
    private static void deleteKey(KeyStore ks) {
        try {
            if (ks.containsAlias(alias)) ks.deleteEntry(alias);
        } catch (Exception ignored) {}
    }

    @Override
    public boolean detect(AttestationSession s) throws Exception {
        // KeyGenParameterSpec and the AndroidKeyStore key generators need API 23, so older devices
        // report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        PackageManager pm = s.context.getPackageManager();
        boolean hasHardware = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
            || pm.hasSystemFeature(PackageManager.FEATURE_FACE)
            || pm.hasSystemFeature(PackageManager.FEATURE_IRIS);
        if (!hasHardware) return false;

        // On API 30 and later, it asks specifically for strong biometrics. On API 29 it uses the
        // older no-argument canAuthenticate. Below API 29 bioCheck stays false and the method
        // returns false.
        boolean bioCheck = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager bm = s.context.getSystemService(BiometricManager.class);
                bioCheck = bm != null && bm.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager bm = s.context.getSystemService(BiometricManager.class);
                bioCheck = bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
        } catch (Exception ignored) {}
        // A failure while querying BiometricManager also leaves bioCheck false and ends here.
        if (!bioCheck) return false;

        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Clearing the alias first means generation starts from an empty slot rather than
            // reusing an old key.
            deleteKey(ks);

            KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
             .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
             .setUserAuthenticationRequired(true)
             .setUserAuthenticationValidityDurationSeconds(30)
             .build());
            kg.generateKey();

            SecretKey key = (SecretKey) ks.getKey(alias, null);
            if (key == null) return true;

            return false;
        } catch (Exception e) {
            return true;
        } finally {
            // Runs on every exit once the keystore has been obtained, including the returns inside
            // try.
            if (ks != null) deleteKey(ks);
        }
    }
}
