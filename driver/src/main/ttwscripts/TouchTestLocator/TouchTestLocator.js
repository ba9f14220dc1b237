/*
 * window.TouchTestLocator: finds a page element for the driver and reports it to
 * touchLocatorJavascriptOutputEvaluator.didFinishOutputEvaluation as JSON text:
 * {"x": .., "y": .., "w": .., "h": .. (CSS pixels in the page's viewport), "type": input type or
 * tag name, "tagName": .., "locators": the recorded locator (see getLocator.js)}, or "" when
 * there is none. The driver taps at that rectangle, records the tap with that locator, or shows it.
 */
(function () {
    var TTW = window.TTW;
    var BRIDGE = 'touchLocatorJavascriptOutputEvaluator';

    /* Tags whose inner elements are taken as the tag itself when touched. */
    var ACTIONABLE = ['a', 'button', 'select', 'textarea', 'input', 'label'];

    function describe(element) {
        var rect = TTW.elementRect(element);
        return JSON.stringify({
            x: rect.x,
            y: rect.y,
            w: rect.w,
            h: rect.h,
            type: TTW.elementType(element),
            tagName: element.tagName.toLowerCase(),
            locators: TTW.getLocator(element)
        });
    }

    function actionable(element) {
        var node;
        for (node = element; node && node.nodeType === 1; node = node.parentNode) {
            if (ACTIONABLE.indexOf(node.tagName.toLowerCase()) >= 0) {
                return node;
            }
        }
        return element;
    }

    function isInView(element) {
        var rect = TTW.elementRect(element);
        return rect.y >= 0 && rect.x >= 0 && rect.y + rect.h <= window.innerHeight && rect.x + rect.w <= window.innerWidth;
    }

    window.TouchTestLocator = {
        /* The element of a web locator, scrolled into view first when it is outside it. */
        inspectWithLocator: function (locator) {
            var result = '', element;
            try {
                element = TTW.findElement(locator);
                if (element !== null) {
                    if (!isInView(element) && element.scrollIntoView) {
                        element.scrollIntoView(false);
                    }
                    result = describe(element);
                }
            } catch (e) {
                TTW.log('inspectWithLocator failed: ' + e);
            }
            TTW.report(BRIDGE, 'inspectWithLocator', result);
        },
        /* The element at a point of the page's viewport, in CSS pixels. */
        inspectWithPoint: function (x, y) {
            var result = '', element;
            try {
                element = document.elementFromPoint(x, y);
                if (element !== null) {
                    result = describe(actionable(element));
                }
            } catch (e) {
                TTW.log('inspectWithPoint failed: ' + e);
            }
            TTW.report(BRIDGE, 'inspectWithPoint', result);
        }
    };
})();
