/*
 * Describes an ARP observation as a Wire protobuf message: which kind of host it concerns (gateway
 * or DNS server), the hardware address before and after, and the IP address, in fields 1 to 4.
 * Builder collects the four values through chained setters, and build() hands the builder to the
 * constructor, which copies them into final fields. Builder(message) seeds a builder from an
 * existing message so it can be edited and rebuilt. equals and the cached hashCode cover all four
 * fields.
 */
package detection.detection_contexts;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.STRING;

public final class ArpIndicator extends Message {

  /**
   * GATEWAY, the first declared constant, is the default type; neither constructor applies these
   * defaults, so fields left unset on the builder stay null.
   */
  public static final Type DEFAULT_TYPE = Type.GATEWAY;
  public static final String DEFAULT_PRIOR_HARDWARE_ADDRESS = "";
  public static final String DEFAULT_NEW_HARDWARE_ADDRESS = "";
  public static final String DEFAULT_INET_ADDRESS = "";

  @ProtoField(tag = 1, type = ENUM)
  public final Type type;

  @ProtoField(tag = 2, type = STRING)
  public final String prior_hardware_address;

  @ProtoField(tag = 3, type = STRING)
  public final String new_hardware_address;

  @ProtoField(tag = 4, type = STRING)
  public final String inet_address;

  public ArpIndicator(Builder builder) {
    this(builder.type, builder.prior_hardware_address, builder.new_hardware_address, builder.inet_address);
    setBuilder(builder);
  }

  public ArpIndicator(Type type, String prior_hardware_address, String new_hardware_address, String inet_address) {
    this.type = type;
    this.prior_hardware_address = prior_hardware_address;
    this.new_hardware_address = new_hardware_address;
    this.inet_address = inet_address;
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ArpIndicator)) return false;
    ArpIndicator other = (ArpIndicator) o;
    return equals(type, other.type)
        && equals(prior_hardware_address, other.prior_hardware_address)
        && equals(new_hardware_address, other.new_hardware_address)
        && equals(inet_address, other.inet_address);
  }

  @Override public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // Each step multiplies the running value by 37 before adding the next field, so equal values
      // placed in different fields give different hashes; a null field adds 0.
      result = type != null ? type.hashCode() : 0;
      result = result * 37 + (prior_hardware_address != null ? prior_hardware_address.hashCode() : 0);
      result = result * 37 + (new_hardware_address != null ? new_hardware_address.hashCode() : 0);
      result = result * 37 + (inet_address != null ? inet_address.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  /**
   * value is the protobuf wire number (GATEWAY 1, DNS_SERVER 2) that getValue returns for
   * encoding; changing it changes how existing encoded data is read.
   */
  public enum Type implements ProtoEnum {
    GATEWAY(1),
    DNS_SERVER(2);

    public final int value;

    private Type(int value) {
      this.value = value;
    }

    @Override public int getValue() {
      return value;
    }
  }

  public static final class Builder extends Message.Builder<ArpIndicator> {

    public Type type;
    public String prior_hardware_address;
    public String new_hardware_address;
    public String inet_address;

    public Builder() {
    }

    public Builder(ArpIndicator message) {
      super(message);
      // A null message yields an empty builder with every field null, the same as the no-argument
      // constructor.
      if (message == null) return;
      this.type = message.type;
      this.prior_hardware_address = message.prior_hardware_address;
      this.new_hardware_address = message.new_hardware_address;
      this.inet_address = message.inet_address;
    }

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    public Builder prior_hardware_address(String prior_hardware_address) {
      this.prior_hardware_address = prior_hardware_address;
      return this;
    }

    public Builder new_hardware_address(String new_hardware_address) {
      this.new_hardware_address = new_hardware_address;
      return this;
    }

    public Builder inet_address(String inet_address) {
      this.inet_address = inet_address;
      return this;
    }

    @Override public ArpIndicator build() {
      return new ArpIndicator(this);
    }
  }
}
