package com.peltara.identityprotectionhostedcore.internal;

import com.google.gson.Gson;
import com.peltara.identityprotectionhostedcore.IdProHostedCoreError;
import com.peltara.identityprotectionhostedcore.IdProHostedCoreErrorResponse;

import kotlin.text.Charsets;

public final class ErrorResponseParser {

  /**
   * A null body gives an error with neither a parsed response nor raw text. A body that fails to
   * parse is kept as UTF-8 text instead.
   */
  public static IdProHostedCoreError parseError(Integer code, byte[] body) {
    String raw = null;
    IdProHostedCoreErrorResponse response = null;
    if (body != null) {
      try {
        response = new Gson().fromJson(new String(body, Charsets.UTF_8), IdProHostedCoreErrorResponse.class);
      } catch (Exception e) {
        raw = new String(body, Charsets.UTF_8);
      }
    }
    // the first constructor argument is left to its default value
    return new IdProHostedCoreError(null, code, raw, response, 1, null);
  }
}
