/*
 * The web locator strategies: each finder takes a document and the locator's value and returns
 * the matching elements, in document order.
 */
(function () {
    var TTW = window.TTW;

    function byAttribute(doc, attribute, value) {
        var all = doc.getElementsByTagName('*'), result = [], i;
        for (i = 0; i < all.length; i++) {
            if (all[i].getAttribute(attribute) === value) {
                result.push(all[i]);
            }
        }
        return result;
    }

    function byText(doc, tagName, value, partial) {
        var all = doc.getElementsByTagName(tagName), result = [], i, text;
        var wanted = TTW.normalizeText(value);
        for (i = 0; i < all.length; i++) {
            text = TTW.normalizeText(all[i].textContent);
            if (partial ? text.indexOf(wanted) >= 0 : text === wanted) {
                result.push(all[i]);
            }
        }
        return result;
    }

    /* The innermost elements holding the text, not each of their ancestors. */
    function innermost(elements) {
        var result = [], i, j, inner;
        for (i = 0; i < elements.length; i++) {
            inner = true;
            for (j = 0; j < elements.length; j++) {
                if (i !== j && elements[i] !== elements[j] && elements[i].contains(elements[j])) {
                    inner = false;
                    break;
                }
            }
            if (inner) {
                result.push(elements[i]);
            }
        }
        return result;
    }

    TTW.elementFinders = {
        id: function (doc, value) {
            var element = doc.getElementById(value);
            return element ? [element] : [];
        },
        name: function (doc, value) {
            return TTW.toArray(doc.getElementsByName(value));
        },
        identifier: function (doc, value) {
            var result = TTW.elementFinders.id(doc, value);
            return result.length > 0 ? result : TTW.elementFinders.name(doc, value);
        },
        link: function (doc, value) {
            return byText(doc, 'a', value, false);
        },
        partiallink: function (doc, value) {
            return byText(doc, 'a', value, true);
        },
        text: function (doc, value) {
            return innermost(byText(doc, '*', value, false));
        },
        partialtext: function (doc, value) {
            return innermost(byText(doc, '*', value, true));
        },
        css: function (doc, value) {
            return TTW.toArray(doc.querySelectorAll(value));
        },
        'class': function (doc, value) {
            return TTW.toArray(doc.getElementsByClassName(value));
        },
        classname: function (doc, value) {
            return TTW.elementFinders['class'](doc, value);
        },
        tagname: function (doc, value) {
            return TTW.toArray(doc.getElementsByTagName(value));
        },
        tag: function (doc, value) {
            return TTW.elementFinders.tagname(doc, value);
        },
        placeholder: function (doc, value) {
            return byAttribute(doc, 'placeholder', value);
        },
        title: function (doc, value) {
            return byAttribute(doc, 'title', value);
        },
        xpath: function (doc, value) {
            var result = [], snapshot, i;
            snapshot = doc.evaluate(value, doc, null, 7, null);
            for (i = 0; i < snapshot.snapshotLength; i++) {
                result.push(snapshot.snapshotItem(i));
            }
            return result;
        }
    };
})();
