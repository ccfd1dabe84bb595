package com.peltara.androidcommons.util;

import java.util.Locale;

/**
 * Normalises an equipment id (IMEI, MEID or ESN) for provisioning: separators and other
 * characters that are not letters or digits are dropped, and letters are upper-cased.
 */
public class EquipmentIdSanitizer {
    public String sanitize(String equipmentId) {
        if (equipmentId == null) {
            return null;
        }
        return equipmentId.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.US);
    }
}
