package com.peltara.androidcrypt.secureprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.androidcrypt.SecureSharedPrefsWrapper;
import com.peltara.androidcrypt.factories.SecureSharedPrefsWrapperFactory;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionAwareSharedPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    private SecureSharedPrefsWrapper prefs(BuildWrapper buildWrapper) {
        return SecureSharedPrefsWrapperFactory.INSTANCE.getSecureSharedPrefsWrapper(context, "store", buildWrapper);
    }

    @Test
    public void encryptedFileKeepsValuesFromApi23() throws Exception {
        SecureSharedPrefsWrapper prefs = prefs(new BuildWrapper());
        prefs.putString("token", "abc");
        prefs.putLong("expiry", 42L);

        assertEquals("abc", prefs(new BuildWrapper()).getString("token"));
        assertEquals(42L, prefs.getLong("expiry"));
        assertFalse(context.getSharedPreferences("store", Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void legacyStoreReadsBackNumbersBelowApi23() throws Exception {
        BuildWrapper lollipop = new BuildWrapper() {
            @Override
            public int getSdkInt() {
                return 21;
            }
        };
        SecureSharedPrefsWrapper prefs = prefs(lollipop);
        prefs.putLong("expiry", -300L);
        prefs.putInt("count", 12);

        assertEquals(-300L, prefs(lollipop).getLong("expiry"));
        assertEquals(Integer.valueOf(12), prefs(lollipop).getInt("count"));
        assertEquals(0L, prefs.getLong("missing"));
        assertNull(prefs.getInt("missing"));
    }
}
