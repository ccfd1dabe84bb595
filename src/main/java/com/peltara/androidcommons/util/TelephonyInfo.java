package com.peltara.androidcommons.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Telephony facts of the device, and the carrier tables that name operators by their MCC+MNC.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class TelephonyInfo {
    /** Network country ISO codes (lowercase) that are reported under another code. */
    public static final HashMap<String, String> COUNTRY_CODES = new HashMap<>();
    /** MCC+MNC to operator name. */
    public static final HashMap<String, String> OPERATOR_NAMES = new HashMap<>();

    public static final String[] SPRINT_OPERATOR_NAMES = {"Sprint", "Sprint PCS"};
    public static final String[] ORANGE_FR_OPERATORS = {"20801", "20802"};
    public static final String[] ORANGE_PL_OPERATORS = {"26003"};
    /** Lowercase SIM operator names on Orange Poland's codes that are not Orange. */
    public static final String[] NON_ORANGE_PL_OPERATOR_NAMES = {"mova", "otvarta"};
    public static final String[] ORANGE_OPERATORS = {"21403", "20610", "22610", "23101", "27099"};
    public static final String[] DT_OPERATORS = {"26201", "26206"};
    public static final String[] DT_OPERATOR_NAMES = {"Telekom.de", "Telekom", "T-Mobile D"};

    static {
        COUNTRY_CODES.put("uk", "gb");
        OPERATOR_NAMES.put("310410", "AT&T");
        OPERATOR_NAMES.put("311480", "Verizon");
        OPERATOR_NAMES.put("302720", "Rogers");
        OPERATOR_NAMES.put("23410", "O2 - UK");
        OPERATOR_NAMES.put("44010", "NTT DOCOMO");
    }

    public final Logger log = LoggerFactory.getLogger(TelephonyInfo.class);
    /** Null when the device has no telephony service. */
    public final TelephonyManager telephonyManager;

    public TelephonyInfo(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isTelephonyReady() {
        return telephonyManager != null;
    }

    /**
     * @return the IMEI, else the MEID (the device id before O), or null when not permitted
     */
    @SuppressWarnings("deprecation")
    public String getEquipmentId() {
        if (telephonyManager == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String imei = telephonyManager.getImei();
                return imei != null ? imei : telephonyManager.getMeid();
            }
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            log.warn("Not permitted to read the equipment id");
            return null;
        }
    }

    /**
     * @return the IMEI and MEID of every slot (one per phone), without nulls
     */
    @SuppressWarnings("deprecation")
    public Set<String> getEquipmentIds() {
        Set<String> ids = new HashSet<>();
        if (telephonyManager == null) {
            return ids;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            addIfNotNull(ids, getEquipmentId());
            return ids;
        }
        for (int slot = 0; slot < telephonyManager.getPhoneCount(); slot++) {
            try {
                addIfNotNull(ids, telephonyManager.getImei(slot));
                addIfNotNull(ids, telephonyManager.getMeid(slot));
            } catch (SecurityException e) {
                log.warn("Not permitted to read the equipment id of slot {}", slot);
            }
        }
        return ids;
    }

    @SuppressWarnings("deprecation")
    public int getNetworkType() {
        if (telephonyManager == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        try {
            return telephonyManager.getNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public String getPhoneNumber() {
        if (telephonyManager == null) {
            return null;
        }
        try {
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            log.warn("Not permitted to read the phone number");
            return null;
        }
    }

    public int getPhoneType() {
        return telephonyManager != null ? telephonyManager.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
    }

    private static void addIfNotNull(Set<String> ids, String id) {
        if (id != null) {
            ids.add(id);
        }
    }
}
