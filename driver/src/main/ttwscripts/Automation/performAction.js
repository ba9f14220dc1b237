/*
 * The page actions: {"name": NAME, "data": {"params": {"arg1": .., "arg2": .., "arg3": ..}}}.
 * Each gives true when done, false when its element is not found.
 */
(function () {
    var TTW = window.TTW;

    function center(element) {
        var rect = element.getBoundingClientRect();
        return { x: rect.left + rect.width / 2, y: rect.top + rect.height / 2 };
    }

    function withElement(act) {
        return function (locator, arg2, arg3) {
            var element = TTW.findElement(locator);
            if (element === null) {
                return false;
            }
            act(element, arg2, arg3);
            return true;
        };
    }

    function isNumber(text) {
        return /^\s*[-+]?\d+(\.\d+)?\s*$/.test(String(text));
    }

    TTW.actions = {
        click: withElement(function (element) {
            element.click();
        }),
        type: withElement(function (element, text) {
            TTW.setInputValue(element, text === undefined || text === null ? '' : String(text));
        }),
        typePassword: function (locator, text) {
            return TTW.actions.type(locator, text);
        },
        select: function (selectLocator, optionLocator) {
            return TTW.selectOption(TTW.findElement(selectLocator), optionLocator);
        },
        /* relative=top, relative=parent, index=N (a frame of the current document), or the frame element's locator. */
        selectFrame: function (target) {
            var text = String(target), current = TTW.doc(), frame, frames;
            if (text === 'relative=top') {
                TTW.frameDocument = null;
                return true;
            }
            if (text === 'relative=parent') {
                frame = current.defaultView.frameElement;
                TTW.frameDocument = frame ? frame.ownerDocument : null;
                return true;
            }
            if (text.indexOf('index=') === 0) {
                frames = current.querySelectorAll('iframe, frame');
                frame = frames[Number(text.substring(6))] || null;
            } else {
                frame = TTW.findElement(text);
            }
            if (frame === null || !frame.contentDocument) {
                return false;
            }
            TTW.frameDocument = frame.contentDocument;
            return true;
        },
        /* Drags the element onto another element's locator, or by an "x,y" offset in CSS pixels. */
        dragAndDrop: withElement(function (element, target) {
            var start = center(element), end, parts, targetElement;
            if (/^\s*[-+]?\d+(\.\d+)?\s*,\s*[-+]?\d+(\.\d+)?\s*$/.test(String(target))) {
                parts = String(target).split(',');
                end = { x: start.x + Number(parts[0]), y: start.y + Number(parts[1]) };
                targetElement = element.ownerDocument.elementFromPoint(end.x, end.y) || element;
            } else {
                targetElement = TTW.findElement(target);
                if (targetElement === null) {
                    throw new Error('drop target not found: ' + target);
                }
                end = center(targetElement);
            }
            TTW.fireMouseEvent(element, 'mousedown', start.x, start.y);
            TTW.fireMouseEvent(element, 'mousemove', end.x, end.y);
            TTW.fireMouseEvent(targetElement, 'mousemove', end.x, end.y);
            TTW.fireMouseEvent(targetElement, 'mouseup', end.x, end.y);
        }),
        runScript: function (script) {
            window['eval'](String(script));
            return true;
        },
        /*
         * Scrolls the element (the window for html or body) to a position: arg2 is the top and
         * arg3 the left, or arg3 names the direction of arg2 ("horizontal", "left" or "x"; else
         * vertical).
         */
        scroll: withElement(function (element, position, direction) {
            var doc = element.ownerDocument, win = doc.defaultView, top, left, isPage;
            isPage = (element === doc.body || element === doc.documentElement);
            top = isPage ? win.pageYOffset : element.scrollTop;
            left = isPage ? win.pageXOffset : element.scrollLeft;
            if (isNumber(direction)) {
                top = Number(position);
                left = Number(direction);
            } else if (/^(horizontal|left|x)$/i.test(String(direction))) {
                left = Number(position);
            } else {
                top = Number(position);
            }
            if (isPage) {
                win.scrollTo(left, top);
            } else {
                element.scrollTop = top;
                element.scrollLeft = left;
            }
        }),
        touchUp: withElement(function (element) {
            var point = center(element);
            TTW.fireEvent(element, 'touchend');
            TTW.fireMouseEvent(element, 'mouseup', point.x, point.y);
        })
    };

    TTW.performAction = function (action) {
        var params = (action.data && action.data.params) || {};
        var act = TTW.actions[action.name];
        if (!act) {
            throw new Error('unknown action ' + action.name);
        }
        return act(params.arg1, params.arg2, params.arg3) === true;
    };
})();
