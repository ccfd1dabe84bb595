package com.peltara.security.events.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Scan heuristic that made a detection.
 */
public enum Heuristic implements ProtoEnum {
    UNDEFINED_IN_CURRENT_CLIENT(0),
    ABNORMAL_HEADER_SIZE(1),
    ZIP_VALIDATION(2),
    WHITELIST_HEURISTIC(3),
    CLIENT_WHITELIST_HEURISTIC(4),
    ABNORMAL_CLASS_INTERFACES(5),
    ABNORMAL_TYPE_ORDER(6),
    SIMPLE_SEQUENCE(7),
    PACKAGE_SIGNER_EQUIVALENCE(8),
    SIGNATURE_INTEGRITY_VALIDATION(9),
    DEX(10),
    ABNORMAL_LINK_SECTION(11),
    ABNORMAL_TYPE_DESCRIPTOR(12),
    SECURITY_DB(13),
    DUPLICATE_PACKAGE_ENTRY(14),
    LONG_LABEL(15),
    APP_INTEL(16),
    NON_CONTIGUOUS_SECTION(17),
    ABNORMAL_ENDIAN_MAGIC(18),
    ANDROID_TEST_SIGNATURE(19),
    SIGNATURE_HEURISTIC(20),
    ABNORMAL_STRING_SORT(21),
    CONTAINS_PATTERN(22),
    ABNORMAL_CLASS_PATH(23),
    STRING_PRESENT(24),
    CLASS_DEFINED(25),
    STRING_MATCHES(26),
    RESOURCE_SIGNATURE(27),
    PACKAGE_NAME_HASH(28),
    CLIENT_KNOWN_PACKAGE(29),
    BASIC_KNOWN_FILE(30),
    FILE_HASH(31),
    SIGNER_HASH(32),
    ISO_MEDIA_VALIDATION(33),
    ID3_MEDIA_VALIDATION(34),
    PACKAGE_VERSION(35),
    CLIENT_PACKAGE_VERSION(36);

    public final int value;

    private Heuristic(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
