/*
 * Groups a polling interval in seconds with repeated NetworkStackCounter and PortActivityDetection
 * entries as a Wire protobuf message in fields 1 to 3. The constructor takes immutable copies of
 * both lists, while Builder(message) takes its own copies back for editing. The list setters pass
 * their input through checkForNulls. equals compares the lists through List.equals, element by
 * element, and hashCode folds in each list's hash.
 */
package detection.detection_contexts;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Label.REPEATED;

public final class PortScanResult extends Message {

  public static final Integer DEFAULT_POLL_FREQUENCY_SECONDS = 0;

  /**
   * Empty-list defaults for the repeated fields; the constructor passes the given lists to
   * immutableCopyOf instead of using these defaults.
   */
  public static final List<NetworkStackCounter> DEFAULT_COUNTERS = Collections.emptyList();
  @ProtoField(tag = 1, type = UINT32)
  public final Integer poll_frequency_seconds;

  @ProtoField(label = REPEATED, messageType = NetworkStackCounter.class, tag = 2)
  public final List<NetworkStackCounter> counters;

  public static final List<PortActivityDetection> DEFAULT_PACKET_DETECTIONS = Collections.emptyList();
  @ProtoField(label = REPEATED, messageType = PortActivityDetection.class, tag = 3)
  public final List<PortActivityDetection> packet_detections;

  public PortScanResult(Builder builder) {
    this(builder.poll_frequency_seconds, builder.counters, builder.packet_detections);
    setBuilder(builder);
  }

  public PortScanResult(Integer poll_frequency_seconds, List<NetworkStackCounter> counters, List<PortActivityDetection> packet_detections) {
    this.poll_frequency_seconds = poll_frequency_seconds;
    // Copying here means later changes to the builder's or caller's list do not reach this
    // message.
    this.counters = immutableCopyOf(counters);
    this.packet_detections = immutableCopyOf(packet_detections);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof PortScanResult)) return false;
    PortScanResult other = (PortScanResult) o;
    return equals(poll_frequency_seconds, other.poll_frequency_seconds)
        && equals(counters, other.counters)
        && equals(packet_detections, other.packet_detections);
  }

  @Override public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = poll_frequency_seconds != null ? poll_frequency_seconds.hashCode() : 0;
      // A null list adds 1 rather than the 0 used for the scalar field, so a message with all
      // three fields null hashes to (0*37+1)*37+1 = 38.
      result = result * 37 + (counters != null ? counters.hashCode() : 1);
      result = result * 37 + (packet_detections != null ? packet_detections.hashCode() : 1);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<PortScanResult> {

    public Integer poll_frequency_seconds;
    public List<NetworkStackCounter> counters;
    public List<PortActivityDetection> packet_detections;

    public Builder() {
    }

    public Builder(PortScanResult message) {
      super(message);
      if (message == null) return;
      this.poll_frequency_seconds = message.poll_frequency_seconds;
      // copyOf gives the builder its own lists, separate from the message's immutable ones, so
      // later setter calls do not touch the original message.
      this.counters = copyOf(message.counters);
      this.packet_detections = copyOf(message.packet_detections);
    }

    public Builder poll_frequency_seconds(Integer poll_frequency_seconds) {
      this.poll_frequency_seconds = poll_frequency_seconds;
      return this;
    }

    public Builder counters(List<NetworkStackCounter> counters) {
      // checkForNulls runs as the list is set, so a null element is rejected here rather than at
      // build time.
      this.counters = checkForNulls(counters);
      return this;
    }

    public Builder packet_detections(List<PortActivityDetection> packet_detections) {
      this.packet_detections = checkForNulls(packet_detections);
      return this;
    }

    @Override public PortScanResult build() {
      return new PortScanResult(this);
    }
  }
}
