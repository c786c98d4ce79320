/*
 * Drives Network, OkHttpHelper and OkHttpRequest.Builder against a local MockWebServer and checks
 * status codes, body conversion, the callback thread, cancellation, the headers and bodies sent,
 * upload progress and ranges, the gateway URL rewrite, retries and the offline cache.
 * MockWebServer hands out enqueued responses in order, whatever the path, so each test enqueues
 * just what its calls consume. Async results come back through the Answer callback and the shared
 * answer array, which the test polls with StubHost.await.
 */
package com.huawei.hae.mcloud.bundle.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.huawei.hae.mcloud.bundle.StubHost;
import com.huawei.hae.mcloud.bundle.base.network.callback.BeanCallback;
import com.huawei.hae.mcloud.bundle.base.network.callback.StringCallback;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.OkHttpHelper;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.request.OkHttpRequest;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.IOUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Slot 0 holds the result text or the failure code, slot 1 whether onSuccess ran on the main
     * looper, and slot 2 the last progress as "written/total".
     */
    private final Object[] answer = new Object[3];

    public static class Bean {
        String name;
    }

    /** An upload callback that also takes the progress. */
    private class Answer extends StringCallback implements NetworkProgress {
        @Override
        public void onSuccess(Map<String, String> headers, String result) {
            answer[0] = result;
            answer[1] = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Only the code is kept, so after a cancel slot 0 holds the Integer -2.
         */
        @Override
        public void onFailure(int code, String message) {
            answer[0] = code;
        }

        @Override
        public void onProgress(long bytesWritten, long contentLength) {
            answer[2] = bytesWritten + "/" + contentLength;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Sets the context that AppUtils.getContext() hands out later to SPUtils and the
        // connectivity lookup.
        AppUtils.init(RuntimeEnvironment.getApplication());
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Pairs the arguments into a map, so map("q", "1") gives {q=1}; an odd count reads past the
     * array's end and throws.
     */
    private static Map<String, String> map(String... keyAndValue) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyAndValue.length; i += 2) {
            map.put(keyAndValue[i], keyAndValue[i + 1]);
        }
        return map;
    }

    @Test
    public void syncGetReturnsTheServedText() {
        server.enqueue(new MockResponse().setBody("hello"));
        NetworkResponse<String> response = Network.get(url("/a"), null, null, String.class);
        assertEquals(200, response.code);
        assertEquals("hello", response.result);
    }

    @Test
    public void syncConversionsAndErrors() throws Exception {
        server.enqueue(new MockResponse().setBody("stream"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"one\"}"));
        server.enqueue(new MockResponse().setBody("[{\"name\":\"a\"},{\"name\":\"b\"}]"));
        // A non-2xx reply keeps its code, and its body text becomes the exception's message.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        assertEquals("stream", IOUtils.streamToString(Network.get(url("/s"), null, null, InputStream.class).result));
        assertEquals("one", Network.get(url("/b"), null, null, Bean.class).result.name);
        assertEquals("b", Network.get(url("/c"), null, null, Bean[].class).result[1].name);
        NetworkResponse<String> notFound = Network.get(url("/d"), null, null, String.class);
        assertEquals(404, notFound.code);
        assertEquals("gone", notFound.exception.getMessage());
        // With the server down the connection fails, and the synchronous call reports code -1
        // instead of throwing.
        server.shutdown();
        assertEquals(-1, Network.get(url("/e"), null, null, String.class).code);
    }

    @Test
    public void asyncCallbacksComeOnTheMainThreadAndCancelGivesMinusTwo() throws Exception {
        server.enqueue(new MockResponse().setBody("async"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"bean\"}"));
        // Headers held back five seconds keep this request pending long enough for the cancel
        // below.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(5, TimeUnit.SECONDS));
        Network.get(url("/a"), null, map("q", "1"), new Answer());
        StubHost.await(() -> answer[0] != null);
        assertEquals("async", answer[0]);
        assertEquals(true, answer[1]);
        assertEquals("/a?q=1", server.takeRequest().getPath());

        final Bean[] bean = new Bean[1];
        Network.get(url("/b"), null, null, new BeanCallback<Bean>(Bean.class) {
            @Override
            public void onSuccess(Map<String, String> headers, Bean result) {
                bean[0] = result;
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
        StubHost.await(() -> bean[0] != null);
        assertEquals("bean", bean[0].name);

        answer[0] = null;
        // The tag goes in the header map, and cancelling by that tag ends the pending call with -2
        // in onFailure.
        Network.get(url("/c"), map("tag", "slow"), null, new Answer());
        Network.cancel("slow");
        StubHost.await(() -> answer[0] != null);
        assertEquals(-2, answer[0]);
    }

    @Test
    public void requestsCarryTheCallersParts() throws Exception {
        // The six responses cover the form post, the two JSON posts, the two uploads and the
        // multipart PUT.
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse().setBody("ok"));
        }
        // The asserts show the form body, headers the library adds (osTarget, traceId) and that
        // needCookie is not sent.
        Network.post(url("/form"), map("connectTimeout", "5000", "retryNumber", "0"), map("a", "1"), String.class, null);
        RecordedRequest form = server.takeRequest();
        assertEquals("a=1", form.getBody().readUtf8());
        assertEquals("0", form.getHeader("osTarget"));
        assertNotNull(form.getHeader("traceId"));
        assertNull(form.getHeader("needCookie"));

        // A caller's Content-Type wins over the JSON default; takeRequest returns the two requests
        // in the order they were sent.
        Network.post(url("/json"), map("Content-Type", "text/plain"), "{}", String.class, null);
        Network.post(url("/json"), null, "{}", String.class, null);
        assertTrue(server.takeRequest().getHeader("Content-Type").startsWith("text/plain"));
        assertEquals("application/json; charset=utf-8", server.takeRequest().getHeader("Content-Type"));

        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "abcdefgh".getBytes("UTF-8"));
        Network.upload(url("/file"), null, file, new Answer());
        StubHost.await(() -> "8/8".equals(answer[2]) && "ok".equals(answer[0]));
        assertEquals("abcdefgh", server.takeRequest().getBody().readUtf8());
        // With offset 2 and length 3, bytes 2 to 4 of "abcdefgh" are sent, so the body is "cde".
        Network.upload(url("/block"), map("offset", "2", "length", "3"), file, new Answer());
        assertEquals("cde", server.takeRequest().getBody().readUtf8());

        OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url("/multi")).put()
                .files(Collections.singletonMap("doc", file)).datas(map("k", "v")).build(), String.class);
        String multipart = server.takeRequest().getBody().readUtf8();
        assertTrue(multipart, multipart.contains("name=\"k\"") && multipart.contains("filename=\"" + file.getName() + "\"")
                && multipart.contains("abcdefgh"));

        // With these two values stored for group g, the builder should move a /mcloud/mag/ URL to
        // https on gateway.example and keep the path.
        SPUtils.put(AppUtils.getContext(), "http_g", "2.0");
        SPUtils.put(AppUtils.getContext(), "domain_g", "gateway.example");
        assertEquals("https://gateway.example/mcloud/mag/x", new OkHttpRequest.Builder().url("http://old.example/mcloud/mag/x")
                .headers(map("group", "g")).build().getRequest().url().toString());
    }

    @Test
    public void timeoutsAreTriedAgainAndNoNetworkUsesTheCache() throws Exception {
        server.enqueue(new MockResponse().setBody("kept"));
        // This first fetch leaves "kept" in the cache used at the end, and the request count is 1
        // after it.
        assertEquals("kept", Network.get(url("/cached"), null, null, String.class).result);
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        }
        // A 200 ms read timeout with retryNumber 1 gives -1 after three requests reach /t. That
        // takes the count from 1 to 4 and leaves one NO_RESPONSE queued.
        assertEquals(-1, Network.get(url("/t"), map("readTimeout", "200", "retryNumber", "1"), null, String.class).code);
        assertEquals(4, server.getRequestCount());

        final ConnectivityManager cm = (ConnectivityManager) AppUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network 300 ms in, well inside the 1500 ms read timeout, so the
        // waiting request sees the network vanish and fails with 10001.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
                // the network only goes a little early
            }
            shadowOf(cm).setActiveNetworkInfo(null);
        }).start();
        assertEquals(10001, Network.get(url("/t"), map("readTimeout", "1500"), null, String.class).code);

        // Offline, the cached path is served from the cache and an uncached one gives 504. Neither
        // reaches the server: the count of 5 is 4 plus the second /t.
        assertEquals("kept", Network.get(url("/cached"), null, null, String.class).result);
        assertEquals(504, Network.get(url("/never"), null, null, String.class).code);
        assertEquals(5, server.getRequestCount());
    }
}
