/*
 * Holds an immutable string key/value pair, with a builder that rejects nulls. Because of that
 * check, instances made through build() always have a non-null key and value. equals accepts any
 * SdkCoreSecurityKeyValuePair and compares through its getters, and hashCode mixes the hashes of
 * both fields.
 */
package com.peltara.sdkcoresecurity;

public final class KeyValuePairValue extends SdkCoreSecurityKeyValuePair {

    public final String key;
    public final String value;

    public KeyValuePairValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SdkCoreSecurityKeyValuePair{"
                + "key=" + key + ", "
                + "value=" + value
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof SdkCoreSecurityKeyValuePair) {
            SdkCoreSecurityKeyValuePair that = (SdkCoreSecurityKeyValuePair) o;
            // Comparison goes through the other object's getters, so any implementation of the
            // base type that holds the same strings counts as equal.
            return (this.key.equals(that.getKey()))
                    && (this.value.equals(that.getValue()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The multiply-then-xor steps make field order matter. With h starting at 1, the first
        // step gives 1000003 xor key.hashCode(), and that result is multiplied again before the
        // value's hash is mixed in, so swapping key and value generally changes the result.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= key.hashCode();
        h$ *= 1000003;
        h$ ^= value.hashCode();
        return h$;
    }

    public static final class KeyValuePairBuilder extends Builder {
        public String key;
        public String value;

        @Override
        public Builder setKey(String key) {
            // Null is rejected when a value is set, so build() only has to catch properties that
            // were never set.
            if (key == null) {
                throw new NullPointerException("Null key");
            }
            this.key = key;
            return this;
        }

        @Override
        public Builder setValue(String value) {
            if (value == null) {
                throw new NullPointerException("Null value");
            }
            this.value = value;
            return this;
        }

        @Override
        public SdkCoreSecurityKeyValuePair build() {
            // Every missing property is named in a single message; for example, an empty builder
            // throws "Missing required properties: key value".
            if (this.key == null || this.value == null) {
                StringBuilder missing = new StringBuilder();
                if (this.key == null) {
                    missing.append(" key");
                }
                if (this.value == null) {
                    missing.append(" value");
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new KeyValuePairValue(this.key, this.value);
        }
    }
}
