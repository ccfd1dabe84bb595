package com.peltara.safebrowsingcore;

/** The user's safe-browsing setting. */
public final class SafeBrowsingSetting {
    private final boolean enabled;

    private SafeBrowsingSetting(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SafeBrowsingSetting && ((SafeBrowsingSetting) o).enabled == enabled;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(enabled);
    }

    public static final class Builder {
        private boolean enabled;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SafeBrowsingSetting build() {
            return new SafeBrowsingSetting(enabled);
        }
    }
}
