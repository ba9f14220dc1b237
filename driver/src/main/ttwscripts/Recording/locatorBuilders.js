/*
 * Builds each recorded locator value of a page element; TTW.getLocator puts them together.
 */
(function () {
    var TTW = window.TTW;

    function tagOf(element) {
        return element.tagName.toLowerCase();
    }

    /* The strategies tried for "selected", best first. */
    TTW.locatorOrder = ['id', 'name', 'link'];

    TTW.locatorBuilders = {
        id: function (element) {
            return element.id || null;
        },
        name: function (element) {
            return element.getAttribute('name') || null;
        },
        link: function (element) {
            return tagOf(element) === 'a' ? (TTW.normalizeText(element.textContent) || null) : null;
        },
        /* The tag and the element's index among the document's elements of that tag: "select[0]". */
        tagname: function (element) {
            var all = element.ownerDocument.getElementsByTagName(element.tagName), i;
            for (i = 0; i < all.length; i++) {
                if (all[i] === element) {
                    return tagOf(element) + '[' + i + ']';
                }
            }
            return tagOf(element) + '[0]';
        },
        /* Each step's position among the siblings of its tag: "/html[1]/body[1]/form[1]/input[2]". */
        xpath_position: function (element) {
            var path = '', node, sibling, position;
            for (node = element; node && node.nodeType === 1; node = node.parentNode) {
                position = 1;
                for (sibling = node.previousSibling; sibling; sibling = sibling.previousSibling) {
                    if (sibling.nodeType === 1 && sibling.tagName === node.tagName) {
                        position++;
                    }
                }
                path = '/' + tagOf(node) + '[' + position + ']' + path;
            }
            return path;
        },
        xpath_id: function (element) {
            if (element.id && element.id.indexOf("'") < 0) {
                return '//' + tagOf(element) + "[@id='" + element.id + "']";
            }
            return null;
        }
    };
})();
