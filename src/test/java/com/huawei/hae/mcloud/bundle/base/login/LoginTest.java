/*
 * Covers sign-in and the gateway's cookie session. Login stores the user and the group's cookie.
 * Network.post to the echo endpoint answers with the login name, and signs in again when the
 * server or the local cookie ends the session. login and mag wrap these calls, and answer holds a
 * callback's user or its code and message. tearDown clears stored users, both groups' cookie keys
 * and loginCode so no sign-in leaks into the next test. A MockWebServer test checks two concurrent
 * calls to one url.
 */
package com.huawei.hae.mcloud.bundle.base.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.hae.mcloud.bundle.StubHost;
import com.huawei.hae.mcloud.bundle.base.Lark;
import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.login.model.storage.StorageManager;
import com.huawei.hae.mcloud.bundle.base.network.Network;
import com.huawei.hae.mcloud.bundle.base.network.NetworkResponse;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import stub.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppServerStub server;
    /**
     * answer[0] holds the User on success or the Integer code on failure, and answer[1] holds the
     * failure message.
     */
    private final Object[] answer = new Object[2];

    @Before
    public void setUp() throws Exception {
        server = StubHost.start();
    }

    @After
    public void tearDown() {
        // Clears both the group-less users and those of the "work" group, since the tests sign in
        // under each.
        StorageManager.getInstance().clear(null);
        StorageManager.getInstance().clear("work");
        // "cookie" and "cookie_work" are the keys that AppUtils.buildKey gives for no group and
        // for the "work" group.
        SPUtils.remove(AppUtils.getContext(), "cookie");
        SPUtils.remove(AppUtils.getContext(), "cookie_work");
        SPUtils.remove(AppUtils.getContext(), "loginCode");
    }

    private void login(String name, String password, String group) throws InterruptedException {
        // Cleared first so that the await below waits for this sign-in's answer.
        answer[0] = null;
        new Login(name, password).setGroup(group).login(new LoginCallback() {
            @Override
            public void onSuccess(User user) {
                answer[0] = user;
            }

            @Override
            public void onFailure(int code, String message) {
                answer[0] = code;
                answer[1] = message;
            }
        });
        // await idles the main looper, so a callback delivered there can run.
        StubHost.await(() -> answer[0] != null);
    }

    private NetworkResponse<String> mag(String group, Map<String, String> headers) {
        // The group travels as a header, and it must match the group used at sign-in for that
        // session to apply.
        headers.put("group", group);
        // For a live session the echo endpoint answers with the login name followed by " ping".
        return Network.post(server.url() + "/mcloud/mag/echo", headers, "ping", String.class, null);
    }

    /** Runs a request on a thread of its own, as an app would when a sign-in may be needed. */
    private NetworkResponse<String> magOffMain(String group) throws Exception {
        final Object[] result = new Object[1];
        Thread thread = new Thread(() -> result[0] = mag(group, new HashMap<>()));
        thread.start();
        // Bounded at 30 s. If the call has not finished by then, result[0] is still null.
        thread.join(30000);
        return (NetworkResponse<String>) result[0];
    }

    @Test
    public void signedInUserIsKeptAndAnswersTheGateway() throws Exception {
        login("alice", "s3cret&1", null);
        assertEquals("u001", ((User) answer[0]).getUserId());
        assertEquals("alice", Lark.getUser().getLoginName());
        // No group is given, so the session of the group-less sign-in above applies.
        NetworkResponse<String> response = mag(null, new HashMap<>());
        assertEquals(200, response.code);
        assertEquals("alice ping", response.result);
    }

    @Test
    public void signsInAgainWhenTheServerOrTheLocalCookieEndsTheSession() throws Exception {
        login("alice", "s3cret&1", "work");
        server.endSessions();
        // refused counts the requests the server turned away because their session had ended.
        int refused = server.refused.get();
        assertEquals("alice ping", magOffMain("work").result);
        // Exactly one refusal: the library signed in again and sent the request once more.
        assertEquals(refused + 1, server.refused.get());
        // the cookie lives 7 s: once it has lapsed locally, the sign-in comes before the request
        Thread.sleep(7500);
        server.endSessions();
        // No new refusal: the locally expired cookie made the library sign in before sending.
        assertEquals("alice ping", magOffMain("work").result);
        assertEquals(refused + 1, server.refused.get());

        // past the 6 s between sign-ins, one that is answered 1103 gives the local 1000 answer
        Thread.sleep(6500);
        // Flagging the account makes the server answer its sign-in with 1103, as for the second
        // account in failedSignIns.
        server.account("alice", "s3cret&1", "u001", true).endSessions();
        NetworkResponse<String> changed = magOffMain("work");
        // Unflagged straight away so that later tests can sign in normally.
        server.account("alice", "s3cret&1", "u001", false);
        assertEquals(1000, changed.code);
        assertEquals("You may be modified password.", changed.exception.getMessage());
    }

    @Test
    public void failedSignInsAndRefusedUnflaggedRequests() throws Exception {
        login("alice", "wrong", null);
        // A wrong password is answered with 1101, and no user is stored.
        assertEquals(1101, answer[0]);
        assertNull(Lark.getUser());
        Map<String, String> headers = new HashMap<>();
        headers.put("needCookie", "false");
        // needCookie set to false on this gateway url gives code 1000 with the message below.
        NetworkResponse<String> refused = mag(null, headers);
        assertEquals(1000, refused.code);
        assertEquals("this url need cookies,please set 'needCookie' to true.", refused.exception.getMessage());

        login("bob", "old", null);
        // The flagged account gets 1103, after which gateway requests fail with the local 1000
        // answer.
        assertEquals(1103, answer[0]);
        NetworkResponse<String> local = mag(null, new HashMap<>());
        assertEquals(1000, local.code);
        assertEquals("You may be modified password.", local.exception.getMessage());
    }

    @Test
    public void callsToOneUrlAtOnceEachKeepTheirNeedCookie() throws Exception {
        MockWebServer gateway = new MockWebServer();
        AtomicInteger count = new AtomicInteger();
        CountDownLatch secondEnded = new CountDownLatch(1);
        gateway.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // the first call's session is refused, once the second call has ended
                if (count.getAndIncrement() == 0) {
                    secondEnded.await();
                    // A magRequestStatus header of 1000 marks the session as ended, so the first
                    // call has to sign in again or resend.
                    return new MockResponse().addHeader("magRequestStatus", "1000");
                }
                return new MockResponse().setBody("ok");
            }
        });
        String url = gateway.url("/mcloud/mag/echo").toString();
        final Object[] first = new Object[1];
        Thread thread = new Thread(() -> first[0] = Network.post(url, new HashMap<>(), "ping", String.class, null));
        thread.start();
        // Blocks until the first call reaches the gateway, so that call is request 0.
        gateway.takeRequest();
        assertEquals("ok", Network.post(url, new HashMap<>(), "ping", String.class, null).result);
        // Releases the first call only after the second has returned its "ok".
        secondEnded.countDown();
        thread.join(30000);
        gateway.shutdown();
        // signed in again, or found no sign-in to make, it is sent once more
        assertEquals("ok", ((NetworkResponse<String>) first[0]).result);
    }

    @Test
    public void storageManagerKeepsUsersPerGroupAndClearsThem() throws Exception {
        login("alice", "s3cret&1", "work");
        StorageManager manager = StorageManager.getInstance();
        assertNull(manager.getUser(null));
        // Setting null does not remove the stored user, as the next line checks.
        manager.setUser(null, "work");
        assertEquals("alice", manager.getUser("work").getLoginName());
        assertEquals("alice", manager.getLogin("work").getLoginName());
        // clear removes both the user and the login for the group.
        manager.clear("work");
        assertNull(manager.getUser("work"));
        assertNull(manager.getLogin("work"));
    }
}
