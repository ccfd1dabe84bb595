package com.peltara.androidcrypt;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.peltara.androidcommons.util.LookoutCharsets;
import com.peltara.androidcrypt.factories.CipherFactory;
import com.peltara.androidcrypt.factories.KeyGeneratorFactory;
import com.peltara.androidcrypt.factories.KeyPairFactory;
import com.peltara.androidcrypt.factories.ProviderFactory;
import com.peltara.androidcrypt.wrappers.CipherWrapper;
import com.peltara.androidcrypt.wrappers.PlatformSupport;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.Immutable;

/**
 * This is responsible for handling encryption and decryption of a datastore value. There are two
 * forms of encryption used here; symmetric and asymmetric.
 *
 * For any given piece of information to be encrypted, we use the following steps:
 *  1. Generate a symmetric AES key and a random initialization vector.
 *  2. Get the RSA key pair from the Android key store, creating it if necessary.
 *  3. Encrypt your data with the symmetric key (AES).
 *  4. Encrypt that symmetric key with the asymmetric key (RSA).
 *  5. Store your encrypted data and the asymmetric encrypted symmetric key together.
 *
 * For decrypting a piece of information, we do the converse:
 *  1. Decrypt the stored symmetric key with the RSA private key from the Android key store.
 *  2. Decrypt your data with the symmetric key (AES).
 */
public class AndroidCrypt {

    public static final Logger logger = LoggerFactory.getLogger(AndroidCrypt.class);

    public final CipherFactory keyStoreCipherFactory;
    public final KeyPairFactory keyPairFactory;
    public final KeyGeneratorFactory keyGeneratorFactory;
    public final ProviderFactory providerFactory;
    public final EncryptionHelper encryptionHelper;
    public final DecryptionHelper decryptionHelper;

    public final DatastoreEncryptionAdapter adapter;

    public final PlatformSupport platformSupport;

    public final KeyInfo keyInfo;

    public AndroidCrypt(final Context context, final DatastoreEncryptionAdapter adapter) {
        this(new CipherFactory(), new KeyPairFactory(context, adapter.getKeyInfo()),
                new KeyGeneratorFactory(), new ProviderFactory(), new EncryptionHelper(), new DecryptionHelper(), adapter,
                new PlatformSupport(), adapter.getKeyInfo());
    }

    public AndroidCrypt(final CipherFactory keyStoreCipherFactory, final KeyPairFactory keyPairFactory,
            final KeyGeneratorFactory keyGeneratorFactory, final ProviderFactory providerFactory,
            final EncryptionHelper encryptionHelper, final DecryptionHelper decryptionHelper,
            final DatastoreEncryptionAdapter adapter, final PlatformSupport platformSupport,
            final KeyInfo keyInfo) {
        this.keyStoreCipherFactory = keyStoreCipherFactory;
        this.keyPairFactory = keyPairFactory;
        this.keyGeneratorFactory = keyGeneratorFactory;
        this.providerFactory = providerFactory;
        this.encryptionHelper = encryptionHelper;
        this.decryptionHelper = decryptionHelper;
        this.adapter = adapter;
        this.platformSupport = platformSupport;
        this.keyInfo = keyInfo;
    }

    /**
     * Encrypt the passed data and invoke the DatastoreEncryptionAdapter to write the result to the datastore
     *
     * @param data Data to encrypt into the datastore's data value
     * @param cipher The cipher with which to encrypt the passed data
     * @throws CryptException if anything went wrong with the encryption
     */
    public void encryptAndStoreDataWithIV(final byte[] data, final CipherWrapper cipher)
            throws CryptException {
        if (!PlatformSupport.isSupported()) {
            throw new IllegalStateException("Encryption is not supported on this platform.");
        }

        try {
            DatastoreEncryptionAdapter.KeyAndValue keyAndValue = encryptWithCipher(data, cipher);
            adapter.setKeyAndEncryptedValue(keyAndValue);
        } catch (CryptException e) {
            throw new CryptException(e);
        }
    }

    /**
     * Encrypt the passed data and invoke the DatastoreEncryptionAdapter to write the result to the datastore.
     * This assumes that we may be in an unsupported platform and therefore will revert to plain text
     * storage.
     *
     * @param data Data to encrypt into the datastore's data value
     */
    public void encryptValue(final byte[] data) {
        if (!PlatformSupport.isSupported()) {
            adapter.setUnencryptedValue(data);
            adapter.setKeyAndEncryptedValue(null);
            return;
        }

        try {
            DatastoreEncryptionAdapter.KeyAndValue keyAndValue = encryptData(data);
            adapter.setKeyAndEncryptedValue(keyAndValue);
            adapter.setUnencryptedValue(null);
        } catch (CryptException e) {
            // a failure is reverting to store unencrypted
            adapter.setUnencryptedValue(data);
            adapter.setKeyAndEncryptedValue(null);
        }
    }

    /**
     * Decrypt the data from the datastore. This API should be used if encryptAndStoreDataWithIV was
     * used to encrypt the data to be decrypted.
     *
     * @param cipher the cipher to use for decrpyting the value. Should have been initialized with code identical
     *         to what's done in getEncryptionAesCipher
     * @return decrypted content or null if never set.
     * @throws CryptException if anything went wrong with decryption
     */
    public byte[] getDecryptedValue(final CipherWrapper cipher) throws CryptException {
        if (!PlatformSupport.isSupported()) {
            throw new CryptException(ErrorType.NOT_SUPPORTED);
        }
        String encryptedValueString = null;
        DatastoreEncryptionAdapter.KeyAndValue keyAndValue = adapter.getKeyAndEncryptedValue();
        if (keyAndValue != null) {
            encryptedValueString = keyAndValue.getEncryptedValue();
        }
        byte[] decryptedValue = null;
        if (!TextUtils.isEmpty(encryptedValueString)) {
            try {
                byte[] byteArray = Base64.decode(encryptedValueString, Base64.DEFAULT);
                decryptedValue = DecryptionHelper.decrypt(byteArray, cipher);
            } catch (IllegalArgumentException e) {
                logger.error("Input is in incorrect Base64 format", e);
                throw new CryptException(e);
            } catch (Exception e) {
                logger.error("Decryption failed with reason", e);
                throw new CryptException(e);
            }
        }
        return decryptedValue;
    }

    /**
     * Decrypt the data from the datastore. <em>Note:</em> this version might do migration, which can
     * have side effects.
     *
     * @return decrypted content or null if never set.
     * @throws CryptException if anything went wrong with decryption
     */
    public byte[] getDecryptedValue() throws CryptException {
        DatastoreEncryptionAdapter.KeyAndValue keyAndValue = adapter.getKeyAndEncryptedValue();

        // If keyAndValue is null, migrate data from the unencrypted value, otherwise read the encrypted value
        if (keyAndValue == null) {
            byte[] unencryptedValue = adapter.getUnencryptedValue();

            if (!PlatformSupport.isSupported()) {
                return unencryptedValue;
            } else {
                try {
                    // We now support encryption, so we should use it.
                    DatastoreEncryptionAdapter.KeyAndValue encrypted = encryptData(unencryptedValue);
                    adapter.setKeyAndEncryptedValue(encrypted);
                    adapter.setUnencryptedValue(null);
                } catch (CryptException e) {
                    logger.error("Couldn't convert from unencrypted storage to encrypted storage", e);
                }
                return unencryptedValue;
            }
        } else {
            // Value was encrypted, use digital envelopes and decrypt it.
            byte[] decodedEncryptedValue;
            byte[] decryptedValue;
            byte[] encryptedValueBytes = keyAndValue.getEncryptedValue().getBytes(LookoutCharsets.UTF_8);
            try {
                decodedEncryptedValue = Base64.decode(encryptedValueBytes, Base64.DEFAULT);
                DatastoreEncryptionAdapter.KeyAndValue storedKeyAndValue = adapter.getKeyAndEncryptedValue();
                if (storedKeyAndValue == null) {
                    throw new CryptException("No stored aes key found");
                }
                KeyAndInitializationVector keyAndInitializationVector =
                        parseEncryptedKey(storedKeyAndValue.getEncodedEncryptedKey());
                CipherWrapper aesDecryptCipher = createAesCipher(Cipher.DECRYPT_MODE,
                        keyAndInitializationVector.getSecretKey(), keyAndInitializationVector.getInitializationVector());
                decryptedValue = DecryptionHelper.decrypt(decodedEncryptedValue, aesDecryptCipher);
            } catch (Exception e) {
                logger.error("Unexpected decryption failure", e);
                throw new CryptException(e);
            }
            return decryptedValue;
        }
    }

    /**
     * Check if the adapter has any value set.
     *
     * @return true if either encrypted or un-encrypted data was set, false otherwise
     */
    public boolean hasValue() {
        final boolean hasEncryptedValue = adapter.getKeyAndEncryptedValue() != null;
        final boolean hasUnencryptedValue;
        try {
            hasUnencryptedValue = adapter.getUnencryptedValue() != null;
        } catch (CryptException e) {
            // A value that can't be read still counts as set
            return true;
        }
        return hasEncryptedValue || hasUnencryptedValue;
    }

    /**
     * Returns an encryption cipher.
     * Should ONLY be used with {@link #encryptAndStoreDataWithIV(byte[], CipherWrapper)}.
     * You may use this method to provide an encryption cipher for the AndroidCrypt to use in encryption
     *
     * @throws CryptException if the key or the cipher couldn't be set up
     */
    public CipherWrapper getEncryptionAesCipher() throws CryptException {
        String alias = adapter.getKeyInfo().getAlias();

        try {
            Key generatedKey = getKeyFromKeyStore(alias);
            if (generatedKey == null) {
                // Generate the key if the key store doesn't hold it yet
                generatedKey = KeyGeneratorFactory.create(alias).keyGenerator.generateKey();
            }
            CipherWrapper aesCipher;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                aesCipher = new CipherWrapper(cipher);
            } catch (Throwable e) {
                throw new CryptException(e);
            }
            aesCipher.init(Cipher.ENCRYPT_MODE, generatedKey);
            return aesCipher;
        } catch (InvalidKeyException e) {
            throw new CryptException(e);
        } catch (Exception e) {
            throw new CryptException(e);
        }
    }


    /**
     * Returns a decryption cipher.
     * Works ONLY with {@link #getDecryptedValue(CipherWrapper)} method.
     * You may use this method to provide a decryption cipher for the AndroidCrypt to use in decryption
     *
     * @return an AES/GCM cipher initialized for decryption
     * @throws CryptException in case any failure will occur
     */
    public CipherWrapper getDecryptionAesCipher() throws CryptException {
        String alias = adapter.getKeyInfo().getAlias();
        try {
            Key generatedKey = getKeyFromKeyStore(alias);

            byte[] iv = Base64.decode(adapter.getEncryptedKey(), Base64.DEFAULT);
            if (generatedKey != null) {
                CipherWrapper cipher;
                try {
                    Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher = new CipherWrapper(aesCipher);
                } catch (Throwable e) {
                    throw new CryptException(e);
                }
                cipher.init(Cipher.DECRYPT_MODE, generatedKey, new GCMParameterSpec(128, iv));
                return cipher;
            } else {
                throw new CryptException(ErrorType.KEY_NOT_FOUND);
            }
        } catch (Exception e) {
            throw new CryptException(e);
        }
    }

    public void deleteKeyFromKeyStore(String alias) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // Load the AndroidKeyStore
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Dump the key
        keyStore.deleteEntry(alias);
    }

    public Key getKeyFromKeyStore(String alias) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // Load the AndroidKeyStore
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Get the key
        return keyStore.getKey(alias, null);
    }

    /**
     * Creates an AES cipher in GCM mode based on the parameters passed in.
     *
     * @param mode one of {@link javax.crypto.Cipher#ENCRYPT_MODE} or {@link
     *         javax.crypto.Cipher#DECRYPT_MODE}
     * @param key Symmetric key.
     * @param initializationVector Must be 16 bytes long
     */
    public final CipherWrapper createAesCipher(final int mode, final SecretKey key,
            final byte[] initializationVector) throws CryptException {
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            throw new CryptException("Unknown cipher mode " + mode);
        }
        if (initializationVector.length != 16) {
            throw new CryptException("initializationVector must be 16 bytes long");
        }
        try {
            CipherWrapper cipherWrapper;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipherWrapper = new CipherWrapper(cipher);
            } catch (Throwable e) {
                throw new CryptException(e);
            }
            cipherWrapper.init(mode, key, new IvParameterSpec(initializationVector));
            return cipherWrapper;
        } catch (Exception e) {
            throw new CryptException(e);
        }
    }

    /**
     * Create a new AES key and IV and return an {@link KeyAndInitializationVector} uniquely
     * representing this. This is used for encrypting the data before storage in the datastore.
     *
     * @throws CryptException if anything goes wrong with creating a new encryption key
     */
    private KeyAndInitializationVector createNewEncryptionKey() throws CryptException {
        try {
            KeyGenerator keyGenerator;
            try {
                keyGenerator = KeyGenerator.getInstance("AES");
            } catch (Exception e) {
                throw new CryptException(e);
            }
            keyGenerator.init(256);
            SecretKey secretKey = keyGenerator.generateKey();

            final byte[] initializationVector = new byte[16];
            new SecureRandom().nextBytes(initializationVector);

            return new KeyAndInitializationVector(secretKey, initializationVector);
        } catch (Exception e) {
            throw new CryptException(e);
        }
    }

    public final PublicKey getPublicKey() throws CryptException {
        try {
            // Load the AndroidKeyStore
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (Throwable e) {
                throw new CryptException(e);
            }
            if (!keyStore.containsAlias(keyInfo.getAlias())) { // Generate the RSA key pair certificate if necessary.
                return keyPairFactory.generateKeyPair().keyPair.getPublic();
            }

            // Extract the public/private keys if they already exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Certificate certificate = keyStore.getCertificate(keyInfo.getAlias());
                return certificate.getPublicKey();
            } else {
                KeyStore.PrivateKeyEntry privateKeyEntry =
                        (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyInfo.getAlias(), null);
                return privateKeyEntry.getCertificate().getPublicKey();
            }

        } catch (Exception e) {
            throw new CryptException(e);
        }
    }

    public final PrivateKey getPrivateKey() throws CryptException {
        try {
            // Load the AndroidKeyStore
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (Throwable e) {
                throw new CryptException(e);
            }
            if (!keyStore.containsAlias(keyInfo.getAlias())) {
                throw new CryptException("Tried to get private key before using a public key");
            }

            // Extract the public/private keys if they already exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (PrivateKey) keyStore.getKey(keyInfo.getAlias(), null);
            } else {
                KeyStore.PrivateKeyEntry privateKeyEntry =
                        (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyInfo.getAlias(), null);
                return privateKeyEntry.getPrivateKey();
            }

        } catch (Exception e) {
            throw new CryptException(e);
        }
    }

    /**
     * Decode the passed encoded encrypted key into a {@link KeyAndInitializationVector}
     */
    public final KeyAndInitializationVector parseEncryptedKey(final String encodedEncryptedKey)
            throws CryptException {
        CipherWrapper rsaDecryptCipher;
        try {
            PrivateKey privateKey = getPrivateKey();
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsaDecryptCipher = new CipherWrapper(cipher);
            } catch (Throwable e) {
                throw new CryptException(e);
            }
            rsaDecryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (Exception e) {
            throw new CryptException(e);
        }

        // Split the two Base64 encoded fields
        // Stored in the following format [Base64 encoded IV]%[Base64 encoded Key]
        final String[] encodedTokens = encodedEncryptedKey.split("%");
        if (encodedTokens.length != 2) {
            throw new CryptException("Couldn't parse encoded encrypted key.");
        }

        final byte[] initializationVector;
        try {
            initializationVector = Base64.decode(encodedTokens[0], Base64.DEFAULT);
        } catch (Exception e) {
            logger.error("Unexpected Base64 decryption is failed", e);
            throw new CryptException(e);
        }

        // Decrypt the AES key with the RSA private key
        final String encodedKey = encodedTokens[1];
        SecretKey encryptionKey = null;
        if (encodedKey != null && !TextUtils.isEmpty(encodedKey)) {
            byte[] decodedEncryptedKey = null;
            try {
                decodedEncryptedKey = Base64.decode(encodedTokens[1], Base64.DEFAULT);
            } catch (Exception e) {
                // reported below as a decoding failure
            }
            if (decodedEncryptedKey != null && decodedEncryptedKey.length > 0) {
                byte[] decryptedKey = DecryptionHelper.decrypt(decodedEncryptedKey, rsaDecryptCipher);
                if (decryptedKey != null && decryptedKey.length > 0) {
                    encryptionKey = new SecretKeySpec(decryptedKey, "AES/GCM/NoPadding");
                } else {
                    logger.error("Decrypter failure - decryptedKey == null ? " + (decryptedKey == null));
                }
            } else {
                logger.error("Base64.decode failure - decodedEncryptedKey == null ? "
                        + (decodedEncryptedKey == null));
            }
        }
        if (encryptionKey == null) {
            logger.error("secretKey == null");
            throw new CryptException("Secret Key is null");
        }

        return new KeyAndInitializationVector(encryptionKey, initializationVector);
    }

    public final DatastoreEncryptionAdapter.KeyAndValue encryptWithCipher(byte[] data, final CipherWrapper cipher)
            throws CryptException {
        // Return null if no data is passed
        if (data == null) {
            return null;
        }
        byte[] encryptedData = EncryptionHelper.encrypt(data, cipher);
        if (encryptedData == null) {
            throw new CryptException(ErrorType.ENCRYPTION_FAILED);
        }

        // base64 encode the encrypted data before storing it
        byte[] base64Data = Base64.encode(encryptedData, Base64.DEFAULT);
        String encodeEncryptedValue = new String(base64Data, LookoutCharsets.UTF_8);

        byte[] initializationVector = Base64.encode(cipher.getIV(), Base64.DEFAULT);
        String encodedInitializationVector = new String(initializationVector, LookoutCharsets.UTF_8);

        return new DatastoreEncryptionAdapter.KeyAndValue(encodedInitializationVector, encodeEncryptedValue);

    }

    public final DatastoreEncryptionAdapter.KeyAndValue encryptData(byte[] data) throws CryptException {
        // Return null if no data is passed
        if (data == null) {
            return null;
        }
        KeyAndInitializationVector keyAndIntializationVector;
        String encodedEncryptedKey = adapter.getEncryptedKey();
        if (encodedEncryptedKey == null) {

            // Generate the AES value
            keyAndIntializationVector = createNewEncryptionKey();

            // Get the RSA Cipher
            final CipherWrapper rsaEncryptCipher;
            try {
                final PublicKey rsaPublicKey = getPublicKey();
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsaEncryptCipher = new CipherWrapper(cipher);
                } catch (Throwable e) {
                    throw new CryptException(e);
                }
                rsaEncryptCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            } catch (Exception e) {
                throw new CryptException(e);
            }

            // Encrypt encryption key
            final byte[] keyToEncrypt = keyAndIntializationVector.getSecretKey().getEncoded();
            final byte[] encryptedKey = EncryptionHelper.encrypt(keyToEncrypt, rsaEncryptCipher);

            // Make it readable by recipient
            byte[] base64Data = Base64.encode(encryptedKey, Base64.DEFAULT);
            String base64Key = new String(base64Data, LookoutCharsets.UTF_8);
            byte[] base64Iv = Base64.encode(keyAndIntializationVector.getInitializationVector(), 0);
            String initializationVector = new String(base64Iv, LookoutCharsets.UTF_8);
            // The %  delimiter is important to make sure the values are parsed properly. %
            // will not appear in Base64 encoding
            encodedEncryptedKey = initializationVector + "%" + base64Key;

        } else {
            // Extract the encryption key in order to reuse it, with a fresh IV for this encryption
            final KeyAndInitializationVector storedKeyAndInitializationVector =
                    parseEncryptedKey(encodedEncryptedKey);
            final byte[] freshInitializationVector = new byte[16];
            new SecureRandom().nextBytes(freshInitializationVector);
            keyAndIntializationVector = new KeyAndInitializationVector(
                    storedKeyAndInitializationVector.getSecretKey(), freshInitializationVector);

            final String base64Key = encodedEncryptedKey.substring(encodedEncryptedKey.indexOf('%') + 1);
            byte[] base64Iv = Base64.encode(freshInitializationVector, 0);
            String initializationVector = new String(base64Iv, LookoutCharsets.UTF_8);
            encodedEncryptedKey = initializationVector + "%" + base64Key;
        }

        final CipherWrapper aesEncryptCipher =
                createAesCipher(Cipher.ENCRYPT_MODE, keyAndIntializationVector.getSecretKey(),
                        keyAndIntializationVector.getInitializationVector());
        byte[] encryptedValue = Base64.encode(EncryptionHelper.encrypt(data, aesEncryptCipher), Base64.DEFAULT);
        return new DatastoreEncryptionAdapter.KeyAndValue(encodedEncryptedKey,
                new String(encryptedValue, LookoutCharsets.UTF_8));
    }

    @Immutable
    public static class KeyAndInitializationVector {
        public final SecretKey secretKey;
        public final byte[] initializationVector; // mutable!

        public KeyAndInitializationVector(final SecretKey secretKey,
                final byte[] initializationVector) {
            this.secretKey = secretKey;
            this.initializationVector = initializationVector;
        }

        public byte[] getInitializationVector() {
            return initializationVector.clone();
        }

        public SecretKey getSecretKey() {
            return secretKey;
        }
    }
}
