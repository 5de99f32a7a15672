/*
 * Builds one started Volley queue on first use, with a disk cache under the app cache directory.
 * Its HurlStack has a URL rewriter that passes every request address through rewrite. Callers only
 * enqueue requests.
 */
package com.zalrinex.easyfarmer.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * 整个应用共用的一个Volley请求队列
 *
 * 设置了系统属性 easyfarmer.server（例如 http://127.0.0.1:18080）时，每个请求地址的
 * scheme://host:port 换成它，路径和参数不变；没有设置时地址保持原样。
 */
public class RequestQueueSingleton {

    //指向服务器的系统属性
    public static final String SERVER_PROPERTY = "easyfarmer.server";

    private static RequestQueueSingleton instance;
    private RequestQueue requestQueue;

    private RequestQueueSingleton(Context context) {
        //与Volley.newRequestQueue相同的组成（缓存目录volley，HurlStack）；不调用它，因为它还引用android-all 35中没有的AndroidHttpClient
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return rewrite(originalUrl);
            }
        });
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
        requestQueue.start();
    }

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        // The Context is used only on this first call, to locate the cache directory; later calls
        // ignore theirs.
        if (instance == null) {
            instance = new RequestQueueSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * 把地址的 scheme://host:port 换成系统属性 easyfarmer.server 的值
     */
    static String rewrite(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        // Trailing slashes are stripped because the kept part of the URL starts with its own '/'.
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int schemeEnd = url.indexOf("://");
        // A URL without a scheme is passed through unchanged.
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int index = url.indexOf(c, schemeEnd + 3);
            if (index >= 0 && index < pathStart) {
                pathStart = index;
            }
        }
        return server + url.substring(pathStart);
    }
}
