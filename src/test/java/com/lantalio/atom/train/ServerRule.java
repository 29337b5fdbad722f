package com.lantalio.atom.train;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.http.HttpManager;
import com.lantalio.atom.train.common.manager.ServerConfigManager;
import com.lantalio.atom.train.protocol.ProtocolCallback;
import com.lantalio.atom.train.protocol.base.BaseProtocol;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import trainserver.TrainServer;

/** Starts the server stand-in on a free loopback port and points the server setting at it. */
public class ServerRule extends ExternalResource {
    public TrainServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 picks a free port for each test.
        server = TrainServer.start(0);
        // Set before every test so protocols post to this server.
        ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, server.url());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The url of a server that has stopped: a request to it fails as with no network. */
    public static String deadUrl() throws Exception {
        // Started and stopped at once, so its port refuses connections and a request fails as with
        // no network.
        TrainServer dead = TrainServer.start(0);
        dead.stop();
        return dead.url();
    }

    /** The params of the requests the server received for key, in order. */
    public List<JSONObject> params(String key) {
        List<JSONObject> params = new ArrayList<>();
        // The list is copied under the server lock because the server thread appends while the
        // test reads.
        synchronized (server) {
            for (JSONObject request : server.requests) {
                if (key.equals(request.getString("key"))) {
                    params.add(request.getJSONObject("param"));
                }
            }
        }
        return params;
    }

    /** Runs the main looper until the condition holds (answers arrive from the network thread). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Checked before idling, so a condition that already holds returns at once. Otherwise the
        // wait throws AssertionError after 10 s.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives the network thread time to post its answer before the looper runs.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Sends the protocol from no page and waits for its answer. */
    public static <T extends BaseProtocol> T call(T protocol) throws Exception {
        final boolean[] done = {false};
        // Only success ends the wait. An error answer leaves done false, and call fails with a
        // timeout.
        protocol.request(null, new ProtocolCallback<T>() {
            @Override
            public void onSuccess(T p) {
                done[0] = true;
            }
        });
        idleUntil(() -> done[0]);
        return protocol;
    }

    /**
     * What the pages read as server time until the next answer arrives (the JDK server stamps
     * its Date header with the real time, so a test sets the client's offset itself).
     */
    public static void clientTime(long millis) throws Exception {
        // Read by field name, so renaming sServerTimeOffset in BaseProtocol breaks this. Example:
        // millis = now + 60000 gives offset 60000.
        Field offset = BaseProtocol.class.getDeclaredField("sServerTimeOffset");
        offset.setAccessible(true);
        // The next answer's Date header overwrites this value.
        offset.setLong(null, millis - System.currentTimeMillis());
    }

    /** Idles the main looper until no call is under way and no answer waits to be handed over. */
    public static void settle() throws Exception {
        // Also read by field name, so renaming mOkHttpClient breaks this.
        Field client = HttpManager.class.getDeclaredField("mOkHttpClient");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(HttpManager.getInstance())).dispatcher();
        idleUntil(() -> {
            ShadowLooper.idleMainLooper();
            // Both counts must be zero and the looper empty. The looper is idled inside the check
            // so answers posted during the wait are handled too.
            return calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }
}
