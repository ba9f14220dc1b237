/*
 * Bundles the settings for choosing locators: an enabled flag, an ordered list of preferred
 * strategies, a list of fallback strategies, a label, a recursive flag and an action name. The
 * constructor fills both lists with defaults. Every getter returns the field itself, so a caller
 * that edits a returned list changes this config.
 */
package com.dalnonex.android.touchtest.locator;

import java.util.LinkedList;
import java.util.List;

public class LocatorConfig {
    
    /**
     * Starts false, but the constructor sets it to true, so a new config is enabled.
     */
    private boolean enabled = false;
    private List<LocatorStrategy> preferredTypes = new LinkedList<LocatorStrategy>();
    private List<LocatorStrategy> fallbackTypes = new LinkedList<LocatorStrategy>();
    private String label = null;
    private boolean recursive = false;
    private String action = null;
    
    /**
     * The default preference order has ten strategies, with ID first and XPATH_FULL last; TEXT is
     * the only default fallback.
     */
    public LocatorConfig() {
        this.setEnabled(true);
        preferredTypes.add(LocatorStrategy.ID);
        preferredTypes.add(LocatorStrategy.PLACEHOLDER);
        preferredTypes.add(LocatorStrategy.XPATH_ID);
        preferredTypes.add(LocatorStrategy.PARENT_PATH);
        preferredTypes.add(LocatorStrategy.TEXT);
        preferredTypes.add(LocatorStrategy.CLASSNAME);
        preferredTypes.add(LocatorStrategy.XPATH_CLASSNAME);
        preferredTypes.add(LocatorStrategy.ACCESSIBILITY_LABEL);
        preferredTypes.add(LocatorStrategy.TAG);
        preferredTypes.add(LocatorStrategy.XPATH_FULL);
        
        fallbackTypes.add(LocatorStrategy.TEXT);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Whether the fallback types are also looked for among the view's children.
     */
    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * The action the locator is built for, e.g. "tap".
     */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<LocatorStrategy> getPreferredTypes() {
        return preferredTypes;
    }

    /**
     * Stores the given list itself, without copying it; a null argument is kept as is.
     */
    public void setPreferredTypes(List<LocatorStrategy> preferredTypes) {
        this.preferredTypes = preferredTypes;
    }

    public List<LocatorStrategy> getFallbackTypes() {
        return fallbackTypes;
    }

    public void setFallbackTypes(List<LocatorStrategy> fallbackTypes) {
        this.fallbackTypes = fallbackTypes;
    }

}
