/*
 * Sends TieinProtocol through its asynchronous request path to ServerRule's server. A
 * ProtocolCallback appends each outcome to calls, and ServerRule.idleUntil waits until something
 * lands there. The tests cover experiment ids getting one slot each, a refusal that still reaches
 * onSuccess with its code, and a stopped server reaching only onError with no result. They also
 * cover cancel suppressing both callbacks, and which of HttpManager and HttpManager2 sends a
 * cookie back.
 */
package com.lantalio.atom.train.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantalio.atom.train.ServerRule;
import com.lantalio.atom.train.common.http.HttpManager;
import com.lantalio.atom.train.common.http.HttpManager2;
import com.lantalio.atom.train.common.manager.ServerConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class TieinProtocolTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Shared by the callbacks and the tests; the cookie test also appends from OkHttp's callback
     * thread, which is why it adds inside a synchronized block.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * onSuccess records the result code, so a server refusal shows up as success 1 rather than as
     * error.
     */
    private ProtocolCallback<TieinProtocol> recorder() {
        return new ProtocolCallback<TieinProtocol>() {
            @Override
            public void onSuccess(TieinProtocol protocol) {
                calls.add("success " + protocol.getResultCode());
            }

            @Override
            public void onError(TieinProtocol protocol) {
                calls.add("error");
            }
        };
    }

    @Test
    public void requestSendsExpIdsAndGetsOneSlotEach() throws Exception {
        TieinProtocol protocol = new TieinProtocol();
        protocol.getParam().expIds.add("ab");
        protocol.getParam().expIds.add("abc");
        protocol.request(null, recorder());
        ServerRule.idleUntil(() -> !calls.isEmpty());

        assertEquals("[success 0]", calls.toString());
        // The server keeps each request body, and the ids arrive in the order they were added.
        assertEquals("[\"ab\",\"abc\"]", rule.server.requests.get(0).getJSONObject("param").getJSONArray("expIds").toString());
        List<TieinProtocol.Result.TieinContent> results = protocol.getResult().data.results;
        assertEquals(2, results.size());
        assertEquals("ab", results.get(0).expId);
        assertEquals("B", results.get(0).slot); // 97 + 98 is odd
        assertEquals("A", results.get(1).slot); // 97 + 98 + 99 is even
    }

    @Test
    public void serverRefusalKeepsItsCode() throws Exception {
        TieinProtocol protocol = new TieinProtocol();
        protocol.request(null, recorder());
        ServerRule.idleUntil(() -> !calls.isEmpty());
        // With no expIds the server answers code 1 with a reason, and that answer still goes to
        // onSuccess.
        assertEquals("[success 1]", calls.toString());
        assertEquals("expIds为空", protocol.getResult().bstatus.des);
    }

    @Test
    public void serverDownCallsOnErrorOnly() throws Exception {
        rule.server.stop();
        TieinProtocol protocol = new TieinProtocol();
        protocol.getParam().expIds.add("x");
        protocol.request(null, recorder());
        ServerRule.idleUntil(() -> !calls.isEmpty());
        assertEquals("[error]", calls.toString());
        // onError leaves the result unset.
        assertNull(protocol.getResult());
    }

    @Test
    public void cancelBeforeTheAnswerGivesNoCallback() throws Exception {
        TieinProtocol protocol = new TieinProtocol();
        protocol.getParam().expIds.add("x");
        protocol.request(null, recorder());
        // The cancel comes right after request and before any idling, so the answer cannot have
        // been delivered yet.
        protocol.cancel();
        // About half a second of idling the main looper gives a callback that was not cancelled
        // time to be recorded.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(calls.isEmpty());
    }

    @Test
    public void httpManagerSendsBackTheServersCookieAndHttpManager2DoesNot() throws Exception {
        String url = ServerConfigManager.getInstance().getServerConfig(ServerConfigManager.KEY_SERVER_URL) + "/TIEIN_ABTEST";
        // Each manager posts twice, so its second request shows whether a cookie from the first
        // answer is sent back; requests 0 and 1 come from HttpManager, and 2 and 3 from
        // HttpManager2.
        HttpManager[] managers = {HttpManager.getInstance(), HttpManager.getInstance(),
                HttpManager2.getInstance(), HttpManager2.getInstance()};
        for (int i = 0; i < managers.length; i++) {
            HttpManager manager = managers[i];
            // expected is final so the lambda can use it. Waiting for each response before the
            // next post keeps the server's request log in send order.
            final int expected = i + 1;
            manager.post(url, "{}", new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, java.io.IOException e) {
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    response.close();
                    synchronized (calls) {
                        calls.add("done");
                    }
                }
            });
            ServerRule.idleUntil(() -> calls.size() == expected);
        }
        // HttpManager's second request carries the session cookie set by the first answer.
        assertNotNull(rule.server.requests.get(1).getString("cookie"));
        assertTrue(rule.server.requests.get(1).getString("cookie").startsWith("session="));
        // HttpManager2 sends no cookie on either request and keeps none.
        assertNull(rule.server.requests.get(2).getString("cookie"));
        assertNull(rule.server.requests.get(3).getString("cookie"));
        assertFalse(HttpManager2.getInstance().getCookies().size() > 0);
    }
}
