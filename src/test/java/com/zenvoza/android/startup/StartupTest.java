/*
 * Robolectric tests for the process-wide objects that Startup.init builds and Startup.deinit
 * releases: two OkHttp clients, two Picasso instances and an event bus. Each test runs against a
 * plain HTTP mock server and an HTTPS one using the JVM's default SSL context, which shows that
 * only the SSL variants accept the self-signed server. A shared cached thread pool runs blocking
 * calls off the main looper, and tearDown shuts it down after deinit.
 */
package com.zenvoza.android.startup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.SocketPolicy;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * As JUnit rules, both servers are started before setUp and shut down after each test, so
     * every test gets fresh ports and response queues.
     */
    @Rule public final MockWebServer http = new MockWebServer();
    @Rule public final MockWebServer https = new MockWebServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService background = Executors.newCachedThreadPool();

    @Before
    public void setUp() throws Exception {
        // serves localhost.p12, self-signed, set in surefire's argLine
        https.useHttps(SSLContext.getDefault().getSocketFactory(), false);
        // Every accessor used below needs this init, and tearDown pairs it with deinit so no
        // instance leaks into the next test.
        Startup.init(app);
    }

    @After
    public void tearDown() {
        Startup.deinit();
        background.shutdownNow();
    }

    @Test
    public void lifecycle() throws Exception {
        OkHttpClient client = Startup.OkHttpClient();
        // A second init while still initialised keeps the existing instances, which the assertSame
        // checks confirm.
        Startup.init(app);
        assertSame(client, Startup.OkHttpClient());
        assertSame(Startup.OkHttpClientSSL(), Startup.OkHttpClientSSL());
        assertSame(Startup.Picasso(), Startup.Picasso());
        assertSame(Startup.PicassoSSL(), Startup.PicassoSSL());

        // NO_RESPONSE leaves the call hanging once the server has its request, so it is still in
        // flight when deinit runs. takeRequest blocks until that request has arrived.
        http.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Call call = client.newCall(new Request.Builder().url(http.url("/")).tag(Startup.TAG).build());
        background.submit(call::execute);
        http.takeRequest();
        // While initialised, Startup holds exactly two receivers registered on the application.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        Startup.deinit();
        // Idling the main looper runs any work that deinit posted before the cancellation and
        // receiver checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isCanceled());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertAccessorsThrow();

        Startup.init(app);
        // Re-initialising after deinit builds a new client rather than reusing the old one.
        assertNotSame(client, Startup.OkHttpClient());
    }

    @Test
    public void okHttpClientFetchesAndRefusesSelfSignedServer() throws Exception {
        http.enqueue(new MockResponse().setBody("plain"));
        assertEquals("plain", fetch(Startup.OkHttpClient(), http));
        assertThrows(SSLHandshakeException.class, () -> fetch(Startup.OkHttpClient(), https));
    }

    @Test
    public void okHttpClientSSLTrustsSelfSignedServer() throws Exception {
        https.enqueue(new MockResponse().setBody("secure"));
        assertEquals("secure", fetch(Startup.OkHttpClientSSL(), https));
    }

    @Test
    public void picassoLoadsImageAndRefusesSelfSignedServer() throws Exception {
        http.enqueue(png());
        assertEquals("3x2", load(Startup.Picasso(), http));
        // The Future wraps the exception thrown inside the task, so the handshake failure surfaces
        // as the cause.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> load(Startup.Picasso(), https));
        assertTrue(refused.getCause() instanceof SSLHandshakeException);
    }

    @Test
    public void picassoSSLLoadsFromSelfSignedServer() throws Exception {
        https.enqueue(png());
        assertEquals("3x2", load(Startup.PicassoSSL(), https));
    }

    @Test
    public void busDeliversPostedEvents() {
        String[] received = new String[1];
        // The bus delivers the post synchronously, so received[0] is set by the time post returns.
        Startup.Bus().register(new Object() {
            @Subscribe public void on(String event) { received[0] = event; }
        });
        Startup.Bus().post("event");
        assertEquals("event", received[0]);
    }

    private static void assertAccessorsThrow() {
        // The method references are only invoked inside assertThrows, so each accessor is checked
        // on its own.
        for (ThrowingRunnable accessor : new ThrowingRunnable[] {
                Startup::OkHttpClient, Startup::OkHttpClientSSL, Startup::Picasso, Startup::PicassoSSL, Startup::Bus })
            assertThrows(NullPointerException.class, accessor);
    }

    private static String fetch(OkHttpClient client, MockWebServer server) throws Exception {
        return client.newCall(new Request.Builder().url(server.url("/")).build()).execute().body().string();
    }

    // Picasso's get() refuses the main thread, where Robolectric runs tests
    private String load(Picasso picasso, MockWebServer server) throws Exception {
        // The outer get waits for the background task and rethrows its failures as
        // ExecutionException.
        Bitmap bitmap = background.submit(() -> picasso.load(server.url("/").toString()).get()).get();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static MockResponse png() {
        Buffer png = new Buffer();
        // A real 3x2 PNG lets load confirm that the image was decoded by its "3x2" size string.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        return new MockResponse().setBody(png);
    }
}
