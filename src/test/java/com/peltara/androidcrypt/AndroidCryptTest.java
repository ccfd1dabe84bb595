package com.peltara.androidcrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidCryptTest {
    private static final byte[] SECRET = "{\"token\":\"abc\"}".getBytes(StandardCharsets.UTF_8);
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        prefs = context.getSharedPreferences("km", Context.MODE_PRIVATE);
    }

    private SharedPreferencesEncryptionAdapter adapter(String alias) {
        return new SharedPreferencesEncryptionAdapter(prefs, "encryptedKey", "km", "km_unencrypted_value", null,
                new KeyInfo(alias, "rest_ou", "rest_cn"));
    }

    private AndroidCrypt crypt(String alias) {
        return new AndroidCrypt(context, adapter(alias));
    }

    @Test
    public void storedValueReadsBackAndTamperedValueFails() throws Exception {
        crypt("rest_alias").encryptValue(SECRET);
        assertFalse(prefs.getString("encryptedKey", "").contains("token"));
        assertArrayEquals(SECRET, crypt("rest_alias").getDecryptedValue());

        byte[] stored = Base64.decode(prefs.getString("encryptedKey", null), Base64.DEFAULT);
        stored[stored.length - 1] ^= 1;
        prefs.edit().putString("encryptedKey", Base64.encodeToString(stored, Base64.DEFAULT)).commit();
        assertThrows(CryptException.class, () -> crypt("rest_alias").getDecryptedValue());
    }

    @Test
    public void plainValueIsMovedToEncryptedStorageOnRead() throws Exception {
        adapter("rest_alias").setUnencryptedValue(SECRET);
        assertArrayEquals(SECRET, crypt("rest_alias").getDecryptedValue());
        assertFalse(prefs.contains("km_unencrypted_value"));
        assertTrue(prefs.contains("encryptedKey"));
        assertArrayEquals(SECRET, crypt("rest_alias").getDecryptedValue());
    }

    @Test
    public void encryptingDropsAnEarlierPlainValue() throws Exception {
        adapter("rest_alias").setUnencryptedValue(SECRET);
        crypt("rest_alias").encryptValue(SECRET);
        assertFalse(prefs.contains("km_unencrypted_value"));
        assertArrayEquals(SECRET, crypt("rest_alias").getDecryptedValue());
    }

    @Test
    public void keyStoreKeyEncryptsAndAMissingKeyFails() throws Exception {
        AndroidCrypt crypt = crypt("gcm_alias");
        crypt.encryptAndStoreDataWithIV(SECRET, crypt.getEncryptionAesCipher());
        assertArrayEquals(SECRET, crypt("gcm_alias").getDecryptedValue(crypt.getDecryptionAesCipher()));

        crypt.deleteKeyFromKeyStore("gcm_alias");
        CryptException e = assertThrows(CryptException.class, crypt::getDecryptionAesCipher);
        assertTrue(e.getMessage().contains(ErrorType.KEY_NOT_FOUND.name()));
    }
}
