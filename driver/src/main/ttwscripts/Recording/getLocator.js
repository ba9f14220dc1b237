/*
 * The recorded locator of a page element, in the driver's locator form (locator.Locator):
 * {"selected": strategy, "locators": {"id": .., "name": .., "link": .., "tagname": "input[2]",
 * "xpath": {"xpath_position": .., "xpath_id": ..}}}. The selected strategy is the first of
 * TTW.locatorOrder that finds this element alone, else "xpath.xpath_position".
 */
(function () {
    var TTW = window.TTW;

    TTW.getLocator = function (element) {
        var builders = TTW.locatorBuilders, doc = element.ownerDocument;
        var locators = {}, xpath = {}, selected = null, i, strategy, value, found;
        for (i = 0; i < TTW.locatorOrder.length; i++) {
            strategy = TTW.locatorOrder[i];
            value = builders[strategy](element);
            if (value) {
                locators[strategy] = value;
                if (selected === null) {
                    found = TTW.findElements(strategy + '=' + value, doc);
                    if (found.length === 1 && found[0] === element) {
                        selected = strategy;
                    }
                }
            }
        }
        locators.tagname = builders.tagname(element);
        xpath.xpath_position = builders.xpath_position(element);
        value = builders.xpath_id(element);
        if (value) {
            xpath.xpath_id = value;
        }
        locators.xpath = xpath;
        return { selected: selected || 'xpath.xpath_position', locators: locators };
    };
})();
