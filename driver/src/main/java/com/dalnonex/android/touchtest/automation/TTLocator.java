package com.dalnonex.android.touchtest.automation;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a locator string into {@link TTLocatorPart}s.
 * <p>
 * A locator starting with "//" is a path locator whose parts are separated by "//"; any other
 * locator is a single simple part.
 *
 */
public final class TTLocator {

    /**
     * Each constant carries the lowercase name matched by locationStrategyFromString. Lookup
     * returns the first match in declaration order, so an empty string yields PARENT_PATH.
     */
    public enum TTLocationStrategy {
        KINDOF("kindof"), //
        CLASSNAME("classname"), //
        PARENT_PATH(""), //
        PATH(""), //
        PARTIAL_TEXT(""), //
        TEXT_STARTS_WITH("textstartswith"), //
        TEXT_ENDS_WITH("textendswith"), //
        TEXT("text"), //
        TITLE("title"), //
        INDEX("index"), //
        PLACEHOLDER("placeholder"), //
        ID("id"), //
        ACCESSIBILITY_LABEL("accessibilitylabel"), //
        TAG("tag"), //
        DEFAULT(""), //
        UNKNOWN("");

        private String strategy;

        TTLocationStrategy(String strategy) {
            this.strategy = strategy;
        }

        /**
         * Map a string to a {@link TTLocationStrategy}
         */
        public static TTLocationStrategy locationStrategyFromString(String strategy) {
            for (TTLocationStrategy s : TTLocationStrategy.values()) {
                // Case is ignored. No match, including a null input, gives UNKNOWN.
                if (s.strategy.equalsIgnoreCase(strategy)) {
                    return s;
                }
            }

            return UNKNOWN;
        }
    }

    private String locator;
    private List<TTLocatorPart> parts;
    private String separator;

    private TTLocator() {
    }

    /**
     * Builds a locator object from a locator string.
     *
     * @param locator
     *        The locator string to parse
     * @return A new {@link TTLocator} object, containing the location string, parts, and separator.
     *
     */
    public static TTLocator initWithString(String locator) {
        TTLog.log("Locator (1):" + locator);
        TTLocator loc = new TTLocator();
        loc.locator = locator;
        loc.parts = new ArrayList<TTLocatorPart>();

        // Example: "//Button//TextView[2]" loses its leading "//" and splits into "Button" and
        // "TextView[2]", each parsed as a class-name part. Trailing empty pieces are dropped by
        // split.
        if (locator.startsWith("//")) {
            loc.separator = "//";
            int leadingSlashPos = locator.indexOf("//");
            if (leadingSlashPos != 0) {
                TTLog.log("No leading double slash");
            }
            else {
                locator = locator.substring(2);
            }

            String[] split = locator.split(loc.separator);
            for (String part : split) {
                loc.parts.add(TTLocatorPart.initPathPartWithString(part));
            }
        }
        else {
            // A null separator marks a single simple part.
            loc.separator = null;

            TTLocatorPart part = TTLocatorPart.initSimplePartWithString(locator);
            loc.parts.add(part);
        }

        return loc;
    }

    // ===================================================================================
    // Accessors
    // ===================================================================================

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    public List<TTLocatorPart> getParts() {
        return parts;
    }

    public void setParts(List<TTLocatorPart> parts) {
        this.parts = parts;
    }

    /**
     * Names here use camel case where the enum strings are lowercase. For example PARTIAL_TEXT
     * gives "partialText" though its enum string is empty. Strategies not listed return an empty
     * string.
     */
    public static String locationStrategyToString(TTLocationStrategy locationStrategy) {
        switch (locationStrategy) {
            case KINDOF:
                return "kindof";
            case CLASSNAME:
                return "classname";
            case PARTIAL_TEXT:
                return "partialText";
            case TEXT_STARTS_WITH:
                return "textStartsWith";
            case TEXT_ENDS_WITH:
                return "textEndsWith";
            case TITLE:
            case TEXT:
                return "text";
            case PLACEHOLDER:
                return "placeholder";
            case ACCESSIBILITY_LABEL:
                return "accessibilityLabel";
            case ID:
                return "id";
            case TAG:
                return "tag";
            case INDEX:
                return "index";
            default:
                return "";
        }
    }
}
