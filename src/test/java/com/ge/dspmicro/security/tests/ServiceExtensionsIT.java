/*
 * Checks the loading of security providers that a fragment attached to the bundle lists. The first
 * test expects the fragment's TestExtensionProvider to be registered, loaded through the bundle
 * rather than the test's class path, with BouncyCastle present as BC. The second expects a listed
 * class that does not exist to leave the bundle ACTIVE with its three services.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

class ServiceExtensionsIT {

    @Test
    void addsTheListedProviderAndBouncyCastle(@TempDir Path data) throws Exception {
        // Providers are JVM-wide, so BC is removed first to keep an earlier test in the same JVM
        // from satisfying the check.
        Security.removeProvider("BC");
        try (FelixRunner felix = new FelixRunner(data)) {
            felix.cfg("com.ge.dspmicro.securityadmin.server.port=" + FelixRunner.freePort());
            // Installed before the bundle starts, the fragment can attach when the host resolves.
            felix.install(fragment(data, TestExtensionProvider.class.getName()).toString());
            felix.start(FelixRunner.BUNDLE);

            Provider extension = Security.getProvider("TestExtension");
            // The provider comes from the fragment, not from the test's class path.
            assertNotSame(TestExtensionProvider.class, extension.getClass());
            assertEquals(TestExtensionProvider.class.getName(), extension.getClass().getName());
            assertEquals("org.bouncycastle.jce.provider.BouncyCastleProvider", Security.getProvider("BC").getClass().getName());
        } finally {
            // The test provider is removed even on failure, so it does not carry over into other
            // tests.
            Security.removeProvider("TestExtension");
        }
    }

    @Test
    void aBrokenEntryDoesNotStopTheStart(@TempDir Path data) throws Exception {
        try (FelixRunner felix = new FelixRunner(data)) {
            felix.cfg("com.ge.dspmicro.securityadmin.server.port=" + FelixRunner.freePort());
            // The fragment does not hold the class it lists, so loading that entry fails.
            felix.install(fragment(data, "com.example.MissingProvider").toString());
            // Configuration Admin is started so that ISecurityUtils is expected too.
            felix.configAdmin.start();
            Bundle bundle = felix.start(FelixRunner.BUNDLE).get(0);

            assertEquals(Bundle.ACTIVE, bundle.getState());
            assertNotNull(felix.service("com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService"));
            assertNotNull(felix.service("com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin"));
            assertNotNull(felix.service("com.ge.dspmicro.security.admin.api.ISecurityUtils"));
        }
    }

    /** A fragment of the bundle that lists the provider class and holds TestExtensionProvider. */
    private static Path fragment(Path dir, String provider) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "test.extension");
        main.putValue("Fragment-Host", System.getProperty("bundle.symbolicName"));
        Path jar = dir.resolve("extension.jar");
        String classFile = TestExtensionProvider.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest);
             InputStream in = TestExtensionProvider.class.getClassLoader().getResourceAsStream(classFile)) {
            // The services file names one provider class, with no line break.
            out.putNextEntry(new JarEntry("META-INF/services/java.security.Provider"));
            out.write(provider.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry(classFile));
            // The class file is copied from the test's class path into the fragment.
            in.transferTo(out);
        }
        return jar;
    }
}
