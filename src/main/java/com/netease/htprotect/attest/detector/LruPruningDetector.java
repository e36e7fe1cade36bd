/*
 * On API 31 and later, generates an EC P-256 key and starts up to 20 SHA256withECDSA signing
 * operations on it. It then finishes the operations in start order and records which start indices
 * succeeded and which failed. If at least 20 operations started and all succeeded, it returns
 * true. It also returns true when the failures break the pruning threshold test and some success
 * precedes the last failure. Everything else, including any exception, gives false, and the key is
 * deleted in finally.
 */
package com.netease.htprotect.attest.detector;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.netease.htprotect.attest.AttestationSession;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts a batch of signing operations on one keystore key, finishes them all,
 * and reports true when the pattern of failed operations does not match the
 * expected pruning of operations.
 */
public final class LruPruningDetector extends Detector {

    private static final String alias = "KeyDetector_LRU";
    /**
     * probeCount sets how many operations are started. passThreshold is the minimum number started
     * for the all-success rule. tolerance sets the pruning threshold and the minimum count for the
     * mixed-result rule.
     */
    private static final int probeCount = 20;
    private static final int passThreshold = 20;
    private static final int tolerance = 15;

    /**
     * Pairs a started signature with its start index, so each outcome can be tied back to start
     * order.
     */
    private static final class Probe {
        final Signature signature;
        final int index;
        Probe(Signature sig, int idx) { signature = sig; index = idx; }
    }

    @Override
    public boolean detect(AttestationSession s) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());

            PrivateKey teePrivateKey = kpg.generateKeyPair().getPrivate();

            // Phase 1: fill pruning queue
            List<Probe> probes = new ArrayList<>();
            // Starting stops at the first failure, so probes holds indices 0 to k-1 with no gaps.
            for (int i = 0; i < probeCount; i++) {
                try {
                    Signature sig = Signature.getInstance("SHA256withECDSA");
                    sig.initSign(teePrivateKey);
                    sig.update(("pruning_test_" + i).getBytes());
                    probes.add(new Probe(sig, i));
                } catch (Exception e) {
                    break;
                }
            }

            // Phase 2: sign with LRU tracking
            List<Integer> failedIndices = new ArrayList<>();
            List<Integer> successIndices = new ArrayList<>();
            int failures = 0;
            int successes = 0;

            // Finishing in start order means the oldest operations are signed first.
            for (Probe i : probes) {
                try {
                    i.signature.sign();
                    successes++;
                    successIndices.add(i.index);
                } catch (Exception e) {
                    failures++;
                    failedIndices.add(i.index);
                }
            }

            // Phase 3: pruning behavior analysis
            // pruning holds when every failed index reaches the threshold
            boolean pruning = failures > 0 && !failedIndices.isEmpty();
            if (pruning) {
                // With 20 probes and 3 failures, threshold = 20 - 15 + 3 = 8. Pruning stays true
                // only if every failed index is at least 8, so a failure at index 2 clears it.
                int threshold = probes.size() - tolerance + failures;
                for (int idx : failedIndices) {
                    if (idx < threshold) { pruning = false; break; }
                }
            }

            // When 20 operations started and all of them finished, true is returned without
            // consulting the pruning result.
            if (probes.size() >= passThreshold) {
                if (successes == probes.size()) return true;
            }

            // This mixed-result rule applies only when more than 15 operations started and some
            // failure fell below the pruning threshold.
            if (failures > 0 && !pruning && probes.size() > tolerance) {
                if (successIndices.isEmpty() || failedIndices.isEmpty()) {
                    return false;
                }
                // True when the earliest success came before the latest failure. For example,
                // successes {0, 1} and failures {5} give 0 < 5.
                int z = Collections.min(successIndices);
                int y = Collections.max(failedIndices);
                if (z < y) {
                    return true;
                }
            }

            return false;
        } catch (Throwable t) {
            // Any error, such as key generation failing, counts as not detected.
            return false;
        } finally {
            // The key is removed on every exit path. A failure during removal is ignored.
            try { if (ks.containsAlias(alias)) ks.deleteEntry(alias); } catch (Exception ignored) {}
        }
    }
}
