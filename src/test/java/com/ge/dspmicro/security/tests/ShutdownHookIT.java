/*
 * Checks that a connection to the configured server port stops the whole OSGi framework, after
 * first showing that stopping the bundle releases that port and that the bundle can start again.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;

class ShutdownHookIT {

    @Test
    void connectingToThePortStopsTheFramework(@TempDir Path data) throws Exception {
        int port = FelixRunner.freePort();
        try (FelixRunner felix = new FelixRunner(data)) {
            felix.cfg("com.ge.dspmicro.securityadmin.server.port=" + port);
            Bundle bundle = felix.start(FelixRunner.BUNDLE).get(0);

            // Stopping the bundle frees the port.
            bundle.stop();
            // Binding succeeds only if nothing holds the port, so a listener left open by the
            // stopped bundle would throw here and fail the test.
            new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
            bundle.start();

            new Socket("127.0.0.1", port).close();
            // waitForStop gives a STOPPED event only if the framework stops within 20000 ms; a
            // timeout gives a different event type and fails the assertion.
            assertEquals(FrameworkEvent.STOPPED, felix.framework.waitForStop(20000).getType());
            // Once the framework has stopped, the bundle is no longer active and falls back to
            // RESOLVED.
            assertEquals(Bundle.RESOLVED, bundle.getState());
        }
    }
}
