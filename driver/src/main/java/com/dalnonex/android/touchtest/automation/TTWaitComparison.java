package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class holding a comparison object for an element property for a wait action.
 * Wait Actions are defined with Touch analytic functions, as follows:
 *   touchTest.wait.text "type:expectedvalue"
 *
 * Supported comparison types are:
 * - exact: An exact text match.
 * - glob: An shell-style glob (wildcard) pattern match.
 * - regexp: A regular expression.
 *
 * If none is specified, it is glob.
 */
public final class TTWaitComparison {
    //===---------------------------------------------------------------------
    // MARK: - Properties
    //===---------------------------------------------------------------------

    /**
     * "Enumeration" of the comparison type.
     */
    public enum TTWaitComparisonType {
        /**
         * Denotes an exact comparison.
         */
        EXACT("exact"),

        /**
         * Denotes a shell-style glob (wildcard) comparison.
         */
        GLOB("glob"),

        /**
         * Denotes an regular expression comparison.
         */
        REGULAR_EXPRESSION("regexp");

        /**
         * Type name.
         */
        private String typeName;

        /**
         * Private constructor for the enum.
         *
         * @param typeName Type name that a {@link TTWaitComparisonType} object identifies.
         */
        private TTWaitComparisonType(String typeName) {
            this.typeName = typeName;
        }

        /*
         * Get the object corresponding to a specific name from a string.
         *
         * @param typeName Type name of the object to create, can be one of:
         * - exact
         * - glob
         * - regexp
         */
        public static TTWaitComparisonType typeFromString(String typeName) {
            // Given type maps to the following: regular expression, glob, exact, throw an exception otherwise.
            for (TTWaitComparisonType type : values())
                if (type.typeName.equals(typeName))
                    return type;

            // Did not find the type: throw an exception    
            throw new IllegalArgumentException("Comparison type not recognized.");
        }
    };

    /**
     * The comparison type.
     */
    private TTWaitComparisonType type;

    /**
     * The expected value.
     */
    private String expectedValue;

    /**
     * Used for character "^" a wildcard might be used.
     */
    private final char startAnchor = '^';

    /**
     * Used for character "$" a wildcard might be used.
     */
    private final char endAnchor = '$';


    //===---------------------------------------------------------------------
    // MARK: - Factory Methods
    //===---------------------------------------------------------------------

    /**
     * Create an exact comparison, where an element property exactly matches the string.
     *
     * @param expectedValue The exact value that the element property must match.
     */
    static public TTWaitComparison comparisonWithExactValue(String expectedValue) {
        TTWaitComparison comparison = new TTWaitComparison();
        comparison.type = TTWaitComparisonType.EXACT;
        comparison.expectedValue = expectedValue;
        return comparison;
    }

    /**
     * Create either an exact, glob or a regular expression comparison, with a specification. If the
     * specification does not include a particular comparison type, a glob comparison is performed.
     * 
     * @param specification The comparison specification.  See the class description for further details.
     */
    static public TTWaitComparison comparisonWithSpecification(String specification) {
        TTWaitComparison comparison = new TTWaitComparison();
        comparison.parseSpecification(specification);
        return comparison;
    }

    // Default private constructor
    private TTWaitComparison() {
    }

    /**
     * Private helper methods to parse the comparison specification.
     *
     * @param specification The comparison specification, the type of comparison is expected to be before the first colon.
     *                      The value to compare is expected to be after the first colon.
     */
    private void parseSpecification(String specification) {
        // The format of specification is type:expectedValue
        // The type can be one of the following: exact, glob, regexp
        int index = specification.indexOf(':');
        // The type is whatever precedes the first colon, so any value containing a colon needs an
        // explicit type: "a:b" asks for type "a" and throws IllegalArgumentException.
        if (index >= 0) {
            String typeName = specification.substring(0, index);
            this.type = TTWaitComparisonType.typeFromString(typeName);
            // Only the first colon splits, so "regexp:a:b" gives the regexp "a:b".
            this.expectedValue = specification.substring(index + 1);
        } else {
            // With no colon the whole specification is a glob, e.g. "abc*" stays "abc*".
            this.type = TTWaitComparisonType.GLOB;
            this.expectedValue = specification;
        }
    }

    /**
     * Returns the expected value for the comparison.
     *
     * @return The expected value for the comparison.
     */
    public String getExpectedValue() {
        return expectedValue;
    }


    //===---------------------------------------------------------------------
    // MARK: - Value comparison methods.
    //===---------------------------------------------------------------------

    /**
     * Check if the passed in value matches the expected value set at creation.
     *
     * @param value The value to check against the expected value.
     * @return Any matching subpart of value, null otherwise.
     */
    public String matchesValue(String value) {
        String matched = null;
        String exp = expectedValue;

        // Both factories set type before returning, so it is never null here.
        switch (type) {
            case EXACT:
                // Return value if exact match.
                if(exp.equals(value)) {
                    matched = value;
                }
                break;
            case GLOB:
                // The glob is converted again on every call; it is not cached.
                exp = globToRegex();
                TTLog.debug("Original expected glob: " +
                    expectedValue + ", is transformed into: " + exp);
                // lack of break after this is intended, we want to fall through.
            case REGULAR_EXPRESSION:
                // No value (a wait's element not found yet) matches nothing, as with EXACT.
                if (value == null) {
                    break;
                }
                // An invalid pattern throws PatternSyntaxException from here. find() accepts a
                // match anywhere in value, so a regexp without ^ and $ can match a substring. The
                // glob form is wrapped in ^ and $, so it must match the whole value.
                Pattern p = Pattern.compile(exp);
                Matcher matcher = p.matcher(value);
                if (matcher.find()) {
                    // Only the matched part of value is returned, so "regexp:\d+" against "id42x"
                    // returns "42". An empty match returns an empty string, not null.
                    matched = matcher.group();
                } else {
                    TTLog.debug("Did not find: " + exp);
                }
                break;
            default:
                // Cannot be reached while the enum has only these three constants.
                throw new IllegalArgumentException("Comparison type not recognized.");
        }

        return matched;
    }

    /**
     * Internal method that converts a glob wildcard to a regular expression.
     *
     * @return glob-wildcard converted to a regular expression string.
     */
    private String globToRegex() {
        // 94 is only an initial capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(94);
        for (int i = 0; i < expectedValue.length(); i++) {
            char ch = expectedValue.charAt(i);

            // If not start anchor add it.
            if (i == 0) {
                if (ch != startAnchor) {
                    sb.append(Character.toString(startAnchor));
                }
            }

            // Other characters match themselves, so regex metacharacters are escaped; a leading '^'
            // and a trailing '$' stay anchors. For example, "a*b" becomes "^a[^/]*b$".
            switch (ch) {
                case '*':
                    // A leading * becomes [^./]*, so the match cannot begin with '.' or '/';
                    // elsewhere * only stops at '/'.
                    if (i == 0)
                        // if first char then we do not want the match to start with a '.' or '/'.
                        sb.append( "[^\\./]*" ); // appends group*/any char -> '[^./]*'
                    else
                        sb.append( "[^/]*" ); // appends group -> '[^/]*'
                    break;
                case '?':
                    // ? follows the same rule as *, but stands for exactly one character.
                    if (i == 0)
                        // if first char then we do not want the match to start with a '.'
                        sb.append( "[^\\./]" ); // appends group/any char -> '[^./]'
                    else
                        sb.append( "[^/]" ); // appends group -> '[^/]'
                    break;
                default:
                    if ("\\.[]{}()+|^$".indexOf(ch) >= 0 && !(i == 0 && ch == startAnchor)
                            && !(i == expectedValue.length() - 1 && ch == endAnchor))
                        sb.append( "\\" );
                    sb.append( Character.toString(ch) );
            }

            // If not end anchor add it.
            if (i == expectedValue.length() - 1) {
                if (ch != endAnchor) {
                    sb.append(Character.toString(endAnchor));
                } else {
                    break;
                }
            }
        }
        return sb.toString();
    }
}
