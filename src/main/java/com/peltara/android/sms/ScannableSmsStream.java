/*
 * Wraps an SMS body as a ContentResource whose size is the body's byte length and whose bytes sit
 * in an in-memory stream. The first openContentBuffer call takes a buffer from a pool shared by
 * every instance, fills it from that stream and keeps it for later calls. close gives that buffer
 * back to the pool. Equality and hashing add the text to the superclass's own checks.
 */
package com.peltara.android.sms;

import com.peltara.file.MediaTypeValues;
import com.peltara.scan.ContentBuffer;
import com.peltara.scan.ContentResource;
import com.peltara.scan.StreamBufferPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A ContentResource that wraps the text of an SMS message so that it can be scanned like other content.
 */
public final class ScannableSmsStream extends ContentResource {
  public static StreamBufferPool bufferPool;
  public final ByteArrayInputStream input;
  public final String text;

  /**
   * Create a new scannable SMS message stream.
   * @param body The message body.
   */
  public ScannableSmsStream(String body) {
    // Size is the body's byte count in the platform default charset, so "hi" gives 2. A null body
    // throws here.
    super(null, body.getBytes().length, MediaTypeValues.UNKNOWN);
    input = new ByteArrayInputStream(body.getBytes());
    this.text = body;
  }

  @Override
  @SneakyThrows
  public final ContentBuffer openContentBuffer() {
    // The buffer is filled only once, because the input stream is used up after the first fill.
    if (buffer == null) {
      try {
        synchronized (ScannableSmsStream.class) {
          if (bufferPool == null) {
            // Lazily create the shared pool of 4096 byte buffers.
            bufferPool = StreamBufferPool.create(4096, false, false, 1, 1);
          }
        }
        buffer = bufferPool.acquire();
      } catch (Throwable th) {
        // Any failure while creating the pool or acquiring a buffer surfaces as an IOException,
        // thrown undeclared through SneakyThrows.
        throw new IOException("Could not acquire StreamBuffer");
      }
      buffer.fill(input, size);
    }

    return buffer;
  }

  @Override
  public final void close() {
    if (buffer != null) {
      try {
        synchronized (ScannableSmsStream.class) {
          if (bufferPool == null) {
            bufferPool = StreamBufferPool.create(4096, false, false, 1,
                1);
          }
        }
        // Release errors are swallowed so that super.close always runs.
        bufferPool.release(buffer);
      } catch (Exception e) {
        // ignored
      }
    }
    super.close();
  }

  @Override
  public final boolean equals(Object obj) {
    boolean result = false;

    // StringUtils.equals counts two null texts as equal. hashCode below mixes in the same text, so
    // equal objects hash alike.
    if (super.equals(obj) && obj instanceof ScannableSmsStream) {
      ScannableSmsStream other = (ScannableSmsStream) obj;
      result = StringUtils.equals(text, other.text);
    }

    return result;
  }

  @Override
  public final int hashCode() {
    return new HashCodeBuilder(45, 1495)
        .appendSuper(super.hashCode())
        .append(text)
        .toHashCode();
  }


}
