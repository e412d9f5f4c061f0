/*
 * Expects ISecurityUtils to follow Configuration Admin: absent after the bundle starts without it,
 * registered once it starts, and gone when the bundle stops. ISecurityConfigAdmin is present
 * without it.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

class SecurityUtilsIT {

    private static final String UTILS = "com.ge.dspmicro.security.admin.api.ISecurityUtils";

    @Test
    void registersWhenConfigurationAdminArrivesLate(@TempDir Path data) throws Exception {
        try (FelixRunner felix = new FelixRunner(data)) {
            felix.cfg("com.ge.dspmicro.securityadmin.server.port=" + FelixRunner.freePort());
            Bundle bundle = felix.start(FelixRunner.BUNDLE).get(0);
            assertNull(felix.service(UTILS));
            assertNotNull(felix.service("com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin"));

            // The service must appear with no restart of the bundle.
            felix.configAdmin.start();
            assertNotNull(felix.service(UTILS));

            bundle.stop();
            assertNull(felix.service(UTILS));
        }
    }
}
