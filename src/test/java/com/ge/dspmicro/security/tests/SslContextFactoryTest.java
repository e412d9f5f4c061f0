/*
 * Builds SecurityAdminConfig's client and server factories from property lines, outside any
 * framework, and runs real loopback handshakes between their contexts. It shows that the server
 * keymanager alias chooses the presented key, that with no alias either key may be presented, and
 * that a client with no truststore rejects the self-signed server key.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.sslcontext.impl.SSLContextFactoryWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/** The SSL contexts that SecurityAdminConfig's factories build, as the wrapper hands them out. */
class SslContextFactoryTest {

    /**
     * Prefix shared by every server-side sslcontext property used below.
     */
    private static final String SERVER = "com.ge.dspmicro.securityadmin.sslcontext.server.";

    @Test
    void theAliasPicksTheKeyAndNoStoreMeansTheJdkDefaults() throws Exception {
        Files.createDirectories(SecurityAdminConfigTest.DATA);
        // The data directory is shared rather than a per-test @TempDir, so a two.p12 left behind
        // by an earlier run is removed before the keystore is written.
        Files.deleteIfExists(SecurityAdminConfigTest.DATA.resolve("two.p12"));
        Path keystore = FelixRunner.keystore(SecurityAdminConfigTest.DATA, "two.p12", "first", "second");
        // The client truststore holds both certificates, so the client accepts whichever key the
        // server presents.
        Path trust = FelixRunner.truststore(keystore, SecurityAdminConfigTest.DATA.resolve("trust.p12"), "first", "second");
        String[] server = {SERVER + "keystore.path=two.p12", SERVER + "keystore.password=changeit",
                SERVER + "keymanager.password=changeit", "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.path="
                + trust.getFileName(), "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password=changeit"};
        SSLContext client = wrapper(server).getClientSSLContext();
        // No protocol line is configured, so this checks the protocol a context gets when none is
        // set.
        assertEquals("TLS", client.getProtocol());
        for (String alias : new String[] {"first", "second"}) {
            // Appending the alias line gives a server context limited to that entry, so the
            // presented certificate must be the one stored under that alias.
            SSLContext aliased = wrapper(server, SERVER + "keymanager.alias=" + alias).getServerSSLContext();
            assertEquals(FelixRunner.certificate(keystore, alias), SslContextServiceIT.handshake(aliased, client));
        }

        // Without an alias both keys stay, and the server presents one of them.
        Certificate presented = SslContextServiceIT.handshake(wrapper(server).getServerSSLContext(), client);
        assertTrue(Arrays.asList(FelixRunner.certificate(keystore, "first"), FelixRunner.certificate(keystore, "second")).contains(presented));

        // With no client truststore the JDK's default trust refuses the self-signed server key.
        assertThrows(SSLHandshakeException.class,
                () -> SslContextServiceIT.handshake(wrapper(server).getServerSSLContext(), wrapper().getClientSSLContext()));
    }

    /**
     * Joins the two arrays into a fresh config: for example, 5 lines plus 1 alias line give 6.
     * Each call builds new factories, so contexts from separate calls share no state.
     */
    private static SSLContextFactoryWrapper wrapper(String[] lines, String... more) throws Exception {
        String[] all = Arrays.copyOf(lines, lines.length + more.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        SecurityAdminConfig config = SecurityAdminConfigTest.config(all);
        // The wrapper takes the client factory first, then the server factory.
        return new SSLContextFactoryWrapper(config.newClientSSLContextFactory(), config.newServerSSLContextFactory());
    }

    private static SSLContextFactoryWrapper wrapper() throws Exception {
        // An empty config has no stores, so both contexts fall back to the JDK's default key and
        // trust managers.
        return wrapper(new String[0]);
    }
}
