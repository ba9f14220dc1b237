/*
 * Stand-in for the maker's JSON library (com.dalnonex.json), which has org.json's API.
 * It hands on to org.json.
 */
package com.dalnonex.json;

import org.json.JSONException;

public class JsonException extends JSONException {
  public JsonException(String message) {
    super(message);
  }

  static JsonException of(JSONException e) {
    JsonException result = new JsonException(e.getMessage());
    result.initCause(e);
    return result;
  }
}
