/*
 * Calls CheckAppVersion and CheckPluginVersion against the stub server that StubHost starts, whose
 * /upgrade answer is computed from its catalogue, and compares each version_status or failure
 * text. Each callback is a dynamic proxy that writes into the single answer field, and await()
 * waits for that field and then clears it. The checks must therefore run one after another.
 */
package com.huawei.hae.mcloud.bundle.base.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.huawei.hae.mcloud.bundle.StubHost;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.MamAppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.MamPluginVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.W3AppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.WeLinkAppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.WeLinkPluginVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.MamAppCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.MamPluginCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.W3AppCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.WeLinkAppCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.WeLinkPluginCallback;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {
    /** The last answer: the result, or the failure as "code message". */
    private Object answer;

    @Before
    public void setUp() throws Exception {
        StubHost.start();
    }

    /** A callback of the given type that keeps what it is told in answer. */
    private <C> C answer(Class<C> type) {
        // A call to onSuccess stores its first argument; any other call is taken as
        // onFailure(code, message) and stored as "code message", e.g. "16001 unknown app
        // demo.none". Returning null serves the void callback methods.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            answer = "onSuccess".equals(method.getName()) ? args[0] : args[0] + " " + args[1];
            return null;
        }));
    }

    private Object await() throws InterruptedException {
        StubHost.await(() -> answer != null);
        Object result = answer;
        // Clearing the field makes the next await wait for a fresh answer instead of returning
        // this one again.
        answer = null;
        return result;
    }

    private int w3(String version) throws InterruptedException {
        new CheckAppVersion().checkW3AppVersion("demo.app", version, "android", null, null, answer(W3AppCallback.class));
        return ((W3AppVersion) await()).version_status;
    }

    private int mam(String alias, String version) throws InterruptedException {
        new CheckAppVersion().checkMamAppVersion(alias, version, null, null, answer(MamAppCallback.class));
        return ((MamAppVersion) await()).version_status;
    }

    private int weLink(String version) throws InterruptedException {
        new CheckAppVersion().checkWeLinkAppVersion("demo.app", version, null, null, answer(WeLinkAppCallback.class));
        return ((WeLinkAppVersion) await()).version_status;
    }

    /**
     * Builds the plugin list the checks take: one map per alias and version, with the keys
     * aliasName and ver.
     */
    private static List<Map<String, String>> plugins(String... aliasAndVersion) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < aliasAndVersion.length; i += 2) {
            Map<String, String> plugin = new HashMap<>();
            plugin.put("aliasName", aliasAndVersion[i]);
            plugin.put("ver", aliasAndVersion[i + 1]);
            list.add(plugin);
        }
        return list;
    }

    @Test
    public void appUpToDateAndOlderThroughEachStore() throws Exception {
        // The statuses 101, 102 and 103 line up with the stub's catalogue results of up to date,
        // update offered and below the lowest supported version. The stub's -1 for an alias
        // missing from its catalogue matches 104.
        assertEquals(101, w3("20"));
        assertEquals(102, w3("15"));
        assertEquals(103, w3("9"));
        assertEquals(101, mam("demo.app", "21"));
        assertEquals(102, mam("demo.app", "12"));
        assertEquals(104, mam("demo.unknown", "1"));
        assertEquals(101, weLink("20"));
        assertEquals(102, weLink("10"));
        assertEquals(103, weLink("1"));
    }

    @Test
    public void pluginChecksGiveEachPluginItsStatus() throws Exception {
        // demo.plugin.news appears twice at different versions, and demo.plugin.none is not in the
        // catalogue, so the four entries should come back in list order as 101 to 104.
        List<Map<String, String>> list = plugins("demo.plugin.mail", "5", "demo.plugin.news", "3", "demo.plugin.news", "1", "demo.plugin.none", "1");
        new CheckPluginVersion().checkMamPluginVersion("demo.app", "20", list, null, null, answer(MamPluginCallback.class));
        List<MamPluginVersion> mam = (List<MamPluginVersion>) await();
        int[] expected = {101, 102, 103, 104};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], mam.get(i).version_status);
        }
        // Only the first three plugins go to the WeLink check, whose statuses arrive in the result
        // list of one WeLinkPluginVersion.
        new CheckPluginVersion().checkWeLinkPluginVersion("demo.app", "20", list.subList(0, 3), null, null, answer(WeLinkPluginCallback.class));
        WeLinkPluginVersion weLink = (WeLinkPluginVersion) await();
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], weLink.result.get(i).version_status);
        }
    }

    @Test
    public void failures() throws Exception {
        // Each missing or empty argument is refused with 16001 and a message naming the parameter,
        // delivered through onFailure and not thrown.
        new CheckAppVersion().checkMamAppVersion("", "1", null, null, answer(MamAppCallback.class));
        assertEquals("16001 The params of appName can not be null", await());
        new CheckAppVersion().checkWeLinkAppVersion("demo.app", null, null, null, answer(WeLinkAppCallback.class));
        assertEquals("16001 The params of appVersion can not be null", await());
        new CheckAppVersion().checkW3AppVersion("demo.app", "1", null, null, null, answer(W3AppCallback.class));
        assertEquals("16001 The params of client can not be null", await());
        new CheckPluginVersion().checkMamPluginVersion("demo.app", "1", new ArrayList<>(), null, null, answer(MamPluginCallback.class));
        assertEquals("16001 The params of pluginList can not be null", await());
        // For an app missing from the catalogue the stub answers with an unknown app message,
        // which both plugin checks pass on with code 16001.
        new CheckPluginVersion().checkWeLinkPluginVersion("demo.none", "1", plugins("demo.plugin.mail", "1"), null, null, answer(WeLinkPluginCallback.class));
        assertEquals("16001 unknown app demo.none", await());
        new CheckPluginVersion().checkMamPluginVersion("demo.none", "1", plugins("demo.plugin.mail", "1"), null, null, answer(MamPluginCallback.class));
        assertEquals("16001 unknown app demo.none", await());
        // Unlike the other bad arguments, a null callback throws IllegalArgumentException at once.
        try {
            new CheckAppVersion().checkMamAppVersion("demo.app", "1", null, null, null);
            fail();
        } catch (IllegalArgumentException expectedException) {
            // a null callback is refused
        }

        // A second MockWebServer that answers with broken JSON takes the host's place. hostUrl is
        // set to its address with the trailing slash removed, and the unparseable reply comes back
        // as 16001 with a data error message.
        MockWebServer garbled = new MockWebServer();
        garbled.enqueue(new MockResponse().setBody("{not json"));
        garbled.start();
        SPUtils.put(AppUtils.getContext(), "hostUrl", garbled.url("").toString().replaceAll("/$", ""));
        new CheckPluginVersion().checkWeLinkPluginVersion("demo.app", "1", plugins("demo.plugin.mail", "1"), null, null, answer(WeLinkPluginCallback.class));
        assertEquals("16001 response data is error.", await());
        garbled.shutdown();
    }
}
