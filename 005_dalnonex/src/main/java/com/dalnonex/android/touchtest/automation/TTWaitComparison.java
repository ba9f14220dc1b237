package com.dalnonex.android.touchtest.automation;

/**
 * Holds a comparison type and the value to compare with. Instances come only from the two static
 * factories below.
 */
public final class TTWaitComparison {

	//	A specification string contains two parts separated by a colon. The first part
	//	defines the type of comparison, the second part gives the value to compare with.
	//	For example:
	//	["exact:Name:Mark"]
	
	//	Type of comparison can be one of the following:
	//	exact			-	Compare the contents of an element with the given string exactly.
	//	glob			-	Compare the contents of an elemenet with the given string which may contain wildcards.
	//	regexp			-	Compare the contents of an element with the given regular expression.

	public static enum TTWaitComparisonType {
		//	Compare the contents of an element with another given string exactly.
		EXACT("exact"),
		
		//	Compare the contents of an elemenet with another given string which may contain wildcards.
		GLOB("glob"),
		
		//	Compare the contents of an element with another given regular expression.
		REGULAR_EXPRESSION("regexp");
		
		private String type;
		
		private TTWaitComparisonType(String type) {
			this.type = type;
		}
		
		public static TTWaitComparisonType typeFromString(String type) {
			//	Return the one of the TTWaitComparisonType enums that matches the given type.
			
			for (TTWaitComparisonType t : values()) {
				//	See if this enum matches the given type string.
				if (t.type.equals(type)) {
					//	Return the enum that matches the type string.
					return t;
				}	//	if (t.type.equals(type))
			}	//	for (TTWaitComparisonType t : values())
			
			// Reached for any string that is not exactly "exact", "glob" or "regexp", including
			// null and different letter case. An unknown prefix therefore fails rather than
			// falling back to glob.
			throw new IllegalArgumentException("Comparison type not recognized.");
		}	//	public static TTWaitComparisonType typeFromString(String type)
	}	//	public static enum TTWaitComparisonType
	
	private TTWaitComparisonType m_type;
	private String m_expectedValue;
	
	public static TTWaitComparison comparisonWithExactValue(String exactValue) {
		//	Create empty TTWaitComparison and set the exact value to compare with.
		TTWaitComparison cmp = new TTWaitComparison();
		
		cmp.m_type = TTWaitComparisonType.EXACT;
		cmp.m_expectedValue = exactValue;
		
		return cmp;
	}	//	public static TTWaitComparison comparisonWithExactValue(String exactValue)

	public static TTWaitComparison comparisonWithSpecification(String spec) {
		TTWaitComparison cmp = new TTWaitComparison();
		cmp.initWithSpecification(spec);
		return cmp;
	}	//	public static TTWaitComparison comparisonWithSpecification(String spec)
	
	private TTWaitComparison() {
		//	private so calling code must use one of the static construction methods
	}	//	private TTWaitComparison()

	private void initWithSpecification(String spec) {
		//	Parse the spec, looking for a colon separating the type and the value.
		int colonPos = spec.indexOf(':');
		// Only the first colon splits the spec, so the value may contain colons: "exact:Name:Mark"
		// gives type "exact" and value "Name:Mark". A spec starting with a colon has an empty type
		// and throws.
		if (colonPos >= 0) {
			String typeString = spec.substring(0, colonPos);
			m_type = TTWaitComparisonType.typeFromString(typeString);
			m_expectedValue = spec.substring(colonPos + 1);
		} else {
			//	Default to a glob if there's no colon.
			m_type = TTWaitComparisonType.GLOB;
			// With no colon, the whole spec becomes the expected value.
			m_expectedValue = spec;
		}
	}

	public String getExpectedValue() {
		return m_expectedValue;
	}
	
	public boolean matchesValue(String value) {
		switch (m_type) {
			case EXACT:
				// A null value gives false. A null expected value makes this call throw.
				return m_expectedValue.equals(value);
			case GLOB:
				return false;
			case REGULAR_EXPRESSION:
				return false;
			default:
				throw new IllegalArgumentException("Comparison type not recognized.");
		}
	}
}
