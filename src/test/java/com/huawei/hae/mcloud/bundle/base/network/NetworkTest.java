package com.huawei.hae.mcloud.bundle.base.network;

import static org.junit.Assert.assertEquals;

import com.huawei.hae.mcloud.bundle.base.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        AppUtils.init(RuntimeEnvironment.getApplication());
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void syncGetReturnsTheServedText() {
        server.enqueue(new MockResponse().setBody("hello"));
        NetworkResponse<String> response = Network.get(server.url("/a").toString(), null, null, String.class);
        assertEquals(200, response.code);
        assertEquals("hello", response.result);
    }
}
