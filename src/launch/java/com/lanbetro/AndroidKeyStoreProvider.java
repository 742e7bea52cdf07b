// The device's key store ("AndroidKeyStore"), which Robolectric lacks, for the start and the tests: it makes
// the AES keys that the app asks for and keeps them by alias outside the app's files, for as long as the JVM runs.
package com.lanbetro;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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

/**
 * Registered by Host at class load, after any provider of the same name is removed, so KeyStore
 * and KeyGenerator lookups for "AndroidKeyStore" land here.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Static, so every Store and Generator instance that JCA creates sees the same keys;
     * ConcurrentHashMap rejects null aliases and keys.
     */
    private static final Map<String, Key> sKeys = new ConcurrentHashMap<>();

    /**
     * Services are registered by class name, so JCA builds Store and Generator through their
     * public no-argument constructors.
     */
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        /**
         * Filled by the parameter-spec engineInit, which has to run before engineGenerateKey
         * because the alias is the map key.
         */
        private String mAlias;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is taken from the spec; key size, purposes and other settings in it
            // are ignored.
            mAlias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Always 32 random bytes, a 256-bit AES key, whatever size was asked for.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Storing under the alias replaces any key made earlier under the same alias.
            sKeys.put(mAlias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; an unknown alias gives null.
            return sKeys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            sKeys.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            sKeys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the live key set of the shared map, so keys added or removed meanwhile
            // may or may not appear.
            return Collections.enumeration(sKeys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return sKeys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return sKeys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry is a secret key entry, since no certificates are held.
            return sKeys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * Does nothing, so KeyStore.load(null) succeeds and the keys already in the shared map
         * stay.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
