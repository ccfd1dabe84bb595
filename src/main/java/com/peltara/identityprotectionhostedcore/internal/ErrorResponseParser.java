/*
 * Wraps an HTTP error into an IdProHostedCoreError whose reason is always SERVER_ERROR. It carries
 * the status code and either the body parsed as JSON or, if parsing throws, the raw UTF-8 text.
 */
package com.peltara.identityprotectionhostedcore.internal;

import com.google.gson.Gson;
import com.peltara.identityprotectionhostedcore.IdProHostedCoreError;
import com.peltara.identityprotectionhostedcore.IdProHostedCoreErrorResponse;
import com.peltara.identityprotectionhostedcore.IdProHostedCoreFailureReason;

import kotlin.text.Charsets;

public final class ErrorResponseParser {

  public IdProHostedCoreError parseError(Integer code, byte[] body) {
    String raw = null;
    IdProHostedCoreErrorResponse response = null;
    // A null body leaves both the raw text and the parsed response null.
    if (body != null) {
      try {
        response = new Gson().fromJson(new String(body, Charsets.UTF_8), IdProHostedCoreErrorResponse.class);
      } catch (Exception e) {
        raw = new String(body, Charsets.UTF_8);
      }
    }
    return new IdProHostedCoreError(IdProHostedCoreFailureReason.SERVER_ERROR, code, raw, response);
  }
}
