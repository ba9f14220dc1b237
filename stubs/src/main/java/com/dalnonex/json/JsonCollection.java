/*
 * Stand-in for the maker's JSON library (com.dalnonex.json): a collection of maps written as a
 * JSON array. It hands on to org.json.
 */
package com.dalnonex.json;

import org.json.JSONArray;

import java.util.Collection;
import java.util.Map;

public class JsonCollection {
  private final Collection<? extends Map<String, ?>> items;

  public JsonCollection(Collection<? extends Map<String, ?>> items) {
    this.items = items;
  }

  @Override
  public String toString() {
    return new JSONArray(items).toString();
  }
}
