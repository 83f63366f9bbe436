package com.quaronex.smarttown;

import cloud.CloudServer;

import com.quaronex.smarttown.util.Utility;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh cloud replacement on https://localhost (port 443) for each test, as a JUnit rule:
 * {@code @Rule public TestCloud cloud = new TestCloud();}, then {@code cloud.server()}.
 */
public class TestCloud extends ExternalResource {
    private CloudServer server;

    @Override
    protected void before() throws Throwable {
        // Each test is a fresh install, but GlobalValue keeps the session in static fields that
        // outlive a test: drop the token and expiration an earlier test's login left there.
        Utility.clearClientToken(RuntimeEnvironment.getApplication());
        server = new CloudServer().start(443);
    }

    @Override
    protected void after() {
        AppHost.finishAll();
        server.stop();
    }

    public CloudServer server() {
        return server;
    }
}
