/*
 * Wire protobuf message carrying a repeated list of ClientError entries in field tag 1. Instances
 * are made through Builder, or directly from a list. Equality compares only the lists, and the
 * hash is computed lazily and cached in the inherited hashCode field.
 */
package common;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

/**
 * A log of ClientErrors
 */
public final class ClientErrorLog extends Message {

  public static final List<ClientError> DEFAULT_ERRORS = Collections.emptyList();

  /**
   * A log of ClientErrors
   */
  @ProtoField(tag = 1, messageType = ClientError.class, label = Message.Label.REPEATED)
  public final List<ClientError> errors;

  public ClientErrorLog(Builder builder) {
    this(builder.errors);
    setBuilder(builder);
  }

  public ClientErrorLog(List<ClientError> errors) {
    // The list is passed through Wire's immutableCopyOf helper before being stored.
    this.errors = immutableCopyOf(errors);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ClientErrorLog)) return false;
    ClientErrorLog o = (ClientErrorLog) other;
    return equals(errors, o.errors);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // A null list hashes to 1. A computed result of 0 is never cached, so it is recomputed on
      // each call.
      result = errors != null ? errors.hashCode() : 1;
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<ClientErrorLog> {

    public List<ClientError> errors;

    public Builder() {
    }

    public Builder(ClientErrorLog message) {
      super(message);
      if (message == null) return;
      this.errors = copyOf(message.errors);
    }

    /**
     * A log of ClientErrors
     */
    public Builder errors(List<ClientError> errors) {
      // The list goes through Wire's checkForNulls before the builder keeps it.
      this.errors = checkForNulls(errors);
      return this;
    }

    @Override
    public ClientErrorLog build() {
      return new ClientErrorLog(this);
    }
  }
}
