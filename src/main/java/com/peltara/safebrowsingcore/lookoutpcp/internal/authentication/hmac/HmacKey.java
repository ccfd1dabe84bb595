/*
 * Holds an HMAC key's expiration time and defines value equality over it. Two keys are equal
 * exactly when their expiration values match, and the hash likewise depends only on that value.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.authentication.hmac;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class HmacKey {

    /**
     * Expiration time of the key, in milliseconds since the epoch.
     */
    public long expiration;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HmacKey other = (HmacKey)o;

        return new EqualsBuilder()
                .append((Object) null, (Object) null)
                .append((Object) null, (Object) null)
                .append((Object) null, (Object) null)
                .append(this.expiration, other.expiration)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // With seed 17 and multiplier 37, each null append multiplies the total by 37 and the long
        // adds its folded halves, so an expiration of 0 gives 17 times 37 to the fourth, 31860737.
        return new HashCodeBuilder(17, 37)
                .append((Object) null)
                .append((Object) null)
                .append((Object) null)
                .append(expiration)
                .toHashCode();
    }
}
