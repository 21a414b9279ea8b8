package de.syreren.utils;

import java.net.HttpCookie;
import java.net.URI;

/**
 * Hands a login session on between the app's own requests (CookieStore) and the web views
 * (android.webkit.CookieManager).
 */
public class SessionManager {

    /**
     * Looks up the session cookie named sessionId for url, first among the cookies of the app's
     * own requests, then among the web view cookies, and stores it for cookieUrl in both, so
     * requests and web views share the session; without cookieUrl it stays with url. Returns
     * whether the cookie was found.
     */
    public static boolean extractCookies(String url, String sessionId, String cookieUrl) {
        HttpCookie session = null;
        for (HttpCookie cookie : CookieStore.getInstance().getCookieStore().get(URI.create(url))) {
            if (cookie.getName().equals(sessionId)) {
                session = cookie;
            }
        }
        if (session == null) {
            String webCookies = android.webkit.CookieManager.getInstance().getCookie(url);
            if (webCookies != null) {
                for (HttpCookie cookie : SystemHelper.getCookiesFromString(webCookies)) {
                    if (cookie.getName().equals(sessionId)) {
                        session = cookie;
                    }
                }
            }
        }
        if (session == null) {
            return false;
        }

        if (cookieUrl == null) {
            cookieUrl = url;
        }
        HttpCookie cookie = new HttpCookie(session.getName(), session.getValue());
        cookie.setDomain(SystemHelper.getDomainOfUrl(cookieUrl));
        cookie.setPath("/");
        // Version 0 sends the plain "name=value" form servers expect.
        cookie.setVersion(0);
        CookieStore.getInstance().getCookieStore().add(URI.create(cookieUrl), cookie);
        android.webkit.CookieManager.getInstance().setCookie(cookieUrl, session.getName() + "=" + session.getValue());
        return true;
    }
}
