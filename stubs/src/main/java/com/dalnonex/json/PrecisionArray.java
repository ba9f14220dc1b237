/*
 * Stand-in for the maker's JSON library (com.dalnonex.json): a JSON array that keeps the numbers
 * written to it (the motion-event and gesture data). It hands on to org.json's JSONArray; nested
 * arrays and objects read back as PrecisionArray and JsonObject.
 */
package com.dalnonex.json;

import org.json.JSONArray;
import org.json.JSONException;

public class PrecisionArray extends JSONArray {
  public PrecisionArray() {
  }

  public PrecisionArray(String json) throws JsonException {
    Object value = JsonObject.parse(json);
    if (!(value instanceof JSONArray)) {
      throw new JsonException("Value " + json + " cannot be converted to a JSON array");
    }
    copy((JSONArray) value);
  }

  PrecisionArray(JSONArray from) {
    copy(from);
  }

  private void copy(JSONArray from) {
    for (int i = 0; i < from.length(); i++) {
      super.put(JsonObject.wrapped(from.opt(i)));
    }
  }

  @Override
  public Object get(int index) throws JsonException {
    try {
      return super.get(index);
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }

  @Override
  public double getDouble(int index) throws JsonException {
    try {
      return super.getDouble(index);
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }

  @Override
  public int getInt(int index) throws JsonException {
    try {
      return super.getInt(index);
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }

  @Override
  public long getLong(int index) throws JsonException {
    try {
      return super.getLong(index);
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }

  public PrecisionArray getArray(int index) throws JsonException {
    Object value = get(index);
    if (!(value instanceof PrecisionArray)) {
      throw new JsonException("Value at " + index + " is not a JSON array");
    }
    return (PrecisionArray) value;
  }

  @Override
  public JSONArray put(double value) throws JsonException {
    try {
      return super.put(value);
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }

  @Override
  public JSONArray put(Object value) {
    return super.put(JsonObject.wrapped(value));
  }
}
