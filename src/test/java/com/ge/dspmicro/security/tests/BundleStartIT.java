/*
 * Starts the bundle in an embedded Felix framework with a cfg that names no keystore or
 * truststore. It expects the bundle to reach ACTIVE with its SSL context factory and config admin
 * services registered, then stops it and expects the factory service to be gone.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

class BundleStartIT {

    @Test
    void startsActiveWithNoStoresAndStopsCleanly(@TempDir Path data) throws Exception {
        try (FelixRunner felix = new FelixRunner(data)) {
            // A fresh free port for server.port keeps the run from meeting a fixed port that is
            // already in use.
            felix.cfg("# no stores", "com.ge.dspmicro.securityadmin.server.port=" + FelixRunner.freePort());
            felix.configAdmin.start();
            Bundle bundle = felix.start(FelixRunner.BUNDLE).get(0);
            assertEquals(Bundle.ACTIVE, bundle.getState());
            assertNotNull(felix.service("com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService"));
            assertNotNull(felix.service("com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin"));

            bundle.stop();
            assertEquals(Bundle.RESOLVED, bundle.getState());
            assertNull(felix.service("com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService"));
        }
    }
}
