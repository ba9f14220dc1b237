/*
 * Holds one UI element's locators, keyed by type, plus the view they were recorded for, and
 * converts them to and from JSON and "type=value" strings. addLocator and setLocator file each
 * value under the key typeToKey gives its type, sending the four xpath types to a separate map.
 * The selected type decides which entry getValue and toJson use and what isSpecific reports.
 * fromJson and toJson share a layout: a "selected" key and a "locators" object whose "xpath"
 * member nests the xpath map, with typeToKey and parseType translating between enum values and
 * those keys.
 */
package com.dalnonex.android.touchtest.locator;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ElementLocator {
    public static final String XPATH_ID_KEY = "__internal_xpath_id__";
    
    /**
     * Starts as UNKNOWN so that the first addLocator call picks the selected type; fromDeprecated,
     * fromJson, setLocator and setType assign it directly instead.
     */
    private LocatorType type = LocatorType.UNKNOWN;
    /**
     * Non-xpath values keyed by typeToKey, e.g. "id" to "login"; TEXT and TITLE both use the key
     * "text", so a later value of either replaces the earlier one.
     */
    private Map<String, String> locators = new HashMap<String, String>();
    
    /**
     * Xpath locators, kept apart from the other locators; holds one value per xpath type.
     */
    private Map<String, String> xpathLocators = new HashMap<String, String>();
    
    /**
     * Overwritten by every addLocator call, so it holds the view passed most recently.
     */
    private View view;
    private View parentView;
    
    /**
     * typeToKey and parseType are not exact inverses: TITLE shares the key "text" and comes back
     * as TEXT, while DEFAULT, XPATH and DEPRECATED come back as UNKNOWN.
     */
    public static enum LocatorType {
        KINDOF,
          
        CLASSNAME, 
        
        PARENT_PATH,
        
        PATH,
        
        PARTIAL_TEXT,
        
        TEXT_STARTS_WITH,
        
        TEXT_ENDS_WITH,
        
        TEXT, 
        
        TITLE,
        
        INDEX,
        
        PLACEHOLDER,
        
        ID,
        
        ACCESSIBILITY_LABEL,
        
        TAG,
        
        FRAME,
        
        DEFAULT,
        
        XPATH,
        XPATH_ID,
        XPATH_CLASSNAME,
        XPATH_FULL,
        
        TTXPATH,
        
        DEPRECATED, // only created by fromDeprecated, never parsed from json
        
        UNKNOWN;
    }
    
    /**
     * Both locator maps stay empty, so hasLocator is false for every type and getLocatorStrings
     * returns an empty list.
     */
    public static ElementLocator fromDeprecated(String locatorString) {
        ElementLocator locator = new ElementLocator();
        locator.type = LocatorType.DEPRECATED;
        locator.deprecatedLocator = locatorString;
        return locator;
    }
    
    /**
     * Parses JSON holding a "selected" type key and a "locators" object;
     * the "xpath" entry of "locators" is an object with the xpath locators.
     */
    public static ElementLocator fromJson(String json) throws JSONException {
        ElementLocator locator = new ElementLocator();
        JSONObject root = new JSONObject(new JSONTokener(json));
        // A "selected" name that parseType does not know leaves the type UNKNOWN, so a later
        // addLocator call will choose it.
        LocatorType type = parseType(root.getString("selected"));
        locator.setType(type);
        // The "locators" value is read as a string and parsed as a second JSON document; getString
        // throws JSONException if either key is missing.
        String locs = root.getString("locators");
        
        JSONObject locsObj = new JSONObject(new JSONTokener(locs));
        Iterator<?> keys = locsObj.keys();
        String xpathString = null;
        while(keys.hasNext()) {
            String key = (String)keys.next();
            // Matched case-insensitively, so "XPATH" also counts; every other key is copied
            // unchanged into locators, even keys parseType would not recognize.
            if (key.equalsIgnoreCase("xpath")) {
                xpathString = locsObj.getString(key);
            } else {
                locator.locators.put(key, locsObj.getString(key));
            }
        }
        if (xpathString != null) {
            // The xpath value is parsed as its own JSON object and each of its members is copied
            // under its own name.
            JSONObject xpathObj = new JSONObject(new JSONTokener(xpathString));
            keys = xpathObj.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                locator.xpathLocators.put(key, xpathObj.getString(key));
            }
        }
        
        return locator;
    }
    
    /**
     * For TEXT, a "type=value" string is reinterpreted first: addLocator(v, "id=login", TEXT)
     * stores "login" under "id" with type ID. Only the piece between the first and second '=' is
     * kept, so "id=a=b" stores "a". Any earlier value under the same key is replaced.
     */
    public void addLocator(View view, String locator, LocatorType type) {
        if (type == LocatorType.TEXT) {
            String[] pieces = locator.split("=");
            if (pieces.length > 1) {
                type = parseType(pieces[0]);
                locator = pieces[1];
            }
        }
        
        // only set the type if still unknown, so the first locator added stays selected
        if (this.type == LocatorType.UNKNOWN) {
            this.type = type;
        }
        switch(type) {
            case XPATH:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
                this.xpathLocators.put(ElementLocator.typeToKey(type), locator);
                break;
            default:
                this.locators.put(ElementLocator.typeToKey(type), locator);
                break;
        }
        this.setView(view);
    }
    
    /**
     * Unlike addLocator, the given type becomes selected even when another type was already
     * chosen.
     */
    public void setLocator(View view, String locator, LocatorType type) {
        addLocator(view, locator, type);
        
        // make this locator the selected one
        this.type = type;
    }
    
    /**
     * False for CLASSNAME, XPATH, XPATH_FULL and UNKNOWN, and true for every other type, including
     * TEXT and DEPRECATED.
     */
    public boolean isSpecific() {
        return type != LocatorType.CLASSNAME && type != LocatorType.XPATH_FULL && type != LocatorType.UNKNOWN && type != LocatorType.XPATH;
    }
    
    /**
     * Looks only in the non-xpath map, so values addLocator stored under an xpath type are not
     * found here.
     */
    public boolean hasLocator(LocatorType t) {
        if (locators.containsKey(typeToKey(t))) return true;
        return false;
    }
    
    /**
     * Xpath types return the stored value bare, and other types prefix it with their key, e.g. ID
     * holding "login" gives "id=login". A missing non-xpath value concatenates as the text "null",
     * e.g. "id=null".
     */
    public String getValue() {
        switch(this.type) {
            case XPATH:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
                return this.xpathLocators.get(typeToKey(type));
            case DEPRECATED:
                // already a complete locator string, returned without a key
                return this.deprecatedLocator; 
            default:
                // return in form 'type=value'
                String v = locators.get(typeToKey(type));
                return new String(ElementLocator.typeToKey(type) + "=" + v);
        }
    }

    
    /**
     * Non-xpath entries go at the top level of "locators" and the xpath map goes in as a nested
     * "xpath" object; xpath types get an "xpath." prefix in "selected", e.g. XPATH_ID gives
     * "xpath.xpath_id".
     */
    public String toJson() {
        Map<String, Object> all = new HashMap<String, Object>();
        all.putAll(this.locators);
        all.put("xpath", this.xpathLocators);
        
        String selected = null;
        switch(this.type) {
            case XPATH:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
                selected = new String("xpath." + typeToKey(type));
                break;
            default:
                selected = ElementLocator.typeToKey(type);
                break;
        }
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("selected", selected);
        jsonMap.put("locators", all);
        
        // the map above is serialized in the form fromJson reads
        return new JSONObject(jsonMap).toString();
    }
    
    /**
     * Non-xpath entries come out as "key=value" and xpath entries as bare values, with all
     * non-xpath ones first; order within each group follows HashMap iteration and is unspecified.
     */
    public List<String> getLocatorStrings() {
        List<String> strings = new ArrayList<String>();
        
        Iterator<?> it = locators.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            String str = new String(key + "=" + value);
            strings.add(str);
        }
        
        it = xpathLocators.entrySet().iterator();
        while(it.hasNext()) {  
            Map.Entry<String, String> pairs = (Map.Entry)it.next();
            strings.add(pairs.getValue());
        }
        
        return strings;
    }

    /**
     * Gives the map and JSON key for a type; DEFAULT, XPATH and UNKNOWN fall to the default branch
     * and get an empty key.
     */
    public static String typeToKey(LocatorType type) {
        switch(type) {
            case KINDOF: return "kindof";
            case CLASSNAME: return "classname";
            case PARENT_PATH: return "parentpath";
            case PATH: return "path";
            case PARTIAL_TEXT: return "partialText";
            case TEXT_STARTS_WITH: return "textStartsWith";
            case TEXT_ENDS_WITH: return "textEndsWith";
            case TEXT: return "text";
            case TITLE: return "text";
            case INDEX: return "index";
            case PLACEHOLDER: return "placeholder";
            case ID: return "id";
            case ACCESSIBILITY_LABEL: return "accessibilityLabel";
            case TAG: return "tag";
            case FRAME: return "frame";
            case XPATH_ID: return "xpath_id";
            case XPATH_CLASSNAME: return "xpath_classname";
            case XPATH_FULL: return "xpath_full";
            case TTXPATH: return "ttxp";
            case DEPRECATED: return "deprecated";
            default: return "";
        }
    }
    
    /**
     * Case-insensitive, so "PartialText" gives PARTIAL_TEXT; anything unlisted, such as "title",
     * "xpath" or "deprecated", gives UNKNOWN. A null argument throws NullPointerException at
     * toLowerCase.
     */
    public static LocatorType parseType(String str) {
        str = str.toLowerCase();
        if (str.equalsIgnoreCase("classname")) return LocatorType.CLASSNAME;
        if (str.equalsIgnoreCase("text")) return LocatorType.TEXT;
        if (str.equalsIgnoreCase("parentpath")) return LocatorType.PARENT_PATH;
        if (str.equalsIgnoreCase("path")) return LocatorType.PATH;
        if (str.equalsIgnoreCase("partialtext")) return LocatorType.PARTIAL_TEXT;
        if (str.equalsIgnoreCase("textstartswith")) return LocatorType.TEXT_STARTS_WITH;
        if (str.equalsIgnoreCase("textendswith")) return LocatorType.TEXT_ENDS_WITH;
        if (str.equalsIgnoreCase("placeholder")) return LocatorType.PLACEHOLDER;
        if (str.equalsIgnoreCase("kindof")) return LocatorType.KINDOF;
        if (str.equalsIgnoreCase("accessibilitylabel")) return LocatorType.ACCESSIBILITY_LABEL;
        if (str.equalsIgnoreCase("id")) return LocatorType.ID;
        if (str.equalsIgnoreCase("index")) return LocatorType.INDEX;
        if (str.equalsIgnoreCase("tag")) return LocatorType.TAG;
        if (str.equalsIgnoreCase("ttxp")) return LocatorType.TTXPATH;
        
        if (str.equalsIgnoreCase("xpath_full")) return LocatorType.XPATH_FULL;
        if (str.equalsIgnoreCase("xpath_id")) return LocatorType.XPATH_ID;
        if (str.equalsIgnoreCase("xpath_classname")) return LocatorType.XPATH_CLASSNAME;
        if (str.equalsIgnoreCase("frame")) return LocatorType.FRAME;
        
        return LocatorType.UNKNOWN;
    }
    
    // set by fromDeprecated, returned as is by getValue
    String deprecatedLocator;
    
    public LocatorType getType() {
        return type;
    }

    public void setType(LocatorType type) {
        this.type = type;
    }

    /**
     * Returns the live map, so changes made by the caller alter this locator.
     */
    public Map<String, String> getLocators() {
        return locators;
    }

    /**
     * Stores the caller's map itself rather than copying its entries.
     */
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

    public View getParentView() {
        return parentView;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }
}
