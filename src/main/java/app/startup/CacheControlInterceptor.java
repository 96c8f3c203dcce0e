package app.startup;

import http.HttpInterceptor;
import http.HttpResponse;

/**
 * CacheControlInterceptor sets a long-lived public Cache-Control header on every response.
 */

public class CacheControlInterceptor implements HttpInterceptor {
    @Override
    public HttpResponse intercept(HttpInterceptor.RequestChain ch) {
        // The request is passed on unchanged.
        HttpResponse res = ch.proceed(ch.request().newBuilder().build());
        // Replaces the response's caching directive so caches keep it as public and long-lived.
        return res.newBuilder().header("Cache-Control", "public,max-age=30758400000").build();
    }
}
