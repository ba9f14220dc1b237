package com.dalnonex.android.touchtest.locator;

public enum LocatorStrategy {
    
    ACCESSIBILITY_LABEL("accessibilityLabel"),
    CLASSNAME("classname"),
    DEPRECATED("depricated"),
    DEFAULT("default"),
    FRAME("frame"),
    ID("id"),
    INDEX("index"),
    ISSE("isse"),
    KINDOF("kindof"),
    PARENT_PATH("parentpath"),
    PATH("path"),
    PARTIAL_TEXT("partialText"),
    PLACEHOLDER("placeholder"),
    TAG("tag"),
    TEXT("text"),
    TEXT_STARTS_WITH("textStartsWith"),
    TEXT_ENDS_WITH("textEndsWith"),
	TITLE("title"),
    TTXPATH("ttxp"),
    /**
     * An empty strategy name matches XPATH, because getStrategy compares names exactly apart from
     * case.
     */
    XPATH(""),
    XPATH_1("xpath.xpath_1"),
    XPATH_ID("xpath.xpath_id"),
    XPATH_CLASSNAME("xpath.xpath_classname"),
    XPATH_FULL("xpath.xpath_full"),
    LINK("link"),
	NAME("name"),
	TAGNAME("tagname"),    
	UNKNOWN("unknown"),
	
    XPATH_POS("xpath.xpath_position");
	private String strategyName;
	
	/**
	 * Instantiates a new {@link LocatorStrategy}
	 * 
	 * @param name the name
	 */
	LocatorStrategy(String name){
		strategyName = name;
	}
	
	
	/**
	 * Returns the strategy name.
	 *
	 * @return strategyName
	 */
	public String getStrategyName(){	
		return strategyName;
	}
	
	
	/**
	 * Returns the strategy from the given strategy name.
	 * 
	 * @param fullStrategyName the full name of a locator strategy. may contain the "xpath." prefix. Not case sensitive.
	 * @return a {@link LocatorStrategy} 
	 */
	public static LocatorStrategy getStrategy(String fullStrategyName){
		// A null name throws NullPointerException. A name that matches no constant gives UNKNOWN.
		String toLowerCase = fullStrategyName.toLowerCase();
		for(LocatorStrategy value: LocatorStrategy.values()){
			if(value.getStrategyName().equalsIgnoreCase(toLowerCase)){
				return value;
			}
		}
		return LocatorStrategy.UNKNOWN;
	}

	/**
	 * Returns the full strategy name.
	 * @param strategy
	 * @return fullStrategyName
	 */
	public static String getFullStrategyName(LocatorStrategy strategy){
		// A null strategy equals no constant, so the result is "unknown".
		for(LocatorStrategy value: LocatorStrategy.values()){
			if(value.equals(strategy)){
				return value.getStrategyName();
			}
		}
		return LocatorStrategy.UNKNOWN.strategyName;
	}

	/**
	 * Returns the strategy name from a given strategy.
	 * 
	 * @param strategy
	 * @return strategyName
	 */
	public static String getStrategyName(LocatorStrategy strategy) {
	    String fullStrategyName = getFullStrategyName(strategy);
	    String strategyPrefix = "xpath.";
	    // The first six characters are cut whenever the name contains "xpath.", e.g.
	    // "xpath.xpath_id" becomes "xpath_id".
	    if(fullStrategyName.contains(strategyPrefix)){
	      return fullStrategyName.substring(strategyPrefix.length());
	    }
	    return fullStrategyName;
	  }
}
