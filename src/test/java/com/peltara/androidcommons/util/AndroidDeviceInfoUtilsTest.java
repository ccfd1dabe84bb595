package com.peltara.androidcommons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.Components;
import com.peltara.sdkcoresecurity.internal.SdkComponentProvider;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceInfoUtilsTest {
    private static final String SHA256_OF_ABC_BASE64 = "ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    private AndroidDeviceInfoUtils utils;

    @Before
    public void setUp() {
        Components.setComponentProvider(new SdkComponentProvider(
                new SdkCoreSecurityComponentImpl(context, new HashMap<>(), new HashMap<>())));
        utils = Components.from(AndroidCommonsComponent.class).androidDeviceInfoUtils();
    }

    @Test
    public void hashesAreSha256Base64AndDeduplicated() {
        assertEquals(SHA256_OF_ABC_BASE64, utils.getHashedString("abc"));
        assertNull(utils.getHashedString(""));

        telephony.setPhoneCount(2);
        telephony.setImei(0, "abc");
        telephony.setImei(1, "abc");
        assertEquals(Collections.singleton(SHA256_OF_ABC_BASE64), utils.getHashedAllEquipmentIds());
        // Robolectric's properties hold no serial, and from Q on the build serial is not read
        assertTrue(utils.getHashedSerialNumbers().isEmpty());
    }

    @Test
    public void carrierNameFollowsTheOperatorRules() {
        telephony.setSimOperator("312530");
        telephony.setSimOperatorName("sprint");
        assertEquals("Sprint Prepaid", utils.getCarrierName());

        telephony.setSimOperator("310260");
        telephony.setSimOperatorName("MetroPCS");
        assertEquals("MetroPCS", utils.getCarrierName());

        telephony.setSimOperator("310410");
        assertEquals("AT&T", utils.getCarrierName());

        telephony.setSimOperator("20801");
        telephony.setSimOperatorName("");
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("Orange_fr", utils.getCarrierName());

        telephony.setSimOperator("99999");
        assertEquals("NOSIM", utils.getCarrierName());

        telephony.setNetworkCountryIso("UK");
        assertEquals("gb", utils.getCountry());
    }
}
