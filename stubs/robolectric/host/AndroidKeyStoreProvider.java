// Stand-in for the device keystore (the platform's "AndroidKeyStore" JCA provider, absent under Robolectric).
// Keys live in memory, in software (KeyInfo says so): EC P-256 key pairs with a self-signed certificate (carrying
// the attestation challenge when the spec has one) and AES keys, each made from a KeyGenParameterSpec under its
// alias. There is no StrongBox. install() puts a fresh, empty one in place, as a device's platform does at boot.
package host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    // The X.509 extension of Android key attestation
    private static final ASN1ObjectIdentifier KEY_ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final List<String> P256 = List.of("secp256r1", "prime256v1", "P-256");
    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "device keystore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.class.getName());
        put("KeyGenerator.AES", SecretGenerator.class.getName());
        // A device's provider also offers RSA key pairs, HMAC keys and a SecretKeyFactory that
        // gives the KeyInfo of AES keys; this one offers only these four services, so an AES key's
        // KeyInfo can be reached only through this EC KeyFactory.
        put("KeyFactory.EC", InfoFactory.class.getName());
    }

    /** Replaces any installed keystore with a fresh, empty one. */
    public static void install() {
        entries.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final KeyGenParameterSpec spec;
        final int keySize;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, KeyGenParameterSpec spec, int keySize) {
            this.key = key;
            this.chain = chain;
            this.spec = spec;
            this.keySize = keySize;
        }
    }

    private static KeyGenParameterSpec keySpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
        }
        return (KeyGenParameterSpec) params;
    }

    private static void refuseStrongBox(KeyGenParameterSpec spec) {
        if (spec == null) {
            throw new IllegalStateException("not initialized");
        }
        if (spec.isStrongBoxBacked()) {
            throw new StrongBoxUnavailableException("no StrongBox on this device");
        }
    }

    /** A self-signed certificate of the pair, with the spec's subject, serial and dates. */
    private static Certificate certificate(KeyPair pair, KeyGenParameterSpec spec) throws GeneralSecurityException, IOException {
        final X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
        final AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        final V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(spec.getCertificateSerialNumber()));
        tbs.setIssuer(subject);
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(spec.getCertificateNotBefore()));
        tbs.setEndDate(new Time(spec.getCertificateNotAfter()));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        final byte[] challenge = spec.getAttestationChallenge();
        if (challenge != null) {
            // KeyDescription: versions, software security levels, the challenge, an empty unique id and no
            // authorization lists
            final DERSequence description = new DERSequence(new ASN1Encodable[]{new ASN1Integer(300), new ASN1Enumerated(0),
                    new ASN1Integer(300), new ASN1Enumerated(0), new DEROctetString(challenge), new DEROctetString(new byte[0]),
                    new DERSequence(), new DERSequence()});
            tbs.setExtensions(new Extensions(new Extension(KEY_ATTESTATION, false, description.getEncoded(ASN1Encoding.DER))));
        }
        final TBSCertificate body = tbs.generateTBSCertificate();
        final Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(body.getEncoded(ASN1Encoding.DER));
        final byte[] der = new DERSequence(new ASN1Encodable[]{body, algorithm, new DERBitString(signer.sign())})
                .getEncoded(ASN1Encoding.DER);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {}

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {}

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore cannot be exported");
        }

        @Override
        public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }

        @Override
        public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }

        @Override
        public int engineSize() { return entries.size(); }

        @Override
        public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            final Entry entry = entries.get(alias);
            // A device returns opaque keys whose getEncoded gives null; these are ordinary
            // software keys, so their bytes can be read.
            return entry != null ? entry.key : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            final Entry entry = entries.get(alias);
            return entry != null && entry.chain != null ? entry.chain.clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            final Entry entry = entries.get(alias);
            return entry != null && entry.chain != null ? entry.chain[0] : null;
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
        public Date engineGetCreationDate(String alias) {
            final Entry entry = entries.get(alias);
            return entry != null ? entry.created : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) {
            final Entry entry = entries.get(alias);
            if (entry == null) {
                return null;
            }
            return entry.key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone())
                    : new KeyStore.SecretKeyEntry((SecretKey) entry.key);
        }

        @Override
        public void engineDeleteEntry(String alias) { entries.remove(alias); }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // A device accepts imported keys through setEntry with a KeyProtection; here every
            // import throws a KeyStoreException.
            throw new KeyStoreException("keys are made by the key generators here");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the key generators here");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the key generators here");
        }
    }

    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            final KeyGenParameterSpec keySpec = keySpec(params);
            final AlgorithmParameterSpec curve = keySpec.getAlgorithmParameterSpec();
            // A device also makes P-224, P-384 and P-521 keys; here any named curve outside P-256,
            // or any set size other than 256, is refused, while a spec naming no curve and no size
            // gets P-256.
            if (curve instanceof ECGenParameterSpec && !P256.contains(((ECGenParameterSpec) curve).getName())
                    || keySpec.getKeySize() > 0 && keySpec.getKeySize() != 256) {
                throw new InvalidAlgorithmParameterException("only P-256 keys here");
            }
            spec = keySpec;
        }

        @Override
        public KeyPair generateKeyPair() {
            refuseStrongBox(spec);
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                final KeyPair pair = generator.generateKeyPair();
                // On a device an attestation challenge yields a chain of several certificates up
                // to an attestation root; here the chain is always this one self-signed
                // certificate.
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[]{certificate(pair, spec)}, spec, 256));
                return pair;
            } catch (GeneralSecurityException | IOException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class SecretGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = keySpec(params);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            refuseStrongBox(spec);
            // A device takes only 128, 192 or 256 bits for AES; here any positive size is used as
            // given, so 64 gives an 8-byte key, and an unset size gives 128.
            final int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
            final byte[] material = new byte[keySize / 8];
            new SecureRandom().nextBytes(material);
            final SecretKey key = new SecretKeySpec(material, "AES");
            // The spec's validity dates, purposes and user-authentication settings are only stored
            // for KeyInfo; unlike on a device, nothing stops the key from being used outside them.
            entries.put(spec.getKeystoreAlias(), new Entry(key, null, spec, keySize));
            return key;
        }
    }

    /** Gives the KeyInfo of a key of this keystore, as DeviceKeyModule asks for it. */
    public static final class InfoFactory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            // A device's factory also gives X.509 and EC key specs of public keys; here KeyInfo is
            // the only spec, and the key is found by comparing it with every stored entry.
            if (type != KeyInfo.class) {
                throw new InvalidKeySpecException("only KeyInfo here");
            }
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                final Entry entry = item.getValue();
                if (entry.key.equals(key)) {
                    final KeyGenParameterSpec s = entry.spec;
                    return type.cast(new KeyInfo(item.getKey(), false, KeyProperties.ORIGIN_GENERATED, entry.keySize,
                            s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
                            s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(),
                            s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                            s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                            s.getUserAuthenticationType(), false, s.isUserAuthenticationValidWhileOnBody(),
                            s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
                            s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                            KeyProperties.UNRESTRICTED_USAGE_COUNT));
                }
            }
            throw new InvalidKeySpecException("not a key of this keystore");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the key generators here");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are made by the key generators here");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("keys are made by the key generators here");
        }
    }
}
