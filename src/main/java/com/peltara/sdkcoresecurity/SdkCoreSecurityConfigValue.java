/*
 * Implements SdkCoreSecurityConfig as a value type, together with its builder. The builder rejects
 * null for each property as it is set, build() checks that none is left unset, and the resulting
 * object keeps the five properties in final fields and returns them as stored. equals accepts any
 * SdkCoreSecurityConfig and compares all five properties through the other object's getters.
 * hashCode combines the same five hashes, so equal objects built here hash alike.
 */
package com.peltara.sdkcoresecurity;

import java.util.Map;

/**
 * Immutable implementation of {@link SdkCoreSecurityConfig}.
 */
public final class SdkCoreSecurityConfigValue extends SdkCoreSecurityConfig {
    /**
     * The fields are final, but the retry config and the map are stored as passed with no copy.
     * Whether those two stay unchanged depends on what the caller supplied.
     */
    public final com.peltara.sdkcoresecurity.SdkRegistrationRetryConfig sdkRegistrationRetryConfig;
     public final String externalIdentifier;
     public final com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.OperationalMode operationalMode;
     public final com.peltara.sdkcoresecurity.SdkCoreSecurity.SdkRegion sdkRegion;
     public final Map<String,String> additionalIdentifiers;

    /**
     * This constructor does no null checks. equals and hashCode dereference every field, so direct
     * callers must pass non-null values; ConfigBuilder enforces that for instances it builds.
     */
    public SdkCoreSecurityConfigValue(
        com.peltara.sdkcoresecurity.SdkRegistrationRetryConfig sdkRegistrationRetryConfig, 
        String externalIdentifier, 
        com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.OperationalMode operationalMode, 
        com.peltara.sdkcoresecurity.SdkCoreSecurity.SdkRegion sdkRegion, 
        Map<String,String> additionalIdentifiers) {
            this.sdkRegistrationRetryConfig = sdkRegistrationRetryConfig;
            this.externalIdentifier = externalIdentifier;
            this.operationalMode = operationalMode;
            this.sdkRegion = sdkRegion;
            this.additionalIdentifiers = additionalIdentifiers;

    }

    @Override
    public com.peltara.sdkcoresecurity.SdkRegistrationRetryConfig getSdkRegistrationRetryConfig() {
        return sdkRegistrationRetryConfig;
    }

    @Override
    public String getExternalIdentifier() {
        return externalIdentifier;
    }

    @Override
    public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.OperationalMode getOperationalMode() {
        return operationalMode;
    }

    @Override
    public com.peltara.sdkcoresecurity.SdkCoreSecurity.SdkRegion getSdkRegion() {
        return sdkRegion;
    }

    @Override
    public Map<String, String> getAdditionalIdentifiers() {
        // This is the same map instance given to the builder, so later changes a caller makes to
        // that map show up here and in equals and hashCode.
        return additionalIdentifiers;
    }

    @Override
    public String toString() {
        return "SdkCoreSecurityConfig{"
            + "sdkRegistrationRetryConfig=" + sdkRegistrationRetryConfig + ", "
            + "externalIdentifier=" + externalIdentifier + ", "
            + "operationalMode=" + operationalMode + ", "
            + "sdkRegion=" + sdkRegion + ", "
            + "additionalIdentifiers=" + additionalIdentifiers
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The other object is compared through its getters, so any SdkCoreSecurityConfig
        // implementation with equal properties counts as equal. additionalIdentifiers uses
        // Map.equals, which ignores entry order.
        if (o instanceof com.peltara.sdkcoresecurity.SdkCoreSecurityConfig) {
            com.peltara.sdkcoresecurity.SdkCoreSecurityConfig that = (com.peltara.sdkcoresecurity.SdkCoreSecurityConfig) o;
            return (this.sdkRegistrationRetryConfig.equals(that.getSdkRegistrationRetryConfig()))
                 && (this.externalIdentifier.equals(that.getExternalIdentifier()))
                 && (this.operationalMode.equals(that.getOperationalMode()))
                 && (this.sdkRegion.equals(that.getSdkRegion()))
                 && (this.additionalIdentifiers.equals(that.getAdditionalIdentifiers()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and then xors in the next field's hash, in declaration
        // order, with int overflow simply wrapping. For example, starting from 1, the value after
        // the first field is 1000003 xor sdkRegistrationRetryConfig.hashCode().
        int h = 1;
        h *= 1000003;
        h ^= sdkRegistrationRetryConfig.hashCode();
        h *= 1000003;
        h ^= externalIdentifier.hashCode();
        h *= 1000003;
        h ^= operationalMode.hashCode();
        h *= 1000003;
        h ^= sdkRegion.hashCode();
        h *= 1000003;
        h ^= additionalIdentifiers.hashCode();
        return h;
    }

    /**
     * This mutable builder has no synchronization. Its fields start null, and each setter returns
     * this so that calls can chain.
     */
    public static final class ConfigBuilder extends com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.Builder {
        public com.peltara.sdkcoresecurity.SdkRegistrationRetryConfig sdkRegistrationRetryConfig;
        public String externalIdentifier;
        public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.OperationalMode operationalMode;
        public com.peltara.sdkcoresecurity.SdkCoreSecurity.SdkRegion sdkRegion;
        public Map<String,String> additionalIdentifiers;

        @Override
        public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.Builder sdkRegistrationRetryConfig(com.peltara.sdkcoresecurity.SdkRegistrationRetryConfig sdkRegistrationRetryConfig) {
            // Null is rejected at once so the exception names the exact property. Every setter
            // below follows the same pattern.
            if (sdkRegistrationRetryConfig == null) {
                throw new NullPointerException("Null sdkRegistrationRetryConfig");
            }
            this.sdkRegistrationRetryConfig = sdkRegistrationRetryConfig;
            return this;
        }

        @Override
        public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.Builder externalIdentifier(String externalIdentifier) {
            if (externalIdentifier == null) {
                throw new NullPointerException("Null externalIdentifier");
            }
            this.externalIdentifier = externalIdentifier;
            return this;
        }

        @Override
        public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.Builder operationalMode(com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.OperationalMode operationalMode) {
            if (operationalMode == null) {
                throw new NullPointerException("Null operationalMode");
            }
            this.operationalMode = operationalMode;
            return this;
        }

        @Override
        public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.Builder sdkRegion(com.peltara.sdkcoresecurity.SdkCoreSecurity.SdkRegion sdkRegion) {
            if (sdkRegion == null) {
                throw new NullPointerException("Null sdkRegion");
            }
            this.sdkRegion = sdkRegion;
            return this;
        }

        @Override
        public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig.Builder additionalIdentifiers(Map<String,String> additionalIdentifiers) {
            if (additionalIdentifiers == null) {
                throw new NullPointerException("Null additionalIdentifiers");
            }
            this.additionalIdentifiers = additionalIdentifiers;
            return this;
        }

        @Override
        public com.peltara.sdkcoresecurity.SdkCoreSecurityConfig build() {
          // Setters never store null, so a null field here means the property was never set. All
          // missing names are collected before anything is thrown.
          if (this.sdkRegistrationRetryConfig == null
              || this.externalIdentifier == null
              || this.operationalMode == null
              || this.sdkRegion == null
              || this.additionalIdentifiers == null) {
            // Each missing name is appended with a leading space. For example, a fresh
            // ConfigBuilder with only sdkRegion set throws "Missing required properties:
            // sdkRegistrationRetryConfig externalIdentifier operationalMode
            // additionalIdentifiers".
            StringBuilder missing = new StringBuilder();
            if (this.sdkRegistrationRetryConfig == null) {
              missing.append(" sdkRegistrationRetryConfig");
            }
            if (this.externalIdentifier == null) {
              missing.append(" externalIdentifier");
            }
            if (this.operationalMode == null) {
              missing.append(" operationalMode");
            }
            if (this.sdkRegion == null) {
              missing.append(" sdkRegion");
            }
            if (this.additionalIdentifiers == null) {
              missing.append(" additionalIdentifiers");
            }
            throw new IllegalStateException("Missing required properties:" + missing);
          }
          // Values are handed over by reference. Reassigning a builder field after build() does
          // not affect the built object, but mutating the same map or retry config object does.
          return new com.peltara.sdkcoresecurity.SdkCoreSecurityConfigValue(
              this.sdkRegistrationRetryConfig,
              this.externalIdentifier,
              this.operationalMode,
              this.sdkRegion,
              this.additionalIdentifiers
          );
        }
    }

}
