package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;

/**
 * Part of a parsed locator query: a type, a name and an optional
 * bracketed suffix holding either an index or a nested query,
 * e.g. ttxp=//Button[OK]/TextView[2].
 */
public class QueryPart {
    
    private LocatorStrategy type = LocatorStrategy.UNKNOWN;
    private String name = null;
    private String indexText = null;
    private Integer index = null;
    private QueryPart nested = null;

    
    /**
     * The class name may end in a bracketed index or nested query, which parseIndex strips off the
     * name.
     */
    public static QueryPart ofClassName(String className) {
        QueryPart qp = new QueryPart();
        qp.setType(LocatorStrategy.CLASSNAME);
        qp.setName(className);
        qp.parseIndex();
        return qp;
    }

    /**
     * The xpath is kept whole; no index is parsed, so brackets stay in the name.
     */
    public static QueryPart ofXpath(String xpath) {
        QueryPart qp = new QueryPart();
        qp.setType(LocatorStrategy.XPATH);
        qp.setName(xpath);
        return qp;
    }
    
    /**
     * Splits on every '=': the first piece is the type, the rest after the first '=' the name, e.g.
     * "text=OK" gives TEXT named "OK" and "text=a=b" TEXT named "a=b". Without '=' the type is
     * DEFAULT and the whole value is the name.
     */
    public static QueryPart parse(String value) {
        QueryPart qp = new QueryPart();

        String[] pieces = value.split("=");
        if (pieces.length > 1) {
            qp.setType(LocatorStrategy.getStrategy(pieces[0]));
            qp.setName(value.substring(pieces[0].length() + 1));
        }
        else {
            qp.setType(LocatorStrategy.DEFAULT);
            qp.setName(value);
        }

        qp.parseIndex();

        return qp;
    }
    
    public boolean hasIndexText() {
        return this.indexText != null;
    }
    
    /**
     * An index of -1 counts as invalid; a nested query leaves the index null.
     */
    public boolean hasValidIndex() {
        return this.indexText != null && this.index != null && this.index != -1;
    }
    
    public boolean hasNested() {
        return this.nested != null;
    }

    /** Extracts an index from the name field, if present. */
    public void parseIndex() {
        // Uses the first '[' and the last ']', so "A[B[2]]" gives name "A" and bracket text
        // "B[2]", which parses as a nested part named "B" with index 2.
        int openBracket = name.indexOf('[');
        // Clears earlier results so a second call on a new name starts fresh.
        indexText = null;
        index = null;
        nested = null;
        if (openBracket >= 0) {
            int closeBracket = name.lastIndexOf(']');
            if (closeBracket >= 0) {
                indexText = name.substring(openBracket + 1, closeBracket);
                try {
                    index = Integer.valueOf(indexText);
                } catch (NumberFormatException e) {
                    // parse again because the value was not a primitive index
                    // (e.g., this is a nested xpath query)
                    nested = parse(indexText);
                }
                // only set the name portion
                name = name.substring(0, openBracket);
            } else {
                // The name keeps its bracket and no index is set.
                TTLog.log("The query value \"" + name + "\" could not be parsed (has an open bracket, but no closing bracket).");
            }
        }
    }
    
    public LocatorStrategy getType() {
        return type;
    }

    public void setType(LocatorStrategy type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndexText() {
        return indexText;
    }

    public void setIndexText(String indexText) {
        this.indexText = indexText;
    }

    public Integer getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }

    public QueryPart getNested() {
        return nested;
    }

    public void setNested(QueryPart nested) {
        this.nested = nested;
    }
}
