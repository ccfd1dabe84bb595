package com.peltara.security.events.enums;

import com.squareup.wire.ProtoEnum;

/**
 * Threat classification of an app or file assessment in a security event.
 */
public enum Classification implements ProtoEnum {
    UNKNOWN_RISKWARE(0),
    ADWARE(1),
    APP_DROPPER(2),
    BACKDOOR(3),
    BANKING_TROJAN(4),
    BOT(5),
    CHARGEWARE(6),
    CLICK_FRAUD(7),
    CODE_LOADER(8),
    CRYPTO_STEALER(9),
    DATA_LEAK(10),
    DATALOGGER(11),
    EXPLOIT(12),
    FAKE_APP(13),
    FRAUDWARE(14),
    HACKING_TOOL(15),
    INFORMATIONAL(16),
    MALWARE_PACKER(17),
    MESSAGE_RELAY(18),
    MINEWARE(19),
    NON_MOBILE_THREAT(20),
    PHISHING(21),
    PROXY(22),
    RANSOMWARE(23),
    RISKWARE(24),
    ROOT_ENABLER(25),
    SCAREWARE(26),
    SCREEN_LOCKER(27),
    SPAM(28),
    SPY(29),
    SURVEILLANCE(30),
    TOLL_FRAUD(31),
    TROJAN(32),
    VULNERABILITY(33),
    VIRUS(34),
    WORM(35);

    public final int value;

    private Classification(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
