package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.locator.ElementLocator.LocatorType;

import java.util.LinkedList;
import java.util.List;

/**
 * Ordered lists of locator types to prefer and to fall back to; a new instance starts enabled.
 */
public class LocatorConfig {
    
    private boolean enabled = false;
    private List<LocatorType> preferredTypes = new LinkedList<LocatorType>();
    private List<LocatorType> fallbackTypes = new LinkedList<LocatorType>();
    private String label = null;
    
    public LocatorConfig() {
        this.setEnabled(true);
        // Entries are appended, so the list runs from ID first to XPATH_FULL last.
        preferredTypes.add(LocatorType.ID);
        preferredTypes.add(LocatorType.PLACEHOLDER);
        preferredTypes.add(LocatorType.XPATH_ID);
        preferredTypes.add(LocatorType.PARENT_PATH);
        preferredTypes.add(LocatorType.TEXT);
        preferredTypes.add(LocatorType.CLASSNAME);
        preferredTypes.add(LocatorType.XPATH_CLASSNAME);
        preferredTypes.add(LocatorType.ACCESSIBILITY_LABEL);
        preferredTypes.add(LocatorType.TAG);
        preferredTypes.add(LocatorType.XPATH_FULL);
        
        // TEXT is in both the preferred and the fallback list.
        fallbackTypes.add(LocatorType.TEXT);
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

    public List<LocatorType> getPreferredTypes() {
        // Returns the list itself, so changes by the caller change this config.
        return preferredTypes;
    }

    public void setPreferredTypes(List<LocatorType> preferredTypes) {
        this.preferredTypes = preferredTypes;
    }

    public List<LocatorType> getFallbackTypes() {
        return fallbackTypes;
    }

    public void setFallbackTypes(List<LocatorType> fallbackTypes) {
        this.fallbackTypes = fallbackTypes;
    }

}
