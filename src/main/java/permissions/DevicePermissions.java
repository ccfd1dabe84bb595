package permissions;

import com.squareup.wire.Message;

/**
 * Telemetry manifest of the permissions granted to the app. Only its type is used, as the key of its manifest hasher.
 */
public final class DevicePermissions extends Message {

    public DevicePermissions(Builder builder) {
        setBuilder(builder);
    }

    public DevicePermissions() {
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof DevicePermissions;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public static final class Builder extends Message.Builder<DevicePermissions> {

        public Builder() {
        }

        public Builder(DevicePermissions message) {
            super(message);
        }

        @Override
        public DevicePermissions build() {
            return new DevicePermissions(this);
        }
    }
}
