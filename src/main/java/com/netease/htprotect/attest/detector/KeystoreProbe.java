/*
 * On Android 14 and later, this probe creates two temporary EC signing keys in AndroidKeyStore.
 * Their aliases share a random prefix and end in _0 and _1. It then calls the keystore service's
 * listEntriesBatched directly by reflection, starting at the first alias, and judges whether the
 * returned aliases match the expected listing. Both keys are deleted before they are generated and
 * again after the check, whether it succeeds or fails. Any failure along the way makes isSupported
 * return false.
 */
package com.netease.htprotect.attest.detector;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.netease.htprotect.attest.AttestationSession;

import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Android 14+ 的 keystore 条目列举检测。
 */
public final class KeystoreProbe extends Detector {
    /**
     * Keeps every non-null alias read from the reflected entries, in the order returned and with
     * duplicates kept. Null entries are skipped, and so are entries whose alias field reads as
     * null.
     */
    private static List collectAliases(Object entries) throws Exception {
        List out = new ArrayList();
        for (Object entry : ReflectUtil.getEntries(entries)) {
            if (entry == null) continue;
            String alias = ReflectUtil.readField(entry, "alias");
            if (alias != null) {
                out.add(alias);
            }
        }
        return out;
    }

    /**
     * The key pair lives only inside AndroidKeyStore under the given alias. It is created for
     * signing with SHA-256, and any provider or parameter failure is thrown to the caller.
     */
    private static void generateEcKey(String alias) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                "",
                "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec(""))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
        kpg.generateKeyPair();
    }

    /**
     * Deletes the alias only if it is present and swallows every exception, so cleanup can never
     * replace the probe's result.
     */
    private static void deleteAliasQuietly(KeyStore ks, String alias) {
        try {
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isSupported(AttestationSession session) throws Exception {
        // Below API 34 the probe is skipped entirely and the keystore is never touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }

        // The UUID without dashes gives a 32-character random prefix, so both aliases are unique
        // per call. prefix_0 sorts directly before prefix_1 because '0' precedes '1'.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String startAlias = uuid + "_0";
        String nextAlias = uuid + "_1";
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before containsAlias or deleteEntry can be
        // used.
        ks.load(null);

        try {
            // Leftover entries are removed first, so each generateEcKey call starts on an empty
            // alias.
            deleteAliasQuietly(ks, startAlias);
            deleteAliasQuietly(ks, nextAlias);
            generateEcKey(startAlias);
            generateEcKey(nextAlias);

            // 以 startAlias 为参数，直接调用 keystore 服务的 listEntriesBatched
            Object keystoreService = ReflectUtil.getKeyStoreService();
            Method listEntries = keystoreService.getClass().getMethod(
                    "listEntriesBatched",
                    Integer.TYPE, Long.TYPE, String.class);
            // The batch size comes from ReflectUtil, the long argument is -1, and startAlias is
            // the point from which the listing begins.
            Object resultParcel = listEntries.invoke(keystoreService, ReflectUtil.getBatchSize(), -1L, startAlias);
            List aliases = collectAliases(resultParcel);
            // Example: with aliases P_0 and P_1, a listing that begins past P_0 should contain P_1
            // and not P_0. Either deviation is reported as true.
            boolean startListed = aliases.contains(startAlias);
            boolean nextListed = aliases.contains(nextAlias);

            // 清理，不在 keystore 中留下临时 key
            deleteAliasQuietly(ks, startAlias);
            deleteAliasQuietly(ks, nextAlias);

            // 列表含有 startAlias，或缺少 nextAlias 时返回 true
            return startListed || !nextListed;
        } catch (Throwable t) {
            // Reflection errors, key generation failures and listing failures all end here. The
            // keys are still removed and the result is false.
            deleteAliasQuietly(ks, startAlias);
            deleteAliasQuietly(ks, nextAlias);
            return false;
        }
    }
}
