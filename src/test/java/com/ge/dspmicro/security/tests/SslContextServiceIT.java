/*
 * Starts the bundle in Felix with a cfg that names a TLSv1.2 protocol, a server keystore and
 * alias, and a client truststore, and that disables hostname verification. It then looks up the
 * registered SSL context service by interface name and calls it reflectively. The server and
 * client contexts it returns must complete a handshake, and the client must refuse a server key it
 * does not trust. The handshake helper is shared with SslContextFactoryTest.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslContextServiceIT {

    @Test
    void servesTheCfgStoresToClientAndServer(@TempDir Path data) throws Exception {
        // The keystore holds two entries but the truststore holds only "server", so the handshake
        // succeeds only if the alias setting picks the right key.
        Path keystore = FelixRunner.keystore(data, "server.p12", "other", "server");
        FelixRunner.truststore(keystore, data.resolve("client-trust.p12"), "server");
        try (FelixRunner felix = new FelixRunner(data)) {
            felix.cfg("com.ge.dspmicro.securityadmin.sslcontext.protocol=TLSv1.2",
                    "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.path=server.p12",
                    "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.password=changeit",
                    "com.ge.dspmicro.securityadmin.sslcontext.server.keymanager.alias=server",
                    "com.ge.dspmicro.securityadmin.sslcontext.server.keymanager.password=changeit",
                    "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.path=client-trust.p12",
                    "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password=changeit",
                    "com.ge.dspmicro.securityadmin.HttpsURLConnection.noHostnameVerifier=true",
                    "com.ge.dspmicro.securityadmin.server.port=" + FelixRunner.freePort());
            // Every setting above must be in the cfg before the bundle starts, because the service
            // is read from the started framework straight after.
            felix.start(FelixRunner.BUNDLE);
            Object service = felix.service("com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService");
            SSLContext server = (SSLContext) FelixRunner.call(service, "getServerSSLContext");
            SSLContext client = (SSLContext) FelixRunner.call(service, "getClientSSLContext");

            assertEquals("TLSv1.2", server.getProtocol());
            assertEquals(FelixRunner.certificate(keystore, "server"), handshake(server, client));
            // With noHostnameVerifier set, the JVM-wide default verifier accepts any host name,
            // even with a null session.
            assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("not.the.host", null));

            // A server whose certificate is not in the client truststore is refused.
            SSLContext stranger = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(FelixRunner.load(FelixRunner.keystore(data, "stranger.p12", "stranger")), FelixRunner.PASSWORD.toCharArray());
            // Null trust managers and a null random leave those to the JDK's defaults; only the
            // stranger's own key matters here.
            stranger.init(kmf.getKeyManagers(), null, null);
            // The stranger's certificate is not in the client truststore, so the client handshake
            // fails; SSLHandshakeException is a subclass of SSLException.
            assertThrows(SSLException.class, () -> handshake(stranger, client));
        }
    }

    /** Connects the client context to the server context and gives the certificate the server presented. */
    static Certificate handshake(SSLContext server, SSLContext client) throws Exception {
        // Port 0 binds any free port, which the client reads back through getLocalPort.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0)) {
            // accept blocks until the client connects, so the server side runs on another thread
            // while this thread plays the client.
            CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.startHandshake();
                } catch (Exception ee) {
                    // the client side reports the outcome
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort())) {
                socket.startHandshake();
                // The first peer certificate is the one the server itself presented, with any
                // chain certificates after it.
                return socket.getSession().getPeerCertificates()[0];
            } finally {
                // Joining in finally waits for the server thread to finish even when the client
                // handshake throws, before the listener is closed.
                accepted.join();
            }
        }
    }
}
