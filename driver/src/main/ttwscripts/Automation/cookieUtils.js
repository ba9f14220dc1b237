/*
 * The page's cookies, for the output-cookie and output-cookieByName commands.
 */
(function () {
    var TTW = window.TTW;

    TTW.getCookies = function () {
        return TTW.doc().cookie;
    };

    TTW.getCookieByName = function (name) {
        var cookies = TTW.getCookies().split(';'), i, cookie, equals;
        for (i = 0; i < cookies.length; i++) {
            cookie = cookies[i].replace(/^\s+/, '');
            equals = cookie.indexOf('=');
            if (equals > 0 && cookie.substring(0, equals) === name) {
                return TTW.decodeArg(cookie.substring(equals + 1));
            }
        }
        return null;
    };
})();
