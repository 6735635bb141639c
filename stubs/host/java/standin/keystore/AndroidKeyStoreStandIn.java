/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. It offers the
 * KeyStore "AndroidKeyStore" and the KeyGenerator "AES" that KeystoreAeadBox uses, and keeps the
 * generated keys in memory for the life of the JVM (as a device keystore outlives the app's
 * process). Keys are plain AES keys that the JDK's ciphers use; nothing is written to disk.
 * Runs and tests call install() before the app touches the keystore.
 */
package standin.keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** alias -> key, shared by every KeyStore instance of this provider. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "in-memory stand-in for AndroidKeyStore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
    }

    /** Registers the provider once (a provider left by another class loader is replaced). */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == AndroidKeyStoreStandIn.class) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys");
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored");
        }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** KeyGenerator "AES": needs a KeyGenParameterSpec; the key lands in the store under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
