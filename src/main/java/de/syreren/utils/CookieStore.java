/*
 * Hands out one process-wide CookieManager, created on the first call with a policy that accepts
 * every cookie.
 */
package de.syreren.utils;

import java.net.CookieManager;
import java.net.CookiePolicy;

public class CookieStore {
    private static CookieManager mCookieManager;

    public static CookieManager getInstance(){
        if(mCookieManager == null ){
            mCookieManager = new CookieManager();
            mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return mCookieManager;
    }
}
