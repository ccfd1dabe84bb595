/*
 * Immutable value object for the outcome of an enrollment call. It holds ten nullable fields
 * covering the error type, tokens, tenant and device identity, retry delay, enrollment type and
 * dual enrollment code. The nested builder collects the same fields through chained setters and
 * hands them to the constructor in build(). equals and hashCode both take all ten fields into
 * account.
 */
package com.peltara.enrollment.internal;

import com.peltara.enrollment.EnrollmentConfig;

public final class EnrollmentResultImpl extends EnrollmentResult {

  /**
   * Every field may be null; the constructor accepts any combination without checking, so readers
   * must handle null themselves.
   */
  public final EnrollmentResult.ErrorType errorType;
  public final String keymasterToken;
  public final String deviceGuid;
  public final String tenantName;
  public final String tenantGuid;
  public final String accessToken;
  public final String refreshToken;
  public final String retryAfterValue;
  public final EnrollmentConfig.EnrollmentType enrollmentType;
  public final String dualEnrollmentCode;

  /**
   * Argument order must match the order build() passes them in; most parameters are Strings, so
   * swapping two of them would still compile.
   */
  public EnrollmentResultImpl(EnrollmentResult.ErrorType errorType, String keymasterToken,
      String deviceGuid, String tenantName, String tenantGuid, String accessToken,
      String refreshToken, String retryAfterValue,
      EnrollmentConfig.EnrollmentType enrollmentType, String dualEnrollmentCode) {
    this.errorType = errorType;
    this.keymasterToken = keymasterToken;
    this.deviceGuid = deviceGuid;
    this.tenantName = tenantName;
    this.tenantGuid = tenantGuid;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.retryAfterValue = retryAfterValue;
    this.enrollmentType = enrollmentType;
    this.dualEnrollmentCode = dualEnrollmentCode;
  }

  @Override
  public final EnrollmentResult.ErrorType getErrorType() {
    return errorType;
  }

  @Override
  public final String getKeymasterToken() {
    return keymasterToken;
  }

  @Override
  public final String getDeviceGuid() {
    return deviceGuid;
  }

  @Override
  public final String getTenantName() {
    return tenantName;
  }

  @Override
  public final String getTenantGuid() {
    return tenantGuid;
  }

  @Override
  public final String getAccessToken() {
    return accessToken;
  }

  @Override
  public final String getRefreshToken() {
    return refreshToken;
  }

  @Override
  public final String getRetryAfterValue() {
    return retryAfterValue;
  }

  @Override
  public final EnrollmentConfig.EnrollmentType getEnrollmentType() {
    return enrollmentType;
  }

  @Override
  public final String getDualEnrollmentCode() {
    return dualEnrollmentCode;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any EnrollmentResult through its getters, not only this class, so another
    // implementation holding the same ten values counts as equal.
    if (o instanceof EnrollmentResult) {
      EnrollmentResult that = (EnrollmentResult) o;
      // Each field is compared null-safely: two nulls match, a null and a non-null do not, and
      // otherwise the field's equals decides. The first mismatch ends the chain.
      return (this.errorType == null ? that.getErrorType() == null
            : this.errorType.equals(that.getErrorType()))
         && (this.keymasterToken == null ? that.getKeymasterToken() == null
            : this.keymasterToken.equals(that.getKeymasterToken()))
         && (this.deviceGuid == null ? that.getDeviceGuid() == null
            : this.deviceGuid.equals(that.getDeviceGuid()))
         && (this.tenantName == null ? that.getTenantName() == null
            : this.tenantName.equals(that.getTenantName()))
         && (this.tenantGuid == null ? that.getTenantGuid() == null
            : this.tenantGuid.equals(that.getTenantGuid()))
         && (this.accessToken == null ? that.getAccessToken() == null
            : this.accessToken.equals(that.getAccessToken()))
         && (this.refreshToken == null ? that.getRefreshToken() == null
            : this.refreshToken.equals(that.getRefreshToken()))
         && (this.retryAfterValue == null ? that.getRetryAfterValue() == null
            : this.retryAfterValue.equals(that.getRetryAfterValue()))
         && (this.enrollmentType == null ? that.getEnrollmentType() == null
            : this.enrollmentType.equals(that.getEnrollmentType()))
         && (this.dualEnrollmentCode == null ? that.getDualEnrollmentCode() == null
            : this.dualEnrollmentCode.equals(that.getDualEnrollmentCode()));
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Starts from 1000003 and, for each field in declaration order, XORs in the field's hash (0
    // for null), multiplying by 1000003 between fields and letting int arithmetic wrap on
    // overflow. Because of the multiply between steps, moving the same string from deviceGuid to
    // tenantName changes the result even though the set of values is the same.
    int h = 1000003;
    h ^= (errorType == null) ? 0 : this.errorType.hashCode();
    h *= 1000003;
    h ^= (keymasterToken == null) ? 0 : this.keymasterToken.hashCode();
    h *= 1000003;
    h ^= (deviceGuid == null) ? 0 : this.deviceGuid.hashCode();
    h *= 1000003;
    h ^= (tenantName == null) ? 0 : this.tenantName.hashCode();
    h *= 1000003;
    h ^= (tenantGuid == null) ? 0 : this.tenantGuid.hashCode();
    h *= 1000003;
    h ^= (accessToken == null) ? 0 : this.accessToken.hashCode();
    h *= 1000003;
    h ^= (refreshToken == null) ? 0 : this.refreshToken.hashCode();
    h *= 1000003;
    h ^= (retryAfterValue == null) ? 0 : this.retryAfterValue.hashCode();
    h *= 1000003;
    h ^= (enrollmentType == null) ? 0 : this.enrollmentType.hashCode();
    h *= 1000003;
    h ^= (dualEnrollmentCode == null) ? 0 : this.dualEnrollmentCode.hashCode();
    return h;
  }

  /**
   * Mutable collector for the result fields. Fields never set stay null, and each setter returns
   * this same builder so calls can be chained.
   */
  public static final class EnrollmentResultBuilderImpl extends EnrollmentResult.Builder {

    public EnrollmentResult.ErrorType errorType;
    public String keymasterToken;
    public String deviceGuid;
    public String tenantName;
    public String tenantGuid;
    public String accessToken;
    public String refreshToken;
    public String retryAfterValue;
    public EnrollmentConfig.EnrollmentType enrollmentType;
    public String dualEnrollmentCode;
    public EnrollmentResultBuilderImpl() {
    }

    /**
     * Calling a setter again replaces the earlier value, so the last call before build() wins.
     */
    @Override
    public final EnrollmentResult.Builder errorType(EnrollmentResult.ErrorType errorType) {
      this.errorType = errorType;
      return this;
    }
    
    @Override
    public final EnrollmentResult.Builder keymasterToken(String keymasterToken) {
      this.keymasterToken = keymasterToken;
      return this;
    }
    
    @Override
    public final EnrollmentResult.Builder deviceGuid(String deviceGuid) {
      this.deviceGuid = deviceGuid;
      return this;
    }
    
    @Override
    public final EnrollmentResult.Builder tenantName(String tenantName) {
      this.tenantName = tenantName;
      return this;
    }
    
    @Override
    public final EnrollmentResult.Builder tenantGuid(String tenantGuid) {
      this.tenantGuid = tenantGuid;
      return this;
    }
    
    @Override
    public final EnrollmentResult.Builder accessToken(String accessToken) {
      this.accessToken = accessToken;
      return this;
    }
    
    @Override
    public final EnrollmentResult.Builder refreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }
    
    @Override
    public final EnrollmentResult.Builder retryAfterValue(String retryAfterValue) {
      this.retryAfterValue = retryAfterValue;
      return this;
    }
    
    @Override
    public final Builder enrollmentType(EnrollmentConfig.EnrollmentType enrollmentType) {
      this.enrollmentType = enrollmentType;
      return this;
    }
    
    @Override
    public final Builder dualEnrollmentCode(String dualEnrollmentCode) {
      this.dualEnrollmentCode = dualEnrollmentCode;
      return this;
    }

    /**
     * Copies the current field values into a new result, so the builder can keep being changed or
     * reused without affecting results already built.
     */
    @Override
    public final EnrollmentResult build() {
      return new EnrollmentResultImpl(this.errorType, this.keymasterToken, this.deviceGuid,
          this.tenantName, this.tenantGuid, this.accessToken, this.refreshToken,
          this.retryAfterValue, this.enrollmentType, this.dualEnrollmentCode);
    }
  }

}
