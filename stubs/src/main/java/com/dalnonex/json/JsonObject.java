/*
 * Stand-in for the maker's JSON library (com.dalnonex.json), which has org.json's API.
 * It hands on to org.json; nested objects and arrays read back as JsonObject and PrecisionArray.
 */
package com.dalnonex.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.Map;

public class JsonObject extends JSONObject {
  public JsonObject(String json) throws JsonException {
    Object value = parse(json);
    if (!(value instanceof JSONObject)) {
      throw new JsonException("Value " + json + " cannot be converted to a JSON object");
    }
    copy((JSONObject) value);
  }

  public JsonObject(Map<?, ?> map) {
    copy(new JSONObject(map));
  }

  JsonObject(JSONObject from) {
    copy(from);
  }

  private void copy(JSONObject from) {
    Iterator<String> keys = from.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      try {
        super.put(key, wrapped(from.opt(key)));
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  static Object parse(String json) throws JsonException {
    try {
      return new JSONTokener(json).nextValue();
    } catch (JSONException e) {
      throw JsonException.of(e);
    } catch (NullPointerException e) {
      throw new JsonException("No JSON text");
    }
  }

  static Object wrapped(Object value) {
    if (value instanceof JSONObject && !(value instanceof JsonObject)) {
      return new JsonObject((JSONObject) value);
    }
    if (value instanceof JSONArray && !(value instanceof PrecisionArray)) {
      return new PrecisionArray((JSONArray) value);
    }
    return value;
  }

  @Override
  public Object get(String name) throws JsonException {
    try {
      return super.get(name);
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }

  @Override
  public String getString(String name) throws JsonException {
    try {
      return super.getString(name);
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }

  @Override
  public JSONObject put(String name, Object value) throws JsonException {
    try {
      return super.put(name, wrapped(value));
    } catch (JSONException e) {
      throw JsonException.of(e);
    }
  }
}
