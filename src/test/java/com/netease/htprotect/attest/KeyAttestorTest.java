/*
 * Checks KeyAttestor and several detectors against a software Android keystore provider on
 * Robolectric. The first test shows that no session is made without the provider. With the
 * provider, the session holds a two-certificate chain whose leaf carries the session challenge in
 * the key attestation extension. The second test builds one session and passes it to each detector
 * in turn, recording the verdict each gives when no secure hardware backs the keys.
 */
package com.netease.htprotect.attest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import com.netease.htprotect.attest.detector.AttestationDetector;
import com.netease.htprotect.attest.detector.BiometricDetector;
import com.netease.htprotect.attest.detector.KeystoreProbe;
import com.netease.htprotect.attest.detector.LruPruningDetector;
import com.netease.htprotect.attest.detector.TeeAesDetector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.security.Security;

import devicekeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyAttestorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void attestationChainCarriesTheChallenge() throws Exception {
        // The provider list in java.security.Security is process-wide, so removing the provider
        // first makes the null result hold even if an earlier test installed it.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        assertNull(KeyAttestor.createAttestation(app));

        AndroidKeyStoreProvider.install();
        AttestationSession session = KeyAttestor.createAttestation(app);
        assertEquals(2, session.chain.size());
        // verify throws unless the leaf was signed with the second certificate's key, so this line
        // alone fails the test when the chain does not link.
        session.chain.get(0).verify(session.chain.get(1).getPublicKey());
        // The extension value is a DER OCTET STRING that wraps the KeyDescription sequence of the
        // key attestation extension.
        byte[] extension = ASN1OctetString.getInstance(session.chain.get(0).getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets();
        // In KeyDescription, index 4 is the attestation challenge, after the attestation version,
        // attestation security level, keymaster version and keymaster security level.
        byte[] challenge = ASN1OctetString.getInstance(ASN1Sequence.getInstance(extension).getObjectAt(4)).getOctets();
        assertArrayEquals(session.challenge, challenge);
        // The challenge the session made is 36 bytes long, so a 256-byte challenge is well outside
        // it.
        assertEquals(36, challenge.length);
    }

    @Test
    public void detectorsGiveTheirVerdictsOnTheSoftwareKeystore() throws Exception {
        AndroidKeyStoreProvider.install();
        AttestationSession session = KeyAttestor.createAttestation(app);
        // A 256-byte challenge is refused, as on a device.
        assertFalse(new AttestationDetector().detect(session));
        // The keys are not inside secure hardware.
        assertTrue(new TeeAesDetector().detect(session));
        // Every signing operation goes through: this keystore limits none, as no device's does.
        assertTrue(new LruPruningDetector().detect(session));
        // The probe's hidden algorithm names leave it on its own fallback.
        assertFalse(new KeystoreProbe().isSupported(session));

        // The biometric detector reports false both without the fingerprint feature and with the
        // feature present and authentication available.
        assertFalse(new BiometricDetector().detect(session));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertFalse(new BiometricDetector().detect(session));
        // After the detector has run with biometrics available, no key remains under this alias in
        // the session's keystore.
        assertFalse(session.keyStore.containsAlias("Detector_Biometric"));
    }
}
