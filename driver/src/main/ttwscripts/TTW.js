/*
 * TTW: the namespace of the driver's page scripts, evaluated in every page of the app's web views.
 *
 * The scripts and their order (TTWebViewClientWrapperUtilities.loadScripts): TTW.js,
 * Automation/elementFinders.js, Automation/findElement.js, Recording/getLocator.js,
 * Recording/locatorBuilders.js, Automation/automationUtils.js, Automation/cookieUtils.js,
 * Automation/getOutput.js, Automation/performAction.js, Automation/performWait.js,
 * Automation/TTWAutomation.js, Recording/TTWRecorder.js, TouchTestLocator/TouchTestLocator.js,
 * TTWinit.js.
 *
 * The driver jar carries them as one resource,
 * com/dalnonex/android/touchtest/recording/listener/webkit/TTAUTResourceLoader.bin, read by
 * TTScriptDataLoader: the scripts in that order, joined by the word SEPARATOR in square brackets,
 * the whole text Base64-encoded. That file is generated from this folder and checked in beside
 * the driver's other resources: after changing a script, generate it again.
 *
 * A script may also be run as a javascript: URL, which drops line breaks and percent-decodes the
 * text. So: block comments only, a semicolon after every statement, no percent sign, and each
 * script is one function call whose result is undefined (a javascript: URL that yields a value
 * replaces the page with it).
 */
(function () {
    var TTW = window.TTW || {};
    window.TTW = TTW;

    /* Set to true by TTWinit.js once every script has been evaluated. */
    TTW.loaded = false;

    /* The document of the frame chosen by the selectFrame action; null for the page itself. */
    TTW.frameDocument = TTW.frameDocument || null;

    TTW.log = function (message) {
        if (window.console && window.console.log) {
            window.console.log('TTW: ' + message);
        }
    };

    /* The document that locators are looked up in. */
    TTW.doc = function () {
        var doc = TTW.frameDocument;
        try {
            if (doc && doc.documentElement) {
                return doc;
            }
        } catch (e) {
            TTW.log('selected frame is gone: ' + e);
        }
        TTW.frameDocument = null;
        return document;
    };

    /* Arguments arrive percent-encoded by the driver (a javascript: URL may already have decoded them). */
    TTW.decodeArg = function (arg) {
        if (arg === undefined || arg === null) {
            return '';
        }
        try {
            return decodeURIComponent(String(arg));
        } catch (e) {
            return String(arg);
        }
    };

    TTW.toArray = function (list) {
        var result = [], i;
        if (list) {
            for (i = 0; i < list.length; i++) {
                result.push(list[i]);
            }
        }
        return result;
    };

    TTW.normalizeText = function (text) {
        return String(text === undefined || text === null ? '' : text).replace(/\s+/g, ' ').replace(/^ | $/g, '');
    };

    /*
     * Hands a result to the driver through one of its JavaScript interfaces
     * (touchLocatorJavascriptOutputEvaluator or autJavascriptOutputEvaluator): the Java call waiting
     * for it returns this text.
     */
    TTW.report = function (bridgeName, name, value) {
        var bridge = window[bridgeName];
        var text = (value === undefined || value === null) ? '' : String(value);
        if (bridge && bridge.didFinishOutputEvaluation) {
            bridge.didFinishOutputEvaluation(name, text);
        } else {
            TTW.log('no ' + bridgeName + ' for ' + name + ' = ' + text);
        }
    };

    /*
     * Tells the recorder about a page action with a ttwr:// URL, which the driver's web view client
     * takes in and cancels: ttwr://ACTION?name=value&... . Values are encoded twice, because the
     * driver decodes them twice.
     */
    TTW.sendRecorderUrl = function (action, params) {
        var url = 'ttwr://' + action, query = [], key, frame;
        for (key in params) {
            if (params.hasOwnProperty(key)) {
                query.push(key + '=' + encodeURIComponent(encodeURIComponent(String(params[key]))));
            }
        }
        if (query.length > 0) {
            url += '?' + query.join('&');
        }
        frame = document.createElement('iframe');
        frame.style.display = 'none';
        frame.src = url;
        document.documentElement.appendChild(frame);
        setTimeout(function () {
            if (frame.parentNode) {
                frame.parentNode.removeChild(frame);
            }
        }, 1000);
    };
})();
