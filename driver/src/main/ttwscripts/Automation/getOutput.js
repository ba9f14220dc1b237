/*
 * The output commands: {"command": "output-NAME", "params": {"arg1": .., "arg2": ..}} gives a
 * value. NAME may also carry a "web" or "is" prefix (output-webTitle, output-isElementPresent).
 * A command on an element that is not found gives null.
 */
(function () {
    var TTW = window.TTW;

    /* A condition of performWait.js (evaluated after this script). */
    function waitOutput(condition) {
        return function (argument) {
            return TTW.performWait(condition, argument);
        };
    }

    function elementOutput(read) {
        return function (locator) {
            var element = TTW.findElement(locator);
            return element === null ? null : read(element);
        };
    }

    function allElementsOutput(read) {
        return function (locator) {
            var elements = TTW.findElements(locator), result = [], i;
            for (i = 0; i < elements.length; i++) {
                result.push(read(elements[i]));
            }
            return result;
        };
    }

    function attributeOutput(all) {
        return function (target) {
            var parts = TTW.splitAttributeLocator(target);
            var read = function (element) {
                return element.getAttribute(parts.attribute);
            };
            return (all ? allElementsOutput(read) : elementOutput(read))(parts.locator);
        };
    }

    function optionsOutput(read) {
        return elementOutput(function (select) {
            var result = [], i;
            for (i = 0; i < (select.options ? select.options.length : 0); i++) {
                result.push(read(select.options[i]));
            }
            return result;
        });
    }

    TTW.outputs = {
        elementPresent: waitOutput('elementPresent'),
        elementVisible: waitOutput('elementVisible'),
        elementReadyForAction: waitOutput('elementReadyForAction'),
        elementChecked: waitOutput('elementChecked'),
        textPresent: waitOutput('textPresent'),
        elementText: elementOutput(TTW.elementText),
        allElementText: allElementsOutput(TTW.elementText),
        innerHTML: elementOutput(function (element) {
            return element.innerHTML;
        }),
        inputValue: elementOutput(function (element) {
            return element.value;
        }),
        attributeValue: attributeOutput(false),
        allAttributeValue: attributeOutput(true),
        allDropDownOptionLabels: optionsOutput(function (option) {
            return TTW.normalizeText(option.text);
        }),
        allDropDownOptionValues: optionsOutput(function (option) {
            return option.value;
        }),
        xpathCount: function (xpath) {
            var text = String(xpath);
            return TTW.findElements(text.indexOf('xpath=') === 0 ? text : 'xpath=' + text).length;
        },
        htmlSource: function () {
            return TTW.doc().documentElement.outerHTML;
        },
        bodyText: function () {
            var body = TTW.doc().body;
            return body === null ? '' : TTW.elementText(body);
        },
        title: function () {
            return TTW.doc().title;
        },
        location: function () {
            return TTW.doc().defaultView.location.href;
        },
        cookie: TTW.getCookies,
        cookieByName: TTW.getCookieByName,
        alert: function () {
            return TTW.lastAlert;
        },
        confirmation: function () {
            return TTW.lastConfirmation;
        },
        prompt: function () {
            return TTW.lastPrompt;
        },
        'eval': function (script) {
            return window['eval'](script);
        }
    };

    TTW.outputName = function (command) {
        var name = String(command).replace(/^output-/, '');
        if (/^web[A-Z]/.test(name)) {
            name = name.substring(3);
        }
        if (/^[iI]s[A-Z]/.test(name)) {
            name = name.substring(2);
        }
        return name.charAt(0).toLowerCase() + name.substring(1);
    };

    TTW.getOutput = function (command) {
        var params = command.params || {};
        var output = TTW.outputs[TTW.outputName(command.command)];
        if (!output) {
            throw new Error('unknown output command ' + command.command);
        }
        return output(params.arg1, params.arg2);
    };
})();
