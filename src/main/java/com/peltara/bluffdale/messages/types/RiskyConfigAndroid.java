/*
 * Immutable wire-format message that reports the state of five Android settings and the list of
 * packages holding admin rights, together with a Builder that collects the values. Callers fill a
 * Builder through its fluent setters, or seed it from an existing message, and then call build().
 * build() checks the required fields and passes the builder to the constructor, which copies each
 * field and hands the builder to the Message base. Equality and the cached hash both cover all six
 * fields.
 */
package com.peltara.bluffdale.messages.types;

import com.peltara.bluffdale.enums.SettingState;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import static com.squareup.wire.Message.Datatype.ENUM;
import static com.squareup.wire.Message.Label.REPEATED;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class RiskyConfigAndroid extends Message {

  /**
   * Declared defaults: unknown for each setting and an empty package list. Nothing in this class
   * assigns them to the fields, so build() still needs all five required settings set explicitly.
   */
  public static final SettingState DEFAULT_USB_DEBUGGING      = SettingState.STATE_UNKNOWN;
  public static final SettingState DEFAULT_DEVELOPER_MODE    = SettingState.STATE_UNKNOWN;
  public static final SettingState DEFAULT_LOCK_SCREEN       = SettingState.STATE_UNKNOWN;
  public static final SettingState DEFAULT_ENCRYPTION         = SettingState.STATE_UNKNOWN;
  public static final SettingState DEFAULT_INSTALL_NON_MARKET_APPS = SettingState.STATE_UNKNOWN;
  public static final List<AndroidPackage> DEFAULT_PACKAGES_WITH_ADMIN = Collections.emptyList();

  /**
   * Tags 1 to 6 fix each field's number on the wire, so renumbering one would break decoding of
   * messages already encoded.
   */
  @ProtoField(tag = 1, type = ENUM, label = REQUIRED)
  public final SettingState usb_debugging;

  @ProtoField(tag = 2, type = ENUM, label = REQUIRED)
  public final SettingState developer_mode;

  @ProtoField(tag = 3, type = ENUM, label = REQUIRED)
  public final SettingState lock_screen;

  @ProtoField(tag = 4, type = ENUM, label = REQUIRED)
  public final SettingState encryption;

  @ProtoField(tag = 5, type = ENUM, label = REQUIRED)
  public final SettingState install_non_market_apps;

  /**
   * Repeated field of nested messages, stored through immutableCopyOf rather than by keeping the
   * caller's list reference.
   */
  @ProtoField(tag = 6, label = REPEATED, messageType = AndroidPackage.class)
  public final List<AndroidPackage> packages_with_admin;

  public RiskyConfigAndroid(Builder builder) {
    this(builder.usb_debugging, builder.developer_mode, builder.lock_screen,
      builder.encryption, builder.install_non_market_apps, builder.packages_with_admin);
    // setBuilder runs after this(...) because the delegating constructor call has to come first in
    // Java.
    setBuilder(builder);
  }

  /**
   * Raw-typed wrapper over Message.copyOf, used by the copying Builder constructor so the builder
   * works on its own list instead of the message's.
   */
  public static List copyPackages(List packages) {
    return Message.copyOf(packages);
  }

  public RiskyConfigAndroid(SettingState usb_debugging, SettingState developer_mode,
      SettingState lock_screen, SettingState encryption, SettingState install_non_market_apps,
      List<AndroidPackage> packages) {
    this.usb_debugging = usb_debugging;
    this.developer_mode = developer_mode;
    this.lock_screen = lock_screen;
    this.encryption = encryption;
    this.install_non_market_apps = install_non_market_apps;
    this.packages_with_admin = immutableCopyOf(packages);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof RiskyConfigAndroid)) return false;
    RiskyConfigAndroid other = (RiskyConfigAndroid) o;
    // Compares every field with Message's null-tolerant equals helper; the list matches only with
    // the same elements in the same order.
    return equals(usb_debugging, other.usb_debugging)
      && equals(developer_mode, other.developer_mode)
      && equals(lock_screen, other.lock_screen)
      && equals(encryption, other.encryption)
      && equals(install_non_market_apps, other.install_non_market_apps)
      && equals(packages_with_admin, other.packages_with_admin);
  }

  @Override
  public int hashCode() {
    // The hash is cached in Message's hashCode field, and 0 means not yet computed. A message
    // whose hash really is 0 therefore recomputes on every call. A null list adds 1, not 0: with
    // all six fields null the result is 0*37 ... *37 + 1 = 1.
    int result = hashCode;
    if (result == 0) {
      result = usb_debugging != null ? usb_debugging.hashCode() : 0;
      result = result * 37 + (developer_mode != null ? developer_mode.hashCode() : 0);
      result = result * 37 + (lock_screen != null ? lock_screen.hashCode() : 0);
      result = result * 37 + (encryption != null ? encryption.hashCode() : 0);
      result = result * 37 + (install_non_market_apps != null ? install_non_market_apps.hashCode() : 0);
      result = result * 37 + (packages_with_admin != null ? packages_with_admin.hashCode() : 1);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<RiskyConfigAndroid> {

    public SettingState usb_debugging;

    public SettingState developer_mode;

    public SettingState lock_screen;

    public SettingState encryption;

    public SettingState install_non_market_apps;

    public List<AndroidPackage> packages_with_admin;

    public Builder() {
    }

    /**
     * Seeds a builder from an existing message for editing. A null message leaves every field null
     * once super(message) has run.
     */
    public Builder(RiskyConfigAndroid message) {
      super(message);
      if (message == null) return;
      this.usb_debugging = message.usb_debugging;
      this.developer_mode = message.developer_mode;
      this.lock_screen = message.lock_screen;
      this.encryption = message.encryption;
      this.install_non_market_apps = message.install_non_market_apps;
      this.packages_with_admin = copyPackages(message.packages_with_admin);
    }

    /** Sets this field to the given value, and returns this Builder for fluent access. */
    public Builder usb_debugging(SettingState usb_debugging) {
      this.usb_debugging = usb_debugging;
      return this;
    }

    /** Sets this field to the given value, and returns this Builder for fluent access. */
    public Builder developer_mode(SettingState developer_mode) {
      this.developer_mode = developer_mode;
      return this;
    }

    /** Sets this field to the given value, and returns this Builder for fluent access. */
    public Builder lock_screen(SettingState lock_screen) {
      this.lock_screen = lock_screen;
      return this;
    }

    /** Sets this field to the given value, and returns this Builder for fluent access. */
    public Builder encryption(SettingState encryption) {
      this.encryption = encryption;
      return this;
    }

    /** Sets this field to the given value, and returns this Builder for fluent access. */
    public Builder install_non_market_apps(SettingState install_non_market_apps) {
      this.install_non_market_apps = install_non_market_apps;
      return this;
    }

    /** Sets this field to the given value, and returns this Builder for fluent access. */
    public Builder packages_with_admin(List<AndroidPackage> packages_with_admin) {
      // checkForNulls guards against null elements in the list before the list reaches the
      // message.
      this.packages_with_admin = checkForNulls(packages_with_admin);
      return this;
    }

    @Override
    public RiskyConfigAndroid build() {
      // checkRequiredFields fails while any of the five REQUIRED settings is still null. The
      // package list is REPEATED, so this check leaves it out.
      checkRequiredFields();
      return new RiskyConfigAndroid(this);
    }
  }

}
