/*
 * Single shared factory of OkHttpClient builders, so every client can be sent to another server by
 * a single system property. builder reads the property on each call, so a value set later affects
 * only clients built after it.
 */
package gcd.bint.util;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Every HTTP client of the app is built from here.
 */
public class OkHttp {

    private static final OkHttp instance = new OkHttp();

    public static OkHttp instance() {
        return instance;
    }

    /**
     * A fresh builder on every call. When the system property bint.server names a server (e.g.
     * http://127.0.0.1:8090) every request goes there instead, with the same path and query and the
     * original host in the Host header.
     */
    public OkHttpClient.Builder builder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String property = System.getProperty("bint.server");
        // HttpUrl.parse returns null for a malformed value, so an unparsable property leaves
        // requests untouched.
        final HttpUrl server = property == null ? null : HttpUrl.parse(property);
        if (server != null) {
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                // Only scheme, host and port are replaced; the Host header carries the original
                // host name without its port.
                return chain.proceed(request.newBuilder()
                        .url(request.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build())
                        .header("Host", request.url().host())
                        .build());
            });
        }
        return builder;
    }
}
