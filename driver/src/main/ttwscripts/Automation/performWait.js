/*
 * The conditions the driver waits on. It polls them through the output commands
 * (output-elementPresent, output-elementReadyForAction, ...) until they hold or its wait ends.
 */
(function () {
    var TTW = window.TTW;

    TTW.waitConditions = {
        elementPresent: function (locator) {
            return TTW.findElement(locator) !== null;
        },
        elementVisible: function (locator) {
            return TTW.isVisible(TTW.findElement(locator));
        },
        elementReadyForAction: function (locator) {
            var element = TTW.findElement(locator);
            return TTW.isVisible(element) && !element.disabled;
        },
        elementChecked: function (locator) {
            var element = TTW.findElement(locator);
            return element !== null && element.checked === true;
        },
        textPresent: function (text) {
            var body = TTW.doc().body;
            return body !== null && TTW.elementText(body).indexOf(TTW.normalizeText(text)) >= 0;
        }
    };

    TTW.performWait = function (condition, argument) {
        var test = TTW.waitConditions[condition];
        return test ? test(argument) === true : false;
    };
})();
