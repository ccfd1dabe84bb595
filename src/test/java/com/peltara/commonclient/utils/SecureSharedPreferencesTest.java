package com.peltara.commonclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.peltara.androidcrypt.utils.ObfuscationUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSharedPreferencesTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("secure", Context.MODE_PRIVATE);

    @Test
    public void plainValuesAreMigratedAndReadBack() throws Exception {
        prefs.edit().putString("pin", "1234").putInt("count", 255).commit();
        SecureSharedPreferences secure = new SecureSharedPreferences(prefs, new ObfuscationUtils());

        assertEquals("1234", secure.getString("pin"));
        assertEquals(255, secure.getSecureValue("count", 0));
        assertFalse(prefs.contains("pin"));
        assertNotEquals("1234", prefs.getString("pin_encrypted", null));

        SecureSharedPreferences fresh = new SecureSharedPreferences(prefs, new ObfuscationUtils());
        assertEquals("1234", fresh.getString("pin"));
        assertEquals(255, fresh.getSecureValue("count", 0));
    }

    @Test
    public void undecryptableValueGivesTheDefault() {
        new SecureSharedPreferences(prefs, new ObfuscationUtils()).putString("pin", "1234");
        byte[] stored = Base64.decode(prefs.getString("pin_encrypted", null), Base64.DEFAULT);
        prefs.edit().putString("pin_encrypted",
                Base64.encodeToString(Arrays.copyOf(stored, stored.length - 1), Base64.NO_WRAP)).commit();

        assertEquals("none", new SecureSharedPreferences(prefs, new ObfuscationUtils()).getSecureValue("pin", "none"));
    }
}
