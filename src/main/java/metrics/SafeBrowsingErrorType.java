package metrics;

import com.squareup.wire.ProtoEnum;

/**
 * Kind of safe browsing error. Stored by value in the error table.
 */
public enum SafeBrowsingErrorType implements ProtoEnum {
    SB_ERROR_NONE(0),
    SB_ERROR_VENDOR(1),
    SB_ERROR_DNS_OVER_TLS(2),
    SB_ERROR_HMAC_KEY_RETREIVAL(3),
    SB_ERROR_UNKNOWN(4),
    SB_ERROR_CONFIG_INVALID(5),
    SB_ERROR_SESSION_RETRIEVAL(6),
    SB_ERROR_NETWORK_FAILURE(7),
    SB_ERROR_HTTP_TXN_FAILURE(8),
    SB_ERROR_DOH_TXN_FAILURE(9),
    SB_ERROR_DOH_UNREACHABLE(10);

    public final int value;

    private SafeBrowsingErrorType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
