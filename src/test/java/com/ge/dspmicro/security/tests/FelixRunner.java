package com.ge.dspmicro.security.tests;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Test helper: an embedded Felix framework whose data folder holds the security admin cfg,
 * with the bundles of the run folder that the build fills.
 */
final class FelixRunner implements AutoCloseable {

    static final String BUNDLE = System.getProperty("bundle.jar");
    static final String[] HTTP = {"org.osgi.service.event.jar", "org.osgi.service.log.jar", "org.apache.felix.http.bundle.jar"};
    static final String PASSWORD = "changeit";

    final Path data;
    final Framework framework;
    final BundleContext context;
    /** Installed, so that the bundle resolves, and started only by the tests that need the service. */
    final Bundle configAdmin;

    FelixRunner(Path data, String... frameworkProps) throws Exception {
        this.data = data;
        // SecurityAdminConfig reads its data folder when the bundle's class loader loads it.
        System.setProperty("predix.data.dir", data.toString());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, data.resolve("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        for (int i = 0; i < frameworkProps.length; i += 2) {
            config.put(frameworkProps[i], frameworkProps[i + 1]);
        }
        this.framework = new FrameworkFactory().newFramework(config);
        this.framework.start();
        this.context = this.framework.getBundleContext();
        start("slf4j-api.jar", "slf4j-simple.jar", "bcprov-jdk18on.jar");
        this.configAdmin = install("org.apache.felix.configadmin.jar");
    }

    /** Installs the named jars of the run folder (or a full path), then starts them in order. */
    List<Bundle> start(String... jars) throws Exception {
        List<Bundle> bundles = new ArrayList<>();
        for (String jar : jars) {
            bundles.add(install(jar));
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        return bundles;
    }

    Bundle install(String jar) throws Exception {
        Path path = Paths.get(jar).isAbsolute() ? Paths.get(jar) : Paths.get(System.getProperty("run.dir"), "bundle", jar);
        return this.context.installBundle(path.toUri().toString());
    }

    /** The service registered under the interface name, or null; its class is the bundle's, not the test's. */
    Object service(String iface) throws Exception {
        ServiceReference<?>[] refs = this.context.getAllServiceReferences(iface, null);
        return refs == null ? null : this.context.getService(refs[0]);
    }

    /** Calls a public method by name; the service classes are the bundle's, not the test's. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Writes the security admin cfg in the data folder. */
    Path cfg(String... lines) throws Exception {
        Path file = this.data.resolve("security/com.ge.dspmicro.securityadmin.cfg");
        Files.createDirectories(file.getParent());
        return Files.write(file, Arrays.asList(lines));
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Makes a PKCS12 keystore with keytool, one self-signed key per alias. */
    static Path keystore(Path dir, String name, String... aliases) throws Exception {
        Path file = dir.resolve(name);
        for (String alias : aliases) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias, "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        return file;
    }

    /** Makes a PKCS12 truststore that holds the certificates of the aliases. */
    static Path truststore(Path keystore, Path file, String... aliases) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        for (String alias : aliases) {
            trust.setCertificateEntry(alias, certificate(keystore, alias));
        }
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            trust.store(out, PASSWORD.toCharArray());
        }
        return file;
    }

    static Certificate certificate(Path keystore, String alias) throws Exception {
        return load(keystore).getCertificate(alias);
    }

    static KeyStore load(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    @Override
    public void close() throws Exception {
        this.framework.stop();
        this.framework.waitForStop(20000);
    }
}
