package com.peltara.sdkcoresecurity;

/**
 * A key and its value.
 */
public abstract class SdkCoreSecurityKeyValuePair {

    public abstract String getKey();

    public abstract String getValue();


    public abstract static class Builder {
        public abstract Builder setKey(String key);

        public abstract Builder setValue(String value);

        public abstract SdkCoreSecurityKeyValuePair build();
    }
}
