package com.lantalio.atom.train;

import com.lantalio.atom.train.common.manager.ServerConfigManager;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import trainserver.TrainServer;

/** Starts the server stand-in on a free loopback port and points the server setting at it. */
public class ServerRule extends ExternalResource {
    public TrainServer server;

    @Override
    protected void before() throws Throwable {
        server = TrainServer.start(0);
        ServerConfigManager.getInstance().set(ServerConfigManager.KEY_SERVER_URL, server.url());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers arrive from the network thread). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
