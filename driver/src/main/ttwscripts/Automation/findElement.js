/*
 * Finds page elements by a web locator: "strategy=value" with a strategy of
 * TTW.elementFinders (id=, name=, link=, tagname=, css=, xpath=, ...), an XPath starting with
 * "/" or "(", or a bare value taken as an id or a name. A value ending in [n] that matches
 * nothing as it stands picks the n-th match (from 0) of the value before it: "tagname=body[0]".
 */
(function () {
    var TTW = window.TTW;

    TTW.parseLocator = function (locator) {
        var text = String(locator === undefined || locator === null ? '' : locator);
        var first = text.charAt(0), equals = text.indexOf('='), strategy;
        if (first === '/' || first === '(') {
            return { strategy: 'xpath', value: text };
        }
        if (equals > 0) {
            strategy = text.substring(0, equals).toLowerCase();
            if (TTW.elementFinders.hasOwnProperty(strategy)) {
                return { strategy: strategy, value: text.substring(equals + 1) };
            }
        }
        return { strategy: 'identifier', value: text };
    };

    TTW.findElements = function (locator, doc) {
        var parsed = TTW.parseLocator(locator), finder, result, indexed;
        doc = doc || TTW.doc();
        finder = TTW.elementFinders[parsed.strategy];
        try {
            result = finder(doc, parsed.value);
            if (result.length === 0 && parsed.strategy !== 'xpath') {
                indexed = /^([\s\S]*)\[(\d+)\]$/.exec(parsed.value);
                if (indexed) {
                    result = finder(doc, indexed[1]);
                    result = result.length > Number(indexed[2]) ? [result[Number(indexed[2])]] : [];
                }
            }
        } catch (e) {
            TTW.log('invalid locator ' + locator + ': ' + e);
            result = [];
        }
        return result;
    };

    TTW.findElement = function (locator, doc) {
        var result = TTW.findElements(locator, doc);
        return result.length > 0 ? result[0] : null;
    };
})();
