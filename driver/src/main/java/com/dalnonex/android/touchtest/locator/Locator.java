/*
 * Holds how one UI element is located: a selected strategy plus name-to-value maps, with xpath
 * variants kept apart from the other strategies. A Locator is built from a JSON string through
 * parseLocator and fromJson, from a raw legacy string, or step by step by putLocatorValue while
 * recording against a View. Reads go through getLocatorValue, getValueFor and toLocatorList.
 * toJsonString writes the same shape of selected, locators and nested xpath that fromJson reads.
 * Map keys are the short names from LocatorStrategy.getStrategyName, so every read and write must
 * use that same conversion.
 */
package com.dalnonex.android.touchtest.locator;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Locator {
  public static final String INTERNAL_XPATH_ID = "__internal_xpath_id__";
	
  /**
   * Starts as UNKNOWN so that the first putLocatorValue call can pick the strategy.
   */
  private LocatorStrategy strategy = LocatorStrategy.UNKNOWN;
  private Map<String, String> locators = new HashMap<String, String>();
  /**
   * Keyed by short xpath names, e.g. XPATH_ID is stored under "xpath_id" and plain XPATH under the
   * empty string.
   */
  private Map<String, String> xpathLocators = new HashMap<String, String>();
  private View view;
  private View anchorView;
  private String description;
  /**
   * Only set by fromRawValue; fromJson and putLocatorValue never fill it.
   */
  String rawValue;

  public static Locator fromRawValue(String rawValue){
    Locator locator = new Locator();
    locator.strategy = LocatorStrategy.DEPRECATED;
    locator.rawValue = rawValue;
    return locator;
  }

  public static Locator parseLocator(String locator){
    // Only input beginning with "{" is tried as JSON; null or any other text becomes a DEPRECATED
    // raw locator, and a JSON parse failure falls back the same way after logging.
    if (locator != null && locator.startsWith("{")) {
      try{
        return fromJson(locator);
      }catch(Exception e){
        TTLog.log("Invalid JSON string received as locator value: " + locator);
        return fromRawValue(locator);
      }
    } else {
      return fromRawValue(locator);
    }
  }

  @SuppressWarnings("unchecked")
  protected static Locator fromJson(String json) throws com.dalnonex.json.JsonException{
    com.dalnonex.json.JsonObject jsonObj = new com.dalnonex.json.JsonObject(json);
    String selected = jsonObj.optString("selected");

    Locator locator = new Locator();
    // A "selected" name that matches no strategy gives UNKNOWN.
    locator.setStrategy(LocatorStrategy.getStrategy(selected));

    // The "locators" member is read as a string and then parsed again as its own object.
    com.dalnonex.json.JsonObject locatorsJSON = new com.dalnonex.json.JsonObject(jsonObj.optString("locators"));
    Iterator<String> keyset = locatorsJSON.keys();	 

    while(keyset.hasNext()){
      String key = keyset.next();
      // The "xpath" key, in any letter case, holds a nested object whose entries fill
      // xpathLocators; every other key is copied into locators unchanged.
      if(key.equalsIgnoreCase("xpath")){
        com.dalnonex.json.JsonObject xpathjson = new com.dalnonex.json.JsonObject(locatorsJSON.optString(key));
        Iterator<String> xpathkeys = xpathjson.keys();
        while(xpathkeys.hasNext()){
          String xpathkey = xpathkeys.next();
          String xpathvalue = xpathjson.optString(xpathkey);
          locator.xpathLocators.put(xpathkey, xpathvalue);
        }
      }else{
        String keyvalue = locatorsJSON.optString(key);
        locator.locators.put(key, keyvalue);
      }
    }
    return locator;
  }

  public void putLocatorValue(View view, String locatorValue, LocatorStrategy strategy) {
    if(strategy == LocatorStrategy.TEXT){
      // For TEXT, a value carrying a "text=" prefix is cut to what follows it, e.g. "text=OK"
      // splits into "" and "OK" and keeps "OK"; without the prefix the value is kept whole.
      String[] split = locatorValue.split(LocatorStrategy.getStrategyName(strategy) + "=");
      if(split.length>1){ 
        locatorValue = split[1];
        TTLog.log("DEBUG locatorValue[1] " + split[1]);
      }
    }

    // Only the first strategy stored on a fresh locator becomes the selected one; later calls just
    // add values.
    if(this.strategy == LocatorStrategy.UNKNOWN){
      this.strategy = strategy;
    }

    switch(strategy){
    case XPATH:
    case XPATH_1:
    case XPATH_ID:
    case XPATH_CLASSNAME:
    case XPATH_FULL:
    case XPATH_POS:
      xpathLocators.put(LocatorStrategy.getStrategyName(strategy), locatorValue);
      break;
    default:
      locators.put(LocatorStrategy.getStrategyName(strategy), locatorValue);
    }	

    // Each call replaces the associated view with the one just passed.
    setView(view);
  }

  public void setStrategyLocator(View view, String locatorValue, LocatorStrategy strategy) {
    putLocatorValue(view, locatorValue, strategy);
    // Overrides the selected strategy even if an earlier call already chose one.
    this.strategy = strategy;
  }
	
  /**
   * False for the broad strategies CLASSNAME, XPATH and XPATH_FULL and for UNKNOWN; true for every
   * other strategy, DEPRECATED included.
   */
  public boolean isSpecificStrategy(){
    return (strategy!=LocatorStrategy.CLASSNAME
        && strategy!=LocatorStrategy.XPATH
        && strategy!=LocatorStrategy.XPATH_FULL
        && strategy!=LocatorStrategy.UNKNOWN);
  }
	
  public boolean hasLocatorFor(LocatorStrategy strategy){
    // Checks only the non-xpath map, so an xpath strategy returns false here.
    return locators.containsKey(LocatorStrategy.getStrategyName(strategy));
  }
	
  public String getLocatorValue() {
    // DEPRECATED, DEFAULT, ISSE and the xpath variants return the bare value; every other strategy
    // returns "name=value", e.g. ID holding "btn" gives "id=btn", and a missing value yields
    // "id=null".
    switch(strategy){
    case DEPRECATED:
      return rawValue;
    case DEFAULT:
    case ISSE:
      return locators.get(LocatorStrategy.getStrategyName(strategy));
    case XPATH:
    case XPATH_1:
    case XPATH_ID:
    case XPATH_CLASSNAME:
    case XPATH_FULL:
    case XPATH_POS:
      return xpathLocators.get(LocatorStrategy.getStrategyName(strategy));
    default:
      String value = locators.get(LocatorStrategy.getStrategyName(strategy));
      return new String(LocatorStrategy.getStrategyName(strategy)+"="+value);
    }	
  }

  public String toJsonString(){
    Map<String, Object> details = new HashMap<String, Object>();
    details.putAll(locators);
    // The nested xpath object takes the "xpath" key, replacing any plain entry of the same name.
    details.put("xpath", new JSONObject(xpathLocators));

    switch(strategy){
    // Raw locators are returned as their original string, not as JSON.
    case DEPRECATED:
      return getLocatorValue();
    default:
      // Uses the full name so xpath variants keep their "xpath." prefix, e.g. "xpath.xpath_id",
      // which getStrategy resolves back when fromJson reads it.
      String strategyname = LocatorStrategy.getFullStrategyName(strategy);
      Map<String, Object> locatorDetails = new HashMap<String, Object>();
      locatorDetails.put("selected", strategyname);
      locatorDetails.put("locators", new JSONObject(details));

      try {
        return new JSONObject(locatorDetails).toString();
      } catch (Exception e) {
        TTLog.log("Unable to convert Locator object to JSON string.", e);
        // On failure the caller still gets a usable locator string.
        return getLocatorValue();
      }
    }
  }

  public List<String> toLocatorList(){
    List<String> locatorList = new ArrayList<String>();
    // Order follows HashMap iteration and is unspecified; plain entries are written as
    // "name=value", while xpath entries below are added as bare expressions.
    for(Map.Entry<String, String> value : locators.entrySet()){
      String strategyname = value.getKey();
      String keyvalue = value.getValue();
      locatorList.add(new String(strategyname + "=" + keyvalue));
    }
    for(Map.Entry<String, String> value : xpathLocators.entrySet()){
      locatorList.add(value.getValue());
    }
    return locatorList;
  }

  public String getValueFor(LocatorStrategy locatorStrategy){
    if(locatorStrategy==LocatorStrategy.DEPRECATED){
      // Reads rawValue, which must be non-null, whatever strategy is selected; exactly one "="
      // yields the right side, e.g. "id=btn" gives "btn", while "a=b=c" or a value with no "=" is
      // returned whole.
      String[] split = rawValue.split("=");
      if(split.length == 2){
        return split[1];
      }else{
        return rawValue;
      }
    }else{
      if(isXpathStrategy(locatorStrategy)){
        return xpathLocators.get(LocatorStrategy.getStrategyName(locatorStrategy));
      }else{
        return locators.get(LocatorStrategy.getStrategyName(locatorStrategy));
      }
    }
  }

  /**
   * Must list the same xpath variants as the switches in putLocatorValue and getLocatorValue, or
   * values would be looked up in the wrong map.
   */
  private boolean isXpathStrategy(LocatorStrategy strategy){
    switch(strategy){
    case XPATH:
    case XPATH_1:
    case XPATH_ID:
    case XPATH_CLASSNAME:
    case XPATH_FULL:
    case XPATH_POS:
      return true;
    default:
      return false;
    }	
  }
  public LocatorStrategy getStrategy() {
    return strategy;
  }

  public void setStrategy(LocatorStrategy strategy) {
    this.strategy = strategy;
  }

  /**
   * Returns the live map, so changes made by the caller alter this locator.
   */
  public Map<String, String> getLocators() {
    return locators;
  }

  public void setLocators(Map<String, String> locators) {
    this.locators = locators;
  }

  public Map<String, String> getXpathLocators() {
    return xpathLocators;
  }

  public void setXpathLocators(Map<String, String> xpathLocators) {
    this.xpathLocators = xpathLocators;
  }

  public View getView() {
    return view;
  }

  public void setView(View view) {
    this.view = view;
  }

  public View getAnchorView() {
    return anchorView;
  }

  public void setAnchorView(View anchorView) {
    this.anchorView = anchorView;
  }

  public void setDescription(String description){
    this.description = description;
  }

  public String getDescription(){
    return this.description;
  }
}
