/*
 * Tests SecurityAdminConfig outside OSGi, on cfg files written into the folder named by the
 * predix.data.dir property. It covers how lines are parsed and defaults applied, how store paths
 * resolve under that folder, and when an encoded password is used.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The data folder of these tests is the one surefire sets, target/unit-data. */
class SecurityAdminConfigTest {

    static final Path DATA = Paths.get(System.getProperty("predix.data.dir"));

    static SecurityAdminConfig config(String... lines) throws Exception {
        Files.createDirectories(DATA);
        // Each call overwrites test.cfg, so a config sees only the lines given to it.
        return new SecurityAdminConfig(Files.write(DATA.resolve("test.cfg"), Arrays.asList(lines)).toString());
    }

    @Test
    void parsesLinesAndAppliesDefaults() throws Exception {
        // Comment lines and the line without '=' are dropped. The repeated protocol key keeps its
        // last value, only the first '=' splits, blanks and tabs around it are trimmed, and the
        // empty alias still counts, giving four properties in all.
        SecurityAdminConfig config = config("# a comment", "// another=comment", "no separator",
                "com.ge.dspmicro.securityadmin.sslcontext.protocol=TLS",
                "com.ge.dspmicro.securityadmin.sslcontext.protocol=TLSv1.3",
                "com.ge.dspmicro.securityadmin.JCEProvider=a=b",
                "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.type\t= PKCS12",
                "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.alias=");
        Map<String, String> props = config.getFileProperties();
        assertEquals(4, props.size());
        assertEquals("TLSv1.3", config.getSslProtocol());
        assertEquals("a=b", config.getJceProvider());
        assertEquals("PKCS12", config.getTrustStoreType());
        // An empty value reads as null.
        assertNull(config.getKeyManagerAlias());
        // The remaining getters fall back to these defaults, since no key for them is in the file.
        assertEquals(45361, config.getShutdownHookServerPort());
        assertEquals(-1, config.getRenewCheckPeriod());
        assertEquals(2628000, config.getRenewGracePeriod());
        assertFalse(config.isEncryptPasswords());
        assertFalse(config.isNoHostnameVerifier());

        // A missing file gives an empty map, while a port that is not a number fails in the
        // constructor.
        assertTrue(new SecurityAdminConfig(DATA.resolve("missing.cfg").toString()).getFileProperties().isEmpty());
        assertThrows(NumberFormatException.class, () -> config("com.ge.dspmicro.securityadmin.server.port=x"));
    }

    @Test
    void resolvesStorePathsUnderTheDataFolder() throws Exception {
        Files.createDirectories(DATA.resolve("stores/dir"));
        Path store = Files.write(DATA.resolve("stores/trust.p12"), new byte[1]);
        SecurityAdminConfig config = config(
                "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.path=stores/dir/../trust.p12",
                "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.path=stores/absent.p12",
                "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.path=stores/dir");
        // Store paths resolve against the data folder to the real path, so '..' is removed. A
        // missing file and a directory both give null.
        assertEquals(store.toRealPath().toString(), config.getTrustStorePath());
        assertNull(config.getKeyStorePath());
        assertNull(config.getServerKeyStorePath());
    }

    @Test
    void decryptsObfuscatedPasswordsOnlyWhenEncryptIsOn() throws Exception {
        // The encoded form must differ from the text, and elucidate must restore it exactly.
        char[] obfuscated = SecurityAdminConfig.obfuscate("secret".toCharArray());
        assertNotEquals("secret", new String(obfuscated));
        assertArrayEquals("secret".toCharArray(), SecurityAdminConfig.elucidate(obfuscated));

        String lines = "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.password=plain\n"
                + "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.password.encrypted=" + new String(obfuscated);
        // Without passwords.encrypt the plain value wins, even though an encoded one is present.
        // With it set, even as TRUE in upper case, the encoded one is decoded and used.
        assertArrayEquals("plain".toCharArray(), config(lines.split("\n")).getOrDecryptServerKeyStorePassword());
        assertArrayEquals("secret".toCharArray(),
                config((lines + "\ncom.ge.dspmicro.securityadmin.passwords.encrypt=TRUE").split("\n")).getOrDecryptServerKeyStorePassword());
    }
}
