/*
 * What the automation scripts do to page elements: events, values, visibility, text, position,
 * select options, and the page's alert, confirm and prompt messages.
 */
(function () {
    var TTW = window.TTW;

    TTW.fireEvent = function (element, type) {
        var event = element.ownerDocument.createEvent('HTMLEvents');
        event.initEvent(type, true, true);
        element.dispatchEvent(event);
    };

    /* A mouse event at the page point (x, y) of the element's window. */
    TTW.fireMouseEvent = function (element, type, x, y) {
        var doc = element.ownerDocument;
        var event = doc.createEvent('MouseEvents');
        event.initMouseEvent(type, true, true, doc.defaultView, 1, x, y, x, y, false, false, false, false, 0, null);
        element.dispatchEvent(event);
    };

    TTW.setInputValue = function (element, value) {
        if (element.focus) {
            element.focus();
        }
        element.value = value;
        TTW.fireEvent(element, 'input');
        TTW.fireEvent(element, 'change');
    };

    TTW.isVisible = function (element) {
        var style, rect;
        if (!element || !element.getBoundingClientRect) {
            return false;
        }
        rect = element.getBoundingClientRect();
        style = element.ownerDocument.defaultView.getComputedStyle(element, null);
        return rect.width > 0 && rect.height > 0 && style.visibility !== 'hidden' && style.display !== 'none';
    };

    TTW.elementText = function (element) {
        var text = element.innerText;
        if (text === undefined || text === null) {
            text = element.textContent;
        }
        return TTW.normalizeText(text);
    };

    /* An input's type ("text", "password", "date", ...), else the tag name ("a", "select", ...). */
    TTW.elementType = function (element) {
        var tag = element.tagName.toLowerCase();
        if (tag === 'input') {
            return (element.getAttribute('type') || 'text').toLowerCase();
        }
        return tag;
    };

    /* The element's rectangle in the top page's viewport, in CSS pixels. */
    TTW.elementRect = function (element) {
        var rect = element.getBoundingClientRect();
        var x = rect.left, y = rect.top, win = element.ownerDocument.defaultView, frameRect;
        try {
            while (win && win.frameElement) {
                frameRect = win.frameElement.getBoundingClientRect();
                x += frameRect.left + win.frameElement.clientLeft;
                y += frameRect.top + win.frameElement.clientTop;
                win = win.parent;
            }
        } catch (e) {
            TTW.log('frame position unknown: ' + e);
        }
        return { x: x, y: y, w: rect.width, h: rect.height };
    };

    /* "locator@attribute" split at its last "@". */
    TTW.splitAttributeLocator = function (target) {
        var at = String(target).lastIndexOf('@');
        if (at < 0) {
            return { locator: String(target), attribute: '' };
        }
        return { locator: String(target).substring(0, at), attribute: String(target).substring(at + 1) };
    };

    /* The option of a select named by label=, text=, value=, index= or id= (a bare value is a label). */
    TTW.findOption = function (select, optionLocator) {
        var text = String(optionLocator), equals = text.indexOf('='), kind = 'label', value = text, i, option;
        if (equals > 0) {
            kind = text.substring(0, equals).toLowerCase();
            value = text.substring(equals + 1);
        }
        if (kind === 'index') {
            return select.options[Number(value)] || null;
        }
        for (i = 0; i < select.options.length; i++) {
            option = select.options[i];
            if ((kind === 'value' && option.value === value) ||
                    (kind === 'id' && option.id === value) ||
                    ((kind === 'label' || kind === 'text') && TTW.normalizeText(option.text) === TTW.normalizeText(value))) {
                return option;
            }
        }
        return null;
    };

    TTW.selectOption = function (select, optionLocator) {
        var option = select && select.options ? TTW.findOption(select, optionLocator) : null;
        if (!option) {
            return false;
        }
        option.selected = true;
        TTW.fireEvent(select, 'input');
        TTW.fireEvent(select, 'change');
        return true;
    };

    /* Keeps the last alert, confirm and prompt messages of the window for the output commands. */
    TTW.hookDialogs = function (win) {
        var alertFunction = win.alert, confirmFunction = win.confirm, promptFunction = win.prompt;
        if (!alertFunction || alertFunction.ttwHooked) {
            return;
        }
        TTW.lastAlert = null;
        TTW.lastConfirmation = null;
        TTW.lastPrompt = null;
        win.alert = function (message) {
            TTW.lastAlert = String(message);
            return alertFunction.apply(win, arguments);
        };
        win.confirm = function (message) {
            TTW.lastConfirmation = String(message);
            return confirmFunction.apply(win, arguments);
        };
        win.prompt = function (message) {
            TTW.lastPrompt = String(message);
            return promptFunction.apply(win, arguments);
        };
        win.alert.ttwHooked = true;
    };
})();
