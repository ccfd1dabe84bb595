package com.peltara.rootdetectioncore.internal.selinuxdetection;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The SELinux NetLink protocol associates SELinux policy/enable change notifications with the events
 * defined in this class.
 */
public abstract class SelinuxNetlinkMessage {
  public static final Logger logger = LoggerFactory.getLogger(SelinuxNetlinkMessage.class);

  /**
   * Used to indicate the selinux enforcing state has changed.
   */
  public static final int RTM_SETENFORCE = 0x10;

  /**
   * Used to indicate the selinux policy has changed.
   */
  public static final int RTM_SETLOAD     = 0x11;

  /**
   * Used to indicate a NetLink message failed to parse
   */
  public static class NetlinkParseException extends IOException {
    public NetlinkParseException(String message) {
      super(message);
    }
  }

  /**
   * Parse a ByteBuffer into a NetlinkEvent object.
   *
   * @param eventBuf ByteBuffer event from NetLink
   * @return The event encoded by the ByteBuffer
   * @throws NetlinkParseException Something went wrong with the native code filling in the selinux message
   */
  public static SelinuxNetlinkMessage parse(ByteBuffer eventBuf) throws NetlinkParseException {
    // Throws only when no usable header could be read. Unsupported types, bad lengths and short
    // payloads return null instead, and the caller keeps reading.
    SelinuxNetlinkMessage evt;
    NlMsgHeaderStruct nlMsgHdrStruct = parseNlMsgHdrStruct(eventBuf);
    if (null == nlMsgHdrStruct) {
      throw new NetlinkParseException("Failed to pase ByteBuffer, size: " + eventBuf.remaining());
    }

    // Calculate the *remaining* bytes to be parsed in the payload; the header is 16 bytes
    int payloadLength = (align4(nlMsgHdrStruct.length) - 16);

    // For example, length 20 aligns to 20, leaving a 4-byte payload, and length 21 aligns to 24,
    // leaving 8. An invalid length drops the rest of the buffer, because the position of the next
    // header is unknown.
    if (payloadLength < 0 || payloadLength > eventBuf.remaining()) {
      logger.debug("[root-detection] Invalid netlink payload length {} is incorrect.", payloadLength);
      // Skip this message as if there was an unsupported message and try to read the next one
      ((Buffer) eventBuf).position(eventBuf.limit());
      return null;
    }

    switch (nlMsgHdrStruct.type) {
      case RTM_SETENFORCE:
        SetenforceStruct enforceStruct = parseSetenforceStruct(eventBuf);
        if (null != enforceStruct) {
          logger.debug("[root-detection] Creating enforce message.");
          evt = new SetenforceNetlinkMessage(enforceStruct);
        } else {
          evt = null;
        }
        break;
      case RTM_SETLOAD:
        PolicyloadStruct policyloadStruct = parsePolicyloadStruct(eventBuf);
        if (null != policyloadStruct) {
          logger.debug("[root-detection] Creating policy load message.");
          evt = new PolicyloadNetlinkMessage(policyloadStruct);
        } else {
          evt = null;
        }
        break;
      default:
        logger.debug("[root-detection] Unsupported NetLink type: {}", nlMsgHdrStruct.type);

        // Increment the buffer to move to the next message and try to continue reading
        ((Buffer) eventBuf).position(eventBuf.position() + payloadLength);

        evt = null;
        break;
    }

    return evt;
  }

  /**
   * 4 byte alignment.
   *
   * @param x Some number
   * @return x rounded up to the next 4 byte alignment, or 0 if x is not positive
   */
  private static int align4(int x) { return x <= 0 ? 0 : (((x)+4-1)/4)*4;}


  /**
   * Parse the beginning of a buffer into an {@link NlMsgHeaderStruct}. If the ByteBuffer is empty
   * or if the remaining size of the buffer is less than the size of a single {@link NlMsgHeaderStruct}
   * this will return null.
   *
   * @param eventBuf ByteBuffer to read the NlMsgHeader from
   * @return If the ByteBuffer is parsable into an {@code NlMsgHeaderStruct}, return the header, otherwise null. 
   */
  private static NlMsgHeaderStruct parseNlMsgHdrStruct(ByteBuffer eventBuf) {
    NlMsgHeaderStruct parsedHeader = null;

    // Verify the eventBuffer is parsable; a header takes 16 bytes
    boolean isBufferCapableOfParsing = (eventBuf != null) && (eventBuf.remaining() >= 16);
    if (isBufferCapableOfParsing) {
      NlMsgHeaderStruct headerStruct = new NlMsgHeaderStruct();
      // Fields are read in struct order, 4+2+2+4+4 = 16 bytes, using the buffer's byte order.
      // SelinuxDetector sets that order to native order.
      headerStruct.length = eventBuf.getInt();
      headerStruct.type = eventBuf.getShort();
      headerStruct.flags = eventBuf.getShort();
      headerStruct.sequence = eventBuf.getInt();
      headerStruct.pid = eventBuf.getInt();

      // `length` needs to be at least as large as the header to be considered readable.
      if (headerStruct.length >= 16) {
        parsedHeader = headerStruct;
      } else {
        // A header shorter than 16 has already consumed its 16 bytes when null is returned, and
        // parse then throws.
        logger.debug("[root-detection] Buffer has NlMsgHeaderStruct with length {} less than required size: {}",
            headerStruct.length, 16);
      }
    }

    return parsedHeader;
  }

  /**
   * Parse the beginning of a buffer into a {@link PolicyloadStruct}.
   * If the ByteBuffer has fewer bytes than required by {@link PolicyloadStruct}
   * this will return null.
   *
   * @param eventBuf ByteBuffer to read the PolicyloadStruct from
   * @return If the ByteBuffer is parsable into an {@code PolicyloadStruct}, return it,
   *         otherwise null.
   */
  private static PolicyloadStruct parsePolicyloadStruct(ByteBuffer eventBuf) {
    PolicyloadStruct parsedStruct = null;

    // Only parsable if there are enough remaining bytes to fill at most one struct instance
    // Multiple events are separated by NlMsgHeaders and are parsed separately by the caller of this method.
    boolean isBufferCapableOfParsing = eventBuf.remaining() >= 4;
    if (isBufferCapableOfParsing) {
      PolicyloadStruct payloadStruct = new PolicyloadStruct();
      // Reads a single 4-byte int. With fewer bytes remaining, nothing is consumed and null is
      // returned.
      payloadStruct.seqno = eventBuf.getInt();
      parsedStruct = payloadStruct;
    }

    return parsedStruct;
  }

  /**
   * Parse the beginning of a buffer into a {@link SetenforceStruct}.
   * If the ByteBuffer has fewer bytes than required by {@link SetenforceStruct}
   * this will return null.
   *
   * @param eventBuf ByteBuffer to read the SetenforceStruct from
   * @return If the ByteBuffer is parsable into an {@code SetenforceStruct}, return it,
   *         otherwise null.
   */
  private static SetenforceStruct parseSetenforceStruct(ByteBuffer eventBuf) {
    SetenforceStruct parsedStruct = null;

    // Only parsable if there are enough remaining bytes to fill at most one struct instance
    // Multiple events are separated by NlMsgHeaders and are parsed separately by the caller of this method.
    boolean isBufferCapableOfParsing = eventBuf.remaining() >= 4;
    if(isBufferCapableOfParsing) {
      SetenforceStruct enforceStruct = new SetenforceStruct();
      // The reader treats any non-zero value as enforcing.
      enforceStruct.enforced = eventBuf.getInt();
      parsedStruct = enforceStruct;
    }

    return parsedStruct;
  }

  /**
   * Enforce and unenforced events
   */
  public static class SetenforceNetlinkMessage extends SelinuxNetlinkMessage {
    public final SetenforceStruct payload;

    public SetenforceNetlinkMessage(SetenforceStruct payload) {
      this.payload = payload;
    }
  }

  /**
   * Policy Load (update) events
   */
  public static class PolicyloadNetlinkMessage extends SelinuxNetlinkMessage {
    public final PolicyloadStruct payload;

    public PolicyloadNetlinkMessage(PolicyloadStruct payload) {
      this.payload = payload;
    }
  }

  /**
   * Payload of an RTM_SETENFORCE message.
   */
  public static class SetenforceStruct {
    public int enforced = 0;
    public String toString() {
      return "StructNlMsgSetenforce{mEnforced=" + enforced + "}";
    }
  }

  /**
   * Payload of an RTM_SETLOAD message.
   */
  public static class PolicyloadStruct {
    public int seqno = 0;
    public String toString() {
      return "StructNlMsgPolicyload{mSeqno=" + seqno + "}";
    }
  }

  /**
   * Netlink message header.
   */
  public static class NlMsgHeaderStruct {
    public int length           = 0;       /* Length of message incl. header */
    public short type           = 0;       /* Type of the message */
    public short flags          = 0;       /* Additional flags */
    public int sequence         = 0;       /* Sequence number */
    public int pid              = 0;       /* Sending process PID */
    public String toString() {
      return "StructNlMsgHdr{ mNlmsgLen=" + length + ", mNlmsgType=" + type + ", mNlmsgFlags={0x"
          + Integer.toHexString(flags) + ", mNlmsgSeq={" + sequence + ", mNlmsgPid={" + pid + "}";
    }
  }
}
