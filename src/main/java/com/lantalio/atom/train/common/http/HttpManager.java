/*
 * One shared OkHttp client posts JSON bodies asynchronously and keeps cookies only in memory, for
 * the life of the process. Its cookie jar stores every cookie a response sets, replacing any
 * earlier cookie with the same name, domain and path. It sends back the stored cookies that match
 * each outgoing request URL. All access to the cookie list is synchronized on the list, because
 * OkHttp worker threads use the jar while getCookies may run on another thread.
 */
package com.lantalio.atom.train.common.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 网络请求：以JSON POST到服务地址，Cookie保存在内存中
 */
public class HttpManager {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static HttpManager sInstance;

    protected OkHttpClient mOkHttpClient;
    private final List<Cookie> mCookies = new ArrayList<Cookie>();

    protected HttpManager() {
        mOkHttpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                synchronized (mCookies) {
                    for (Cookie cookie : cookies) {
                        // Walks backwards so that removing index i does not shift the entries
                        // still to be checked.
                        for (int i = mCookies.size() - 1; i >= 0; i--) {
                            Cookie old = mCookies.get(i);
                            if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                                    && old.path().equals(cookie.path())) {
                                mCookies.remove(i);
                            }
                        }
                        mCookies.add(cookie);
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> result = new ArrayList<Cookie>();
                synchronized (mCookies) {
                    for (Cookie cookie : mCookies) {
                        // Cookie.matches checks the cookie's domain, its path and its secure-only
                        // flag against the request URL.
                        if (cookie.matches(url)) {
                            result.add(cookie);
                        }
                    }
                }
                return result;
            }
        }).build();
    }

    public static synchronized HttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpManager();
        }
        return sInstance;
    }

    /** 保存的Cookie */
    public List<Cookie> getCookies() {
        synchronized (mCookies) {
            // Returns a copy, so callers can iterate without holding the lock and cannot change
            // the stored list.
            return new ArrayList<Cookie>(mCookies);
        }
    }

    /** 异步POST JSON，返回可取消的Call */
    public Call post(String url, String json, Callback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, json)).build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue returns at once; the callback runs on an OkHttp worker thread rather than the
        // main thread, and the returned Call can be cancelled.
        call.enqueue(callback);
        return call;
    }
}
