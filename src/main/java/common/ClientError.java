package common;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

/**
 * A message containing information about a given client error
 */
public final class ClientError extends Message {

  /**
   * Each enum default is its zero-valued constant. The message fields themselves hold null when
   * unset.
   */
  public static final ClientErrorComponentType DEFAULT_COMPONENT = ClientErrorComponentType.COMPONENT_UNKNOWN;
  public static final ClientOtaErrorType DEFAULT_OTA_ERROR = ClientOtaErrorType.OTA_ERROR_UNKNOWN;
  public static final ClientNewsroomErrorType DEFAULT_NEWSROOM_ERROR = ClientNewsroomErrorType.NEWSROOM_ERROR_UNKNOWN;
  public static final String DEFAULT_DETAILS = "";

  /**
   * The high level error component type that caused this error
   */
  @ProtoField(tag = 1, type = Message.Datatype.ENUM)
  public final ClientErrorComponentType component;

  /**
   * Human readable details about the specific error
   */
  @ProtoField(tag = 2, type = Message.Datatype.STRING)
  public final String details;

  /**
   * The most specific OTA error type that caused this error
   */
  @ProtoField(tag = 10, type = Message.Datatype.ENUM, label = Message.Label.ONE_OF)
  public final ClientOtaErrorType ota_error;

  /**
   * The most specific newsroom error type that caused this error
   */
  @ProtoField(tag = 20, type = Message.Datatype.ENUM, label = Message.Label.ONE_OF)
  public final ClientNewsroomErrorType newsroom_error;

  /**
   * setBuilder runs after all four fields are assigned. It attaches state the builder carries
   * beyond these fields.
   */
  public ClientError(Builder builder) {
    this(builder.component, builder.details, builder.ota_error, builder.newsroom_error);
    setBuilder(builder);
  }

  /**
   * This constructor does not enforce the oneof, so ota_error and newsroom_error may both be
   * non-null here.
   */
  public ClientError(ClientErrorComponentType component, String details, ClientOtaErrorType ota_error, ClientNewsroomErrorType newsroom_error) {
    this.component = component;
    this.details = details;
    this.ota_error = ota_error;
    this.newsroom_error = newsroom_error;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ClientError)) return false;
    ClientError o = (ClientError) other;
    return equals(component, o.component)
        && equals(details, o.details)
        && equals(ota_error, o.ota_error)
        && equals(newsroom_error, o.newsroom_error);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited field, and 0 means not yet computed. A message whose
    // hash works out to 0 recomputes it on every call. The fields are final, so a cached value
    // stays valid.
    int result = hashCode;
    if (result == 0) {
      result = component != null ? component.hashCode() : 0;
      result = result * 37 + (details != null ? details.hashCode() : 0);
      result = result * 37 + (ota_error != null ? ota_error.hashCode() : 0);
      result = result * 37 + (newsroom_error != null ? newsroom_error.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  /**
   * The high level error component type that caused this error.
   */
  public enum ClientErrorComponentType implements ProtoEnum {
    /**
     * These numbers are what goes on the wire. Renumbering breaks decoding of messages written
     * earlier.
     */
    COMPONENT_UNKNOWN(0),
    COMPONENT_OTA(1),
    COMPONENT_NEWSROOM(2);

    public final int value;

    private ClientErrorComponentType(int value) {
      this.value = value;
    }

    /**
     * Return the constant value of this enum.
     */
    @Override
    public int getValue() {
      return value;
    }
  }

  /**
   * The most specific OTA error type that caused this error.
   * 
   * Exclusively partitioned in increments of 1000.
   */
  public enum ClientOtaErrorType implements ProtoEnum {
    /**
     * Each category has its own block of 1000. Unclassified sits at 10000, leaving room for more
     * categories below it.
     */
    OTA_ERROR_UNKNOWN(0),
    OTA_ERROR_POLICY_FILE_PARSING(1000),
    OTA_ERROR_POLICY_FILE_DECRYPTION(2000),
    OTA_ERROR_POLICY_FILE_VERIFICATION(3000),
    OTA_ERROR_POLICY_FILE_PERSISTENT_DOWNLOAD_FAILURE(4000),
    OTA_ERROR_POLICY_FILE_UNCLASSIFIED(10000);

    public final int value;

    private ClientOtaErrorType(int value) {
      this.value = value;
    }

    /**
     * Return the constant value of this enum.
     */
    @Override
    public int getValue() {
      return value;
    }
  }

  /**
   * The most specific newsroom error type that caused this error
   */
  public enum ClientNewsroomErrorType implements ProtoEnum {
    NEWSROOM_ERROR_UNKNOWN(0),
    NEWSROOM_ERROR_UNWRITEABLE(1);

    public final int value;

    private ClientNewsroomErrorType(int value) {
      this.value = value;
    }

    /**
     * Return the constant value of this enum.
     */
    @Override
    public int getValue() {
      return value;
    }
  }

  public static final class Builder extends Message.Builder<ClientError> {

    public ClientErrorComponentType component;
    public String details;
    public ClientOtaErrorType ota_error;
    public ClientNewsroomErrorType newsroom_error;

    public Builder() {
    }

    public Builder(ClientError message) {
      super(message);
      // A null message leaves every field unset.
      if (message == null) return;
      this.component = message.component;
      this.details = message.details;
      this.ota_error = message.ota_error;
      this.newsroom_error = message.newsroom_error;
    }

    /**
     * The high level error component type that caused this error
     */
    public Builder component(ClientErrorComponentType component) {
      this.component = component;
      return this;
    }

    /**
     * Human readable details about the specific error
     */
    public Builder details(String details) {
      this.details = details;
      return this;
    }

    /**
     * The most specific newsroom error type that caused this error
     */
    public Builder newsroom_error(ClientNewsroomErrorType newsroom_error) {
      // Setting one oneof member clears the other, so the last setter call wins. Assigning the
      // public fields directly bypasses this.
      this.newsroom_error = newsroom_error;
      this.ota_error = null;
      return this;
    }

    /**
     * The most specific OTA error type that caused this error
     */
    public Builder ota_error(ClientOtaErrorType ota_error) {
      this.ota_error = ota_error;
      this.newsroom_error = null;
      return this;
    }

    @Override
    public ClientError build() {
      return new ClientError(this);
    }
  }
}
