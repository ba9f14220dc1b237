/*
 * Turns a locator string into a prefix and a list of QueryPart pieces, choosing the form by how
 * the string starts. Strings beginning with "//" or "xpath=" become one XPATH part holding the
 * xpath text. "ttxp=" strings become one CLASSNAME part per "//"-separated step, with the prefix
 * "//". Anything else goes to QueryPart.parse as a single "type=value" part, and the original
 * string is kept alongside the parts.
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;

import java.util.LinkedList;
import java.util.List;

public class ParsedLocator {

    /**
     * Null for xpath and plain locators, and "//" for ttxp ones.
     */
    private String prefix;
    private String locatorString;
    /**
     * Filled in order by parse: one part per step for ttxp, otherwise a single part.
     */
    private List<QueryPart> queryParts = new LinkedList<QueryPart>();

    public static ParsedLocator parse(String locatorString) {
        TTLog.log("Locator (1): " + locatorString);
        ParsedLocator value = new ParsedLocator();
        value.setLocatorString(locatorString);
        if (locatorString.startsWith("//")) {
            value.setPrefix(null);
            QueryPart qp = QueryPart.ofXpath(locatorString);
            if (qp != null) {
                value.addQueryPart(qp);
            }
            return value;
        }
        if (locatorString.startsWith("xpath=")) {
            // The limit of 2 keeps '=' signs inside the xpath in pieces[1], e.g.
            // "xpath=//a[@b='c=d']" keeps "//a[@b='c=d']".
            String[] pieces = locatorString.split("=", 2);
            value.setPrefix(null);
            QueryPart qp = QueryPart.ofXpath(pieces[1]);
            if (qp != null) {
                value.addQueryPart(qp);
            }
            return value;
        }
        // Example: "ttxp=//Button[OK]//TextView[2]" gives a Button part with nested query OK and a
        // TextView part with index 2.
        if (locatorString.startsWith("ttxp=")) {
            String className = locatorString.replace("ttxp=", "");
            String[] pieces = null;
            value.setPrefix("//");
            // a leading "//" is optional
            if (className.startsWith("//")) {
                className = className.substring(2);
            } else {
                TTLog.log("No leading double slash");
            }
            // split drops trailing empty pieces, so a trailing "//" adds no part, but an empty
            // middle step such as "A////B" does.
            pieces = className.split("//");

            for (String piece : pieces) {
                QueryPart qp = QueryPart.ofClassName(piece);
                value.addQueryPart(qp);
            }
            return value;
        } 
        // Plain locators get no prefix and a single part, e.g. "text=OK" becomes one part named
        // "OK".
        value.setPrefix(null);
        QueryPart qp = QueryPart.parse(locatorString);
        if (qp != null) {
            value.addQueryPart(qp);
        }
        return value;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getLocatorString() {
        return locatorString;
    }

    public void setLocatorString(String locatorString) {
        this.locatorString = locatorString;
    }

    public List<QueryPart> getQueryParts() {
        return queryParts;
    }

    public void setQueryParts(List<QueryPart> queryParts) {
        this.queryParts = queryParts;
    }

    public void addQueryPart(QueryPart qp) {
        this.queryParts.add(qp);
    }
}
