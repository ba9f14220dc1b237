/*
 * Records what the user does to the page that the driver's touch recording can't see: typing
 * into a field (ttwr://pendingType?value=..&locator=..&isPassword=.., kept by the driver until
 * the next action), the keyboard's return and tab keys (ttwr://keyboardReturn, ttwr://keyboardTab),
 * and the option chosen in a select (the action {"action": "select", "locator": .., "value":
 * "label=.."} given to autGetRecordedAction.addAction). Taps themselves are recorded by the
 * driver, which asks TouchTestLocator.inspectWithPoint for the element.
 */
(function () {
    var TTW = window.TTW;
    var TTWRecorder = window.TTWRecorder || {};
    window.TTWRecorder = TTWRecorder;

    /* Input types whose value is not typed, or is recorded by the driver from its own picker. */
    var NOT_TYPED = ['button', 'submit', 'reset', 'checkbox', 'radio', 'file', 'image', 'hidden',
        'range', 'color', 'date', 'week', 'month', 'time', 'datetime-local'];

    TTWRecorder.isTypedInto = function (element) {
        var tag = element && element.tagName ? element.tagName.toLowerCase() : '';
        if (tag === 'textarea') {
            return true;
        }
        return tag === 'input' && NOT_TYPED.indexOf(TTW.elementType(element)) < 0;
    };

    TTWRecorder.locatorOf = function (element) {
        return JSON.stringify(TTW.getLocator(element));
    };

    TTWRecorder.addAction = function (action) {
        if (window.autGetRecordedAction && window.autGetRecordedAction.addAction) {
            window.autGetRecordedAction.addAction(JSON.stringify(action));
        } else {
            TTW.log('no autGetRecordedAction for ' + action.action);
        }
    };

    TTWRecorder.recordTyping = function (element) {
        TTW.sendRecorderUrl('pendingType', {
            value: element.value,
            locator: TTWRecorder.locatorOf(element),
            isPassword: TTW.elementType(element) === 'password'
        });
    };

    TTWRecorder.onInput = function (event) {
        if (TTWRecorder.isTypedInto(event.target)) {
            TTWRecorder.recordTyping(event.target);
        }
    };

    TTWRecorder.onChange = function (event) {
        var element = event.target, option;
        if (element && element.tagName && element.tagName.toLowerCase() === 'select') {
            option = element.options[element.selectedIndex];
            if (option) {
                TTWRecorder.addAction({
                    action: 'select',
                    locator: TTWRecorder.locatorOf(element),
                    value: 'label=' + TTW.normalizeText(option.text)
                });
            }
        } else if (TTWRecorder.isTypedInto(element)) {
            TTWRecorder.recordTyping(element);
        }
    };

    TTWRecorder.onKeyDown = function (event) {
        var key = event.keyCode || event.which;
        if (key === 13) {
            TTW.sendRecorderUrl('keyboardReturn', {});
        } else if (key === 9) {
            TTW.sendRecorderUrl('keyboardTab', {});
        }
    };

    /* Listens once per document, at the capture phase so that the page's handlers can't hide the events. */
    TTWRecorder.install = function (doc) {
        if (doc.ttwRecorderInstalled) {
            return;
        }
        doc.ttwRecorderInstalled = true;
        doc.addEventListener('input', TTWRecorder.onInput, true);
        doc.addEventListener('change', TTWRecorder.onChange, true);
        doc.addEventListener('keydown', TTWRecorder.onKeyDown, true);
    };

    /* The page's scroll position, for a recorded webScroll: {"top": .., "left": ..} as JSON text. */
    window.tt_getScrollPos = function () {
        var root = document.documentElement;
        return JSON.stringify({
            top: Math.round(window.pageYOffset || root.scrollTop || 0),
            left: Math.round(window.pageXOffset || root.scrollLeft || 0)
        });
    };
})();
