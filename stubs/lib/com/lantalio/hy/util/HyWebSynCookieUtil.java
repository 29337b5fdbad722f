// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): copies the
// cookies the module's HttpManager holds into the web view's cookie store, so pages send them too.
package com.lantalio.hy.util;

import android.webkit.CookieManager;

import com.lantalio.atom.train.common.http.HttpManager;

import okhttp3.Cookie;

public class HyWebSynCookieUtil {

    public static void synCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : HttpManager.getInstance().getCookies()) {
            String url = (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path();
            cookieManager.setCookie(url, cookie.toString());
        }
        cookieManager.flush();
    }
}
