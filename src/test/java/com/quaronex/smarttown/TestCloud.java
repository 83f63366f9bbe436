package com.quaronex.smarttown;

import cloud.CloudServer;

import org.junit.rules.ExternalResource;

/**
 * A fresh cloud replacement on https://localhost (port 443) for each test, as a JUnit rule:
 * {@code @Rule public TestCloud cloud = new TestCloud();}, then {@code cloud.server()}.
 */
public class TestCloud extends ExternalResource {
    private CloudServer server;

    @Override
    protected void before() throws Throwable {
        server = new CloudServer().start(443);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public CloudServer server() {
        return server;
    }
}
