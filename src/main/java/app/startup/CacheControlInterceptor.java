package app.startup;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * CacheControlInterceptor sets a long-lived public Cache-Control header on every response.
 */

public class CacheControlInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain ch) throws IOException {
        // The request is passed on unchanged.
        Response res = ch.proceed(ch.request().newBuilder().build());
        // Replaces the response's caching directive so caches keep it as public and long-lived.
        return res.newBuilder().header("Cache-Control", "public,max-age=30758400000").build();
    }
}
