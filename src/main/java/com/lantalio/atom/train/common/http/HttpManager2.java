/*
 * Supplies a lazily created shared HttpManager whose OkHttp client is rebuilt from the parent's
 * client so that no cookies are stored or sent.
 */
package com.lantalio.atom.train.common.http;

import okhttp3.CookieJar;

/**
 * 不使用Cookie的另一个HttpManager实例
 *
 */
public class HttpManager2 extends HttpManager {

    private static HttpManager2 mInstance;

    public HttpManager2(){
        super();
        mOkHttpClient = mOkHttpClient.newBuilder().cookieJar(CookieJar.NO_COOKIES).build();
    }



    public static synchronized HttpManager2 getInstance() {
        if (mInstance == null) {
            mInstance = new HttpManager2();
        }

        return mInstance;
    }

}
