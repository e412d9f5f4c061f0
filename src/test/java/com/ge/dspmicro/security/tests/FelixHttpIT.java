/*
 * Runs the Felix HTTP bundle with Jetty beside the bundle. It expects Configuration Admin to hold
 * an org.apache.felix.http configuration built from the security cfg: the server keystore's real
 * path and password, HTTPS on and no truststore. It then opens an HTTPS connection with only the
 * JVM defaults and expects the certificate from the server keystore.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Dictionary;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

class FelixHttpIT {

    @Test
    void felixHttpServesHttpsWithTheServerKeystore(@TempDir Path data) throws Exception {
        Path keystore = FelixRunner.keystore(data, "server.p12", "server");
        // The client truststore holds only the certificate of the server alias, so a client that
        // uses it accepts that key.
        FelixRunner.truststore(keystore, data.resolve("client-trust.p12"), "server");
        int securePort = FelixRunner.freePort();
        try (FelixRunner felix = new FelixRunner(data, "org.apache.felix.http.jettyEnabled", "true",
                "org.osgi.service.http.port", String.valueOf(FelixRunner.freePort()),
                "org.osgi.service.http.port.secure", String.valueOf(securePort))) {
            // A client truststore and no server one.
            felix.cfg("com.ge.dspmicro.securityadmin.sslcontext.server.keystore.path=server.p12",
                    "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.password=changeit",
                    "com.ge.dspmicro.securityadmin.sslcontext.server.keymanager.password=changeit",
                    "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.path=client-trust.p12",
                    "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password=changeit",
                    "org.apache.felix.https.enable=true",
                    "com.ge.dspmicro.securityadmin.server.port=" + FelixRunner.freePort());
            felix.configAdmin.start();
            felix.start(FelixRunner.HTTP);
            felix.start(FelixRunner.BUNDLE);
            // Every installed bundle must be ACTIVE, including the framework's own.
            for (Bundle bundle : felix.context.getBundles()) {
                assertEquals(Bundle.ACTIVE, bundle.getState(), bundle.getSymbolicName());
            }

            Object configAdmin = felix.service("org.osgi.service.cm.ConfigurationAdmin");
            Object[] configs = (Object[]) FelixRunner.call(configAdmin, "listConfigurations", "(service.pid=org.apache.felix.http)");
            Dictionary<?, ?> props = (Dictionary<?, ?>) FelixRunner.call(configs[0], "getProperties");
            // toRealPath resolves any symbolic link in the temp folder, since the configuration
            // holds the path in that form.
            assertEquals(keystore.toRealPath().toString(), props.get("org.apache.felix.https.keystore"));
            assertEquals("changeit", props.get("org.apache.felix.https.keystore.password"));
            assertEquals("true", props.get("org.apache.felix.https.enable"));
            assertNull(props.get("org.apache.felix.https.truststore"));

            // The bundle made its client context, which trusts the server key, the JVM's HTTPS default.
            URL url = new URL("https://127.0.0.1:" + securePort + "/");
            // Jetty may open the port after its bundle turns ACTIVE. The connection is therefore
            // tried up to 61 times, 500 ms apart (about 30 seconds), before the last IOException
            // is rethrown.
            for (int attempt = 0; ; attempt++) {
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Host names go unchecked for this connection only, because the certificate names
                // server, not 127.0.0.1.
                connection.setHostnameVerifier((host, session) -> true);
                try {
                    connection.getResponseCode();
                    // The first certificate of the chain must equal the keystore's, which shows
                    // that Jetty serves with that keystore.
                    assertEquals(FelixRunner.certificate(keystore, "server"), connection.getServerCertificates()[0]);
                    break;
                } catch (IOException ee) {
                    if (attempt == 60) {
                        throw ee;
                    }
                    Thread.sleep(500);
                }
            }
        }
    }
}
