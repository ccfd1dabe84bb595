/*
 * Holds one MAC address and one IP address as a Wire protobuf message with string fields 1 and 2.
 * Instances come either from the two-string constructor or from Builder, whose setters chain and
 * whose build() passes the builder itself to the Builder constructor. Builder(message) goes the
 * other way and seeds a builder for editing a copy. Equality compares both fields null-safely, and
 * the hash is computed once and cached in the base class field.
 */
package common.network;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;

public final class NetworkAddressPair extends Message {

  /**
   * These empty-string defaults are not substituted by either constructor, so a field left unset
   * on the builder stays null in the message.
   */
  public static final String DEFAULT_MAC_ADDRESS = "";
  public static final String DEFAULT_IP_ADDRESS = "";

  @ProtoField(tag = 1, type = STRING)
  public final String mac_address;

  @ProtoField(tag = 2, type = STRING)
  public final String ip_address;

  public NetworkAddressPair(Builder builder) {
    this(builder.mac_address, builder.ip_address);
    setBuilder(builder);
  }

  public NetworkAddressPair(String mac_address, String ip_address) {
    this.mac_address = mac_address;
    this.ip_address = ip_address;
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof NetworkAddressPair)) return false;
    NetworkAddressPair other = (NetworkAddressPair) o;
    return equals(mac_address, other.mac_address)
        && equals(ip_address, other.ip_address);
  }

  @Override public int hashCode() {
    int result = hashCode;
    // Zero marks the cache as empty, so a pair with both fields null hashes to 0*37+0 = 0 and is
    // recomputed on every call.
    if (result == 0) {
      result = mac_address != null ? mac_address.hashCode() : 0;
      result = result * 37 + (ip_address != null ? ip_address.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends com.squareup.wire.Message.Builder<NetworkAddressPair> {

    public String mac_address;
    public String ip_address;

    public Builder() {
    }

    public Builder(NetworkAddressPair message) {
      super(message);
      if (message == null) return;
      this.mac_address = message.mac_address;
      this.ip_address = message.ip_address;
    }

    public Builder mac_address(String mac_address) {
      this.mac_address = mac_address;
      return this;
    }

    public Builder ip_address(String ip_address) {
      this.ip_address = ip_address;
      return this;
    }

    @Override public NetworkAddressPair build() {
      return new NetworkAddressPair(this);
    }
  }
}
