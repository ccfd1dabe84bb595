/*
 * Pairs one Type value with an event count as a Wire protobuf message, using enum field 1 and
 * uint32 field 2. The message is built either through Builder's chained setters and build(), or
 * directly through the two-argument constructor. Equality and the cached hash cover both fields.
 */
package detection.detection_contexts;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Datatype.UINT32;

public final class NetworkStackCounter extends Message {

  public static final Type DEFAULT_TYPE = Type.ICMP_OUT_DEST_UNREACHS;
  /**
   * The count is boxed, so a count never set is null and is distinct from this default of 0; the
   * constructor does not fill it in.
   */
  public static final Integer DEFAULT_EVENT_COUNT = 0;

  @ProtoField(tag = 1, type = ENUM)
  public final Type type;

  @ProtoField(tag = 2, type = UINT32)
  public final Integer event_count;

  public NetworkStackCounter(Builder builder) {
    this(builder.type, builder.event_count);
    setBuilder(builder);
  }

  public NetworkStackCounter(Type type, Integer event_count) {
    this.type = type;
    this.event_count = event_count;
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof NetworkStackCounter)) return false;
    NetworkStackCounter other = (NetworkStackCounter) o;
    return equals(type, other.type)
        && equals(event_count, other.event_count);
  }

  @Override public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = type != null ? type.hashCode() : 0;
      // An Integer hashes to its own value, so a count of 5 adds exactly 5 to the type's hash
      // multiplied by 37.
      result = result * 37 + (event_count != null ? event_count.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  /**
   * Wire numbers run from 1 to 4 with none at 0; ICMP_OUT_DEST_UNREACHS, numbered 1, is the
   * declared default.
   */
  public enum Type implements ProtoEnum {
    ICMP_OUT_DEST_UNREACHS(1),
    ICMP_IN_ECHOS(2),
    ICMP_IN_REDIRECTS(3),
    TCP_OUTRSTS(4);

    public final int value;

    private Type(int value) {
      this.value = value;
    }

    @Override public int getValue() {
      return value;
    }
  }

  public static final class Builder extends Message.Builder<NetworkStackCounter> {

    public Type type;
    public Integer event_count;

    public Builder() {
    }

    public Builder(NetworkStackCounter message) {
      super(message);
      if (message == null) return;
      this.type = message.type;
      this.event_count = message.event_count;
    }

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    public Builder event_count(Integer event_count) {
      this.event_count = event_count;
      return this;
    }

    @Override public NetworkStackCounter build() {
      return new NetworkStackCounter(this);
    }
  }
}
