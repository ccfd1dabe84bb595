/*
 * Records one port-activity event as a Wire protobuf message: the protocol (TCP or UDP) in field
 * 1, the source address as a string in field 2, and the local port as a uint32 in field 3. Builder
 * gathers the values through chained setters, and build() passes it to the constructor, which
 * stores them unchanged in final fields. Builder(message) copies an existing message back into a
 * builder. equals and the cached hashCode use all three fields.
 */
package detection.detection_contexts;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;

public final class PortActivityDetection extends Message {

  /**
   * TCP, wire number 1, is the declared default type; neither constructor applies these defaults,
   * so unset fields remain null.
   */
  public static final ProtocolType DEFAULT_TYPE = ProtocolType.TCP;
  public static final String DEFAULT_SOURCE_ADDRESS = "";
  public static final Integer DEFAULT_LOCAL_PORT = 0;

  @ProtoField(tag = 1, type = ENUM)
  public final ProtocolType type;

  @ProtoField(tag = 2, type = STRING)
  public final String source_address;

  @ProtoField(tag = 3, type = UINT32)
  public final Integer local_port;

  public PortActivityDetection(Builder builder) {
    this(builder.type, builder.source_address, builder.local_port);
    setBuilder(builder);
  }

  public PortActivityDetection(ProtocolType type, String source_address, Integer local_port) {
    this.type = type;
    this.source_address = source_address;
    this.local_port = local_port;
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof PortActivityDetection)) return false;
    PortActivityDetection other = (PortActivityDetection) o;
    return equals(type, other.type)
        && equals(source_address, other.source_address)
        && equals(local_port, other.local_port);
  }

  @Override public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // For example, with type and source_address null and local_port 80, the hash is
      // (0*37+0)*37+80 = 80.
      result = type != null ? type.hashCode() : 0;
      result = result * 37 + (source_address != null ? source_address.hashCode() : 0);
      result = result * 37 + (local_port != null ? local_port.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  /**
   * The wire numbers are TCP 1 and UDP 2, as returned by getValue during encoding.
   */
  public enum ProtocolType implements ProtoEnum {
    TCP(1),
    UDP(2);

    public final int value;

    private ProtocolType(int value) {
      this.value = value;
    }

    @Override public int getValue() {
      return value;
    }
  }

  public static final class Builder extends Message.Builder<PortActivityDetection> {

    public ProtocolType type;
    public String source_address;
    public Integer local_port;

    public Builder() {
    }

    public Builder(PortActivityDetection message) {
      super(message);
      // A null message leaves every builder field null.
      if (message == null) return;
      this.type = message.type;
      this.source_address = message.source_address;
      this.local_port = message.local_port;
    }

    public Builder type(ProtocolType type) {
      this.type = type;
      return this;
    }

    public Builder source_address(String source_address) {
      this.source_address = source_address;
      return this;
    }

    /**
     * There is no range check, so any Integer, including null or values outside 0 to 65535, is
     * stored as given.
     */
    public Builder local_port(Integer local_port) {
      this.local_port = local_port;
      return this;
    }

    @Override public PortActivityDetection build() {
      return new PortActivityDetection(this);
    }
  }
}
