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
        if (Build.VERSION.SDK_INT < 34) {
            return false;
        }

        String uuid = "" + UUID.randomUUID().toString().replace("-", "");
        String flal = uuid + "_0";
        String flalt = uuid + "_1";
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        try {
            deleteAliasQuietly(ks, flal);
            deleteAliasQuietly(ks, flalt);
            generateEcKey(flal);
            generateEcKey(flalt);

            // 以 flal 为参数，直接调用 keystore 服务的 listEntriesBatched
            Object ks2 = ReflectUtil.getKeyStoreService();
            Method listEntries = ks2.getClass().getMethod(
                    "listEntriesBatched",
                    Integer.TYPE, Long.TYPE, String.class);
            Object resultParcel = listEntries.invoke(ks2, ReflectUtil.getBatchSize(), -1L, flal);
            List aliases = collectAliases(resultParcel);
            boolean flalHit = aliases.contains(flal);
            boolean flaltHit = aliases.contains(flalt);

            // 清理，不在 keystore 中留下临时 key
            deleteAliasQuietly(ks, flal);
            deleteAliasQuietly(ks, flalt);

            // 列表含有 flal，或缺少 flalt 时返回 true
            return flalHit || !flaltHit;
        } catch (Throwable t) {
            deleteAliasQuietly(ks, flal);
            deleteAliasQuietly(ks, flalt);
            return false;
        }
    }
}
