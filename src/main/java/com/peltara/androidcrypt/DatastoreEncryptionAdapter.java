package com.peltara.androidcrypt;

/**
 * Storage of one value that {@link AndroidCrypt} encrypts: the encrypted value with its
 * encoded encrypted key, or the value in plain form.
 */
public interface DatastoreEncryptionAdapter {
    KeyInfo getKeyInfo();

    /**
     * @return the stored key and encrypted value, or null when no encrypted value is stored
     */
    KeyAndValue getKeyAndEncryptedValue();

    /**
     * Stores the key and encrypted value; null removes them.
     */
    void setKeyAndEncryptedValue(KeyAndValue keyAndValue);

    /**
     * @return the plain value, or null when none is stored
     * @throws CryptException when the stored plain value cannot be read
     */
    byte[] getUnencryptedValue() throws CryptException;

    /**
     * Stores the plain value; null removes it.
     */
    void setUnencryptedValue(byte[] value);

    /**
     * @return the stored encoded encrypted key, or null
     */
    String getEncryptedKey();

    class KeyAndValue {
        public final String encodedEncryptedKey;
        public final String encryptedValue;

        public KeyAndValue(String encodedEncryptedKey, String encryptedValue) {
            this.encodedEncryptedKey = encodedEncryptedKey;
            this.encryptedValue = encryptedValue;
        }

        public String getEncodedEncryptedKey() {
            return encodedEncryptedKey;
        }

        public String getEncryptedValue() {
            return encryptedValue;
        }
    }
}
