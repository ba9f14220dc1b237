package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTLocator.TTLocationStrategy;

/**
 * Helper class for turning a test xpath locator into a set of parts we can query by
 * <p>
 *
 */
public final class TTLocatorPart {

    private TTLocationStrategy queryBy;
    private String queryValue;
    private String hash;
    private Integer hashIndex;
    private TTLocatorPart hashPart;

    /**
     * Gets a locator part based on the specified String.  The format is
     * <code>&lt;query by&gt;=&lt;value&gt;[&lt;hash index or condition&gt;]</code>.
     * <p>
     * The query by value is the descriptor to query by, e.g. "text", "title", "id", etc.
     * Optionally the "queryBy" value can be omitted, in which case the
     * {@link TTLocationStrategy#DEFAULT} strategy will be used.
     * <p>
     * The hash index is either a number to represent a set item that needs to match (e.g. index
     * value) or a condition part.  The hash index will not be present if the {@link TTLocator} is
     * specified without a filter/index.
     *
     * @param part
     *        The locator part to be mapped to a {@link TTLocatorPart} object
     * @return A new <code>TTLocatorPart</code> object
     */
    public static TTLocatorPart initSimplePartWithString(String part) {
        TTLocatorPart obj = new TTLocatorPart();

        // The value is everything after the first "=", so "text=a=b" keeps "a=b". With no "=", the whole
        // string is the value under DEFAULT. "text=" also splits to one piece and becomes a
        // DEFAULT value of "text=". "=x" gives an empty strategy name, which maps to PARENT_PATH.
        String[] locatorParams = part.split("=");
        if (locatorParams.length > 1) {
            String queryBy = locatorParams[0].toLowerCase();

            obj.queryBy = TTLocationStrategy.locationStrategyFromString(queryBy);
            obj.queryValue = part.substring(locatorParams[0].length() + 1);
        }
        else {
            obj.queryBy = TTLocationStrategy.DEFAULT;
            obj.queryValue = part;
        }
        // Must run after queryValue is set, because it strips the bracket suffix from that value.
        obj.buildHash();

        TTLog.log("SIMPLE PART value:" + obj.queryValue + ", hash:" + obj.hash + ", index:"
                + obj.hashIndex);

        return obj;
    }

    public static TTLocatorPart initPathPartWithString(String part) {
        TTLocatorPart obj = new TTLocatorPart();

        // Path parts always query by class name. A bracket suffix is still parsed into an index or
        // a condition.
        obj.queryBy = TTLocationStrategy.CLASSNAME;
        obj.queryValue = part;
        obj.buildHash();

        TTLog.log("PATH PART value:" + obj.queryValue + ", hash:" + obj.hash + ", index:"
                + obj.hashIndex);

        return obj;
    }

    private TTLocatorPart() {
    }

    // ===================================================================================
    // Accessors
    // ===================================================================================

    public TTLocationStrategy getQueryBy() {
        return queryBy;
    }

    public void setQueryBy(TTLocationStrategy queryBy) {
        this.queryBy = queryBy;
    }

    public String getQueryValue() {
        return queryValue;
    }

    public void setQueryValue(String queryValue) {
        this.queryValue = queryValue;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Integer getHashIndex() {
        return hashIndex;
    }

    public void setHashIndex(Integer hashIndex) {
        this.hashIndex = hashIndex;
    }

    public TTLocatorPart getHashPart() {
        return hashPart;
    }

    public void setHashPart(TTLocatorPart hashPart) {
        this.hashPart = hashPart;
    }

    public boolean hasHash() {
        if (hash != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean hasIndex() {
        // An index and a condition part are never both set by buildHash.
        if (hash != null && hashIndex != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean hasCondition() {
        if (hashPart != null) {
            return true;
        }
        else {
            return false;
        }
    }

    private void buildHash() {
        // Check to see if the queryValue contains a "[]".
        int openBracketPos = queryValue.indexOf('[');
        this.hash = null;
        this.hashIndex = null;
        this.hashPart = null;

        if (openBracketPos >= 0) {
            // Check to see if it also contains a closing bracket.
            int closeBracketPos = queryValue.lastIndexOf(']');

            if (closeBracketPos >= 0) {
                this.hash = queryValue.substring(openBracketPos + 1, closeBracketPos);

                // The hash is either a number (an index) or a condition that is parsed
                // as another simple locator part.
                try {
                    // A signed number such as "-1" becomes an index. An empty "[]" fails here and
                    // becomes a DEFAULT condition part with an empty value.
                    this.hashIndex = Integer.valueOf(hash);
                }
                catch (NumberFormatException ex) {
                    this.hashPart = initSimplePartWithString(hash);
                }

                // Everything from the first '[' on is dropped, including any text after the
                // closing bracket.
                this.queryValue = queryValue.substring(0, openBracketPos); // grab the "root"
            }
            else {
                // Without a closing bracket, the value is kept whole and no hash is set.
                TTLog.log("The query value \"" + queryValue
                        + "\" could not be parsed (has an open bracket, but no closing bracket).");
            }
        }
    }
}
