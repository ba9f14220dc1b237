/*
 * Lists each locator strategy with the name used for it in locator JSON, and converts between
 * constants and names. Xpath variants carry dotted names such as "xpath.xpath_id": the full form
 * is written as the selected strategy, while getStrategyName strips the prefix to give the key
 * used in the nested xpath map.
 */
package com.dalnonex.android.touchtest.locator;

public enum LocatorStrategy {
	ACCESSIBILITY_LABEL ("accessibilityLabel"),
	CLASSNAME ("classname"),
	DEPRECATED("depricated"),
	DEFAULT("default"),
	FRAME("frame"),
	ID("id"),
	INDEX("index"),
	ISSE("isse"),
	KINDOF("kindof"),
	PARENT_PATH ("parentpath"),
	PATH ("path"),
	PARTIAL_TEXT ("partialText"),
	PLACEHOLDER ("placeholder"),
	MENU_TITLE("menuTitle"),
	TAG("tag"),
	TEXT ("text"),
	TEXT_STARTS_WITH ("textStartsWith"),
	TEXT_ENDS_WITH ("textEndsWith"),
	TITLE("title"),
	TTXPATH("ttxp"),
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

	private LocatorStrategy(String strategyName){
		this.strategyName = strategyName;
	}
	
	public String getStrategyName(){
		return strategyName;
	}
	
	/**
	 * Matches case-insensitively against the stored names; null input throws. An empty string
	 * resolves to XPATH.
	 */
	public static LocatorStrategy getStrategy(String strategyName){
		String name = strategyName.toLowerCase();
		for(LocatorStrategy ls : LocatorStrategy.values()){
			if(ls.getStrategyName().toLowerCase().equals(name)){
				return ls;
			}
		}
		// Short xpath keys such as "xpath_id" match nothing and give UNKNOWN; only the full dotted
		// form resolves.
		return UNKNOWN;
	}
	
	public static String getFullStrategyName(LocatorStrategy locatorStrategy){
		for(LocatorStrategy ls : LocatorStrategy.values()){
			if(ls.equals(locatorStrategy)){
				return ls.getStrategyName();
			}
		}
		// Reached only for null input, since every constant matches itself in the loop.
		return UNKNOWN.strategyName;
	}
	
	public static String getStrategyName(LocatorStrategy locatorStrategy){
		String fullstrategyname = getFullStrategyName(locatorStrategy);
		if(fullstrategyname.contains("xpath.")){
			// E.g. "xpath.xpath_position" becomes "xpath_position"; names without the prefix,
			// including the empty name of XPATH, pass through unchanged.
			return fullstrategyname.substring("xpath.".length());
		}else{
			return fullstrategyname;
		}
	}
}
