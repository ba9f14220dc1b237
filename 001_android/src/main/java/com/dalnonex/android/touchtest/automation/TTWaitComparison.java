package com.dalnonex.android.touchtest.automation;

/**
 * TTWaitComparison holds a test comparison specification.
 * 
 * The comparison specification is one of the following:
 * a) exact (Search for the exact string as shown.)
 * b) glob (Match filename style wildcards, * and ?)
 * c) regexp (Match regular expression with optional prefix. In regular expressions, the stars
 * mean something different from filename style globs.)  
 */
public final class TTWaitComparison {

    private TTWaitComparisonType m_type;

    private String m_expectedValue;
    
    public static enum TTWaitComparisonType {

		EXACT("exact"),
        GLOB("glob"),
        REGULAR_EXPRESSION("regexp");

        private String type;

        private TTWaitComparisonType(String type) {
            this.type = type;
        }

        /**
         * The match is exact and case-sensitive: "regexp" is accepted, but "Regexp" and "EXACT"
         * throw IllegalArgumentException.
         */
        public static TTWaitComparisonType typeFromString(String type) {

        	for (TTWaitComparisonType t : TTWaitComparisonType.values()) {

        		if (t.type.equals(type)) {
        			return t;
				}
			}

			throw(new IllegalArgumentException("Comparison type not recognized."));
        }
    }

    public static TTWaitComparison comparisonWithExactValue(String value) {
    	TTWaitComparison comparison = new TTWaitComparison();

    	comparison.m_type          = TTWaitComparisonType.EXACT;
    	comparison.m_expectedValue = value;

    	return(comparison);
    }

    public static TTWaitComparison comparisonWithSpecification(String specification) {

    	TTWaitComparison comparison = new TTWaitComparison();

    	comparison.initWithSpecification(specification);

    	return(comparison);
    }

    private TTWaitComparison() {
    	super();
    }

    private void initWithSpecification(String specification) {

        int colonPos = specification.indexOf(':');

        if (colonPos >= 0) {

            String typeString = specification.substring(0, colonPos);

            this.m_type          = TTWaitComparisonType.typeFromString(typeString);
            this.m_expectedValue = specification.substring(colonPos + 1);
        } else {

            this.m_type          = TTWaitComparisonType.GLOB;
            this.m_expectedValue = specification;
        }
    }

    public String getExpectedValue() {
    	return(this.m_expectedValue);
    }

    public boolean matchesValue(String value) {

        boolean matches = false;

        switch (this.m_type) {

        	case EXACT:
        		// A null value yields false. A null expected value, as from
        		// comparisonWithExactValue(null), throws NullPointerException.
        		matches = this.m_expectedValue.equals(value);
        		break;
        	case GLOB:
        		matches = false; // Glob matching is not implemented.
        		break;
        	case REGULAR_EXPRESSION:
        		matches = false; // Regular expression matching is not implemented.
        		break;
        	default:
        		throw(new IllegalArgumentException("Comparison type not recognized."));
        }

    	return(matches);
    }

}
