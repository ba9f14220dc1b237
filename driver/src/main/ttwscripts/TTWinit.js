/*
 * Evaluated last: starts the recorder's listeners and the dialog hooks, then marks the scripts as
 * loaded (window.ttr_initialized and TTW.loaded, which the driver reads) and tells the driver
 * through checkWebViewIsActive.
 */
(function () {
    var TTW = window.TTW;
    TTW.hookDialogs(window);
    window.TTWRecorder.install(document);
    window.ttr_initialized = true;
    TTW.loaded = true;
    TTW.initCount = (TTW.initCount || 0) + 1;
    if (window.checkWebViewIsActive && window.checkWebViewIsActive.setWebPageLoad) {
        window.checkWebViewIsActive.setWebPageLoad(TTW.initCount);
    }
})();
