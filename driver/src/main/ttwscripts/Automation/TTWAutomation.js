/*
 * The functions the driver calls (TTAUTJavaScriptEvaluator), each with percent-encoded
 * arguments. Except TTWAutomation_performAction, after which the driver reports for itself, each
 * hands its result to autJavascriptOutputEvaluator.didFinishOutputEvaluation.
 */
(function () {
    var TTW = window.TTW;
    var BRIDGE = 'autJavascriptOutputEvaluator';

    /* actionJson: {"name": .., "data": {"params": {..}}}; see performAction.js. */
    window.TTWAutomation_performAction = function (actionJson) {
        try {
            return TTW.performAction(JSON.parse(TTW.decodeArg(actionJson)));
        } catch (e) {
            TTW.log('performAction failed: ' + e);
            return false;
        }
    };

    /* Reports "true" when the element was found and clicked, else "false". */
    window.TTWAutomation_performClick = function (locator) {
        var done = false;
        try {
            done = TTW.actions.click(TTW.decodeArg(locator));
        } catch (e) {
            TTW.log('performClick failed: ' + e);
        }
        TTW.report(BRIDGE, 'click', done ? 'true' : 'false');
    };

    /* Reports "true" when the option was selected, else "false". */
    window.TTWAutomation_performWebSelect = function (selectLocator, optionLocator) {
        var done = false;
        try {
            done = TTW.actions.select(TTW.decodeArg(selectLocator), TTW.decodeArg(optionLocator));
        } catch (e) {
            TTW.log('performWebSelect failed: ' + e);
        }
        TTW.report(BRIDGE, 'webSelect', done ? 'true' : 'false');
    };

    /*
     * commandJson: {"command": "output-NAME", "params": {"arg1": .., "arg2": ..}}, its single
     * quotes sent as &quot;. Reports {"value": VALUE}, or {"error": ..} when the command fails.
     */
    window.TTWAutomation_performOutput = function (commandJson) {
        var result;
        try {
            result = { value: TTW.getOutput(JSON.parse(TTW.decodeArg(commandJson).replace(/&quot;/g, "'"))) };
            if (result.value === undefined) {
                result.value = null;
            }
        } catch (e) {
            TTW.log('performOutput failed: ' + e);
            result = { error: String(e) };
        }
        TTW.report(BRIDGE, 'output', JSON.stringify(result));
    };

    /* The value comes form-encoded ("a+b" for "a b") inside the percent-encoding. Reports "true" or "false". */
    window.TTWAutomation_setInputValue = function (locator, value) {
        var element = null, text = TTW.decodeArg(value).replace(/\+/g, ' ');
        try {
            text = decodeURIComponent(text);
        } catch (e) {
            TTW.log('value kept as it is: ' + e);
        }
        try {
            element = TTW.findElement(TTW.decodeArg(locator));
            if (element !== null) {
                TTW.setInputValue(element, text);
            }
        } catch (e2) {
            TTW.log('setInputValue failed: ' + e2);
            element = null;
        }
        TTW.report(BRIDGE, 'setInputValue', element !== null ? 'true' : 'false');
    };
})();
