/*
 * Starts the bundle on a cfg with plain passwords and passwords.encrypt set. It expects each
 * password line to be emptied while the value moves, encoded, under the same key plus .encrypted,
 * from which SecurityAdminConfig.elucidate gives back changeit. It then expects the server SSL
 * context to build, a restart to leave the file as it is, and ISecurityConfigAdmin to change a
 * value on its own line and append a new key.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

class ConfigAdminServiceIT {

    private static final String KS_PW = "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.password";
    private static final String KM_PW = "com.ge.dspmicro.securityadmin.sslcontext.server.keymanager.password";

    @Test
    void obfuscatesPasswordsAtStartAndEditsTheFile(@TempDir Path data) throws Exception {
        // The store's password is changeit, the same value the cfg gives for the store and for the
        // key.
        FelixRunner.keystore(data, "server.p12", "server");
        try (FelixRunner felix = new FelixRunner(data)) {
            Path cfg = felix.cfg("# server store",
                    "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.path=server.p12",
                    KS_PW + "=changeit",
                    KM_PW + "=changeit",
                    "com.ge.dspmicro.securityadmin.passwords.encrypt=true",
                    "com.ge.dspmicro.securityadmin.server.port=" + FelixRunner.freePort());
            Bundle bundle = felix.start(FelixRunner.BUNDLE).get(0);

            List<String> lines = Files.readAllLines(cfg);
            assertEquals("# server store", lines.get(0));
            // The two password entries keep their places with empty values, after the untouched
            // comment.
            assertEquals(KS_PW + "=", lines.get(2));
            assertEquals(KM_PW + "=", lines.get(3));
            for (String key : new String[] {KS_PW, KM_PW}) {
                String encrypted = lines.stream().filter(l -> l.startsWith(key + ".encrypted=")).findFirst().get();
                // Splitting with a limit of 2 keeps any '=' inside the encoded value.
                assertArrayEquals("changeit".toCharArray(), SecurityAdminConfig.elucidate(encrypted.split("=", 2)[1].toCharArray()));
            }
            Object ssl = felix.service("com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService");
            assertNotNull(FelixRunner.call(ssl, "getServerSSLContext"));

            // After a restart every line must be as before, so the encoded values are not replaced
            // again.
            bundle.stop();
            bundle.start();
            assertEquals(lines, Files.readAllLines(cfg));

            Object admin = felix.service("com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin");
            assertEquals("true", FelixRunner.call(admin, "getProperty", "com.ge.dspmicro.securityadmin.passwords.encrypt"));
            FelixRunner.call(admin, "setProperty", "com.ge.dspmicro.securityadmin.passwords.encrypt", "false");
            // Only the fifth line, passwords.encrypt, changes, and the expected list is patched to
            // match.
            lines.set(4, "com.ge.dspmicro.securityadmin.passwords.encrypt=false");
            assertEquals(lines, Files.readAllLines(cfg));
            FelixRunner.call(admin, "setProperties", Collections.singletonMap("new.key", "value"));
            lines.add("new.key=value");
            assertEquals(lines, Files.readAllLines(cfg));
        }
    }
}
