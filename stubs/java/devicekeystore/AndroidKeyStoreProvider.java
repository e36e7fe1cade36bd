package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. Keys live in
 * memory for the life of the process; the JDK generates them and does the signing and AES-GCM work
 * with them. An EC key made with an attestation challenge gets a chain of two certificates made with
 * BouncyCastle: the leaf, carrying the key attestation extension with the challenge, signed by a
 * root made once per process. Everything here is software: KeyInfo says so, and a challenge longer
 * than 128 bytes is refused as the device refuses it. Whoever plays the device calls install().
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    static final int MAX_CHALLENGE = 128;

    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private static KeyPair rootKey;
    private static X509Certificate rootCert;

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, KeyGenParameterSpec spec) {
            this.key = key;
            this.chain = chain;
            this.spec = spec;
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        // Only EC key pairs and AES keys are registered here, while the device provider also makes
        // RSA pairs and HMAC keys.
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("SecretKeyFactory.AES", AesKeyFactory.class.getName());
    }

    /** Installs a fresh provider in place of any earlier one. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static KeyGenParameterSpec specOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    private static X509Certificate certificate(X500Name issuer, PrivateKey signer, KeyGenParameterSpec spec, PublicKey key,
                                               X500Name subject, ASN1Encodable attestation, boolean ca) throws Exception {
        Date notBefore = spec == null || spec.getCertificateNotBefore() == null ? new Date() : spec.getCertificateNotBefore();
        Date notAfter = spec == null || spec.getCertificateNotAfter() == null
                ? new Date(notBefore.getTime() + 3650L * 24 * 3600 * 1000) : spec.getCertificateNotAfter();
        BigInteger serial = spec == null ? BigInteger.ONE : spec.getCertificateSerialNumber();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, key);
        if (attestation != null) {
            builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation);
        }
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private static synchronized X509Certificate root() throws Exception {
        if (rootCert == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            rootKey = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Stand-in Attestation Root");
            rootCert = certificate(name, rootKey.getPrivate(), null, rootKey.getPublic(), name, null, true);
        }
        return rootCert;
    }

    /** The key description of key attestation: versions, software security level and the challenge. */
    private static ASN1Encodable keyDescription(byte[] challenge) {
        ASN1Enumerated software = new ASN1Enumerated(KeyProperties.SECURITY_LEVEL_SOFTWARE);
        // Both authorization lists are empty here, where a device lists the key's properties, such
        // as purpose, algorithm and size, in them.
        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(300), software, new ASN1Integer(300), software,
                new DEROctetString(challenge), new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()});
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            // The JDK key object itself is handed out, so its encoded bytes can be read, while a
            // device keystore key gives null from getEncoded.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Importing is refused here, while the device keystore accepts keys imported with a
            // KeyProtection.
            throw new KeyStoreException("keys are made by this keystore's generators only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by this keystore's generators only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The device keystore keeps trusted certificates stored alone under an alias; this
            // stub refuses them, so engineIsCertificateEntry is always false.
            throw new KeyStoreException("certificate entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().chain != null && entry.getValue().chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore is not exported");
        }

        /**
         * Any stream and password are ignored here, while the device keystore throws
         * IllegalArgumentException when either is not null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = specOf(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            // Called before initialize, this fails on the null spec with a NullPointerException,
            // while the device provider throws IllegalStateException.
            byte[] challenge = spec.getAttestationChallenge();
            if (challenge != null && challenge.length > MAX_CHALLENGE) {
                throw new ProviderException("attestation challenge longer than " + MAX_CHALLENGE + " bytes");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                // Key sizes other than 384, such as 224 or 521, get P-256 here, while the device
                // keystore makes a key of the size asked.
                generator.initialize(curve != null ? curve : new ECGenParameterSpec(spec.getKeySize() == 384 ? "secp384r1" : "secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
                Certificate[] chain;
                if (challenge != null) {
                    X509Certificate root = root();
                    // Here the root signs the leaf directly, while on a device the chain runs from
                    // the leaf through one or more intermediates to a hardware attestation root.
                    chain = new Certificate[]{certificate(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()),
                            rootKey.getPrivate(), spec, pair.getPublic(), subject, keyDescription(challenge), false), root};
                } else {
                    chain = new Certificate[]{certificate(subject, pair.getPrivate(), spec, pair.getPublic(), subject, null, false)};
                }
                // The spec is kept only to describe the key. Unlike on a device, its purposes,
                // validity dates and user-authentication demands are not enforced when the key is
                // used.
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), chain, spec));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("key generation failed", e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = specOf(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // With no key size asked this makes a 256-bit key, while the device keystore's AES
                // default is 128 bits.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                entries.put(spec.getKeystoreAlias(), new Entry(key, null, spec));
                return key;
            } catch (Exception e) {
                throw new ProviderException("key generation failed", e);
            }
        }
    }

    public static final class AesKeyFactory extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by this keystore's generators only");
        }

        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            if (keySpec != KeyInfo.class) {
                throw new InvalidKeySpecException("only KeyInfo is given");
            }
            for (Entry entry : entries.values()) {
                if (entry.key == key) {
                    KeyGenParameterSpec s = entry.spec;
                    return new KeyInfo(s.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED, s.getKeySize() > 0 ? s.getKeySize() : 256,
                            s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
                            s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(), s.getDigests(), s.getBlockModes(),
                            s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(), s.getUserAuthenticationType(),
                            false, s.isUserAuthenticationValidWhileOnBody(), s.isUserPresenceRequired(),
                            s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(), s.isUnlockedDeviceRequired(),
                            KeyProperties.SECURITY_LEVEL_SOFTWARE, s.getMaxUsageCount());
                }
            }
            throw new InvalidKeySpecException("not a key of this keystore");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws java.security.InvalidKeyException {
            throw new java.security.InvalidKeyException("keys are made by this keystore's generators only");
        }
    }
}
