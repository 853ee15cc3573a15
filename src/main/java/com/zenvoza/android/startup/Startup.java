/*
 * Keeps one process-wide instance, built from a Context, that lazily creates and caches two OkHttp
 * clients, two Picasso instances and an Otto Bus. The static accessors reach that instance and
 * throw until init has run. The second Picasso downloads through the second client, so requesting
 * it also creates that client. deinit cancels requests tagged "Startup", shuts both Picasso
 * instances down, unregisters from the bus and drops the instance so a later init starts fresh.
 */
package com.zenvoza.android.startup;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class Startup {

    public static final String TAG = "Startup";

    // ==================================================
    // Instances

    private static Startup instance;

    /**
     * Used only to build the Picasso instances, and held for as long as the instance lives.
     */
    private Context context;

    private OkHttpClient okHttpClient;

    private OkHttpClient okHttpClientSSL;

    private Picasso picasso;

    private Picasso picassoSSL;

    private Bus bus;

    // ==================================================
    // Constructors

    private Startup(Context context) {
        this.context = context;
    }

    // ==================================================
    // Initiators

    private void destructor() {
        // Only calls tagged "Startup" are cancelled; calls with other tags are left running.
        if (okHttpClient != null) { okHttpClient.cancel(TAG); okHttpClient = null; }
        if (okHttpClientSSL != null) { okHttpClientSSL.cancel(TAG); okHttpClientSSL = null; }
        // Tagged Picasso requests are cancelled before shutdown.
        if (picasso != null) { picasso.cancelTag(TAG); picasso.shutdown(); picasso = null; }
        if (picassoSSL != null) { picassoSSL.cancelTag(TAG); picassoSSL.shutdown(); picassoSSL = null; }
        // The bus is only non-null after getBus registered this object, so this unregister always
        // pairs with that registration.
        if (bus != null) { bus.unregister(this); bus = null; }
    }

    private OkHttpClient getOkHttpClient() {
        // Created on first request and then reused for every later call until deinit.
        if (okHttpClient == null)
            okHttpClient = new OkHttpClient();
        return okHttpClient;
    }

    private OkHttpClient getOkHttpClientSSL() {
        if (okHttpClientSSL == null) {
            okHttpClientSSL = new OkHttpClient();

            // If building the factory throws, the trace is printed and the client keeps its
            // default socket factory, yet it is still cached and returned.
            try { okHttpClientSSL.setSslSocketFactory(getSSLSocketFactory()); }
            catch (NoSuchAlgorithmException | KeyManagementException e) { e.printStackTrace(); }
        }
        return okHttpClientSSL;
    }

    // Socket factory whose trust manager accepts every server certificate
    private SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new X509TrustManager[] { new X509TrustManager() {

            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, new SecureRandom());

        return sslContext.getSocketFactory();
    }

    private Picasso getPicasso() {
        if (picasso == null)
            picasso = new Picasso.Builder(context)
                    .build();
        return picasso;
    }

    private Picasso getPicassoSSL() {
        if (picassoSSL == null)
            picassoSSL = new Picasso.Builder(context)
                    .downloader(new OkHttpDownloader(getOkHttpClientSSL()))
                    .build();
        return picassoSSL;
    }

    private Bus getBus() {
        if (bus == null) {
            bus = new Bus();
            // Registration happens once, when the bus is created.
            bus.register(this);
        }

        return bus;
    }

    // ==================================================
    // Static Methods

    private static void assertInstance() {
        if (instance == null) {
            // Thrown without a message whenever an accessor runs before init or after deinit.
            throw new NullPointerException();
        }
    }

    public static void init(Context context) {
        // A repeated init is ignored and the first Context is kept; call deinit first to use a
        // different one.
        if (instance != null) {
            return;
        }

        instance = new Startup(context);
    }

    public static void deinit() {
        if (instance == null) {
            return;
        }

        // Releases the cached objects before the instance is dropped.
        instance.destructor();
        instance = null;
    }

    public static OkHttpClient OkHttpClient() {
        assertInstance();
        return instance.getOkHttpClient();
    }

    public static OkHttpClient OkHttpClientSSL() {
        assertInstance();
        return instance.getOkHttpClientSSL();
    }

    public static Picasso Picasso() {
        assertInstance();
        return instance.getPicasso();
    }

    public static Picasso PicassoSSL() {
        assertInstance();
        return instance.getPicassoSSL();
    }

    public static Bus Bus() {
        assertInstance();
        return instance.getBus();
    }
}
