/*
 * Stand-in for the maker's common SSLContextFactory library, which no registry serves. It holds only
 * the members this bundle calls, written from those callers, and builds a real SSLContext with the JDK.
 */
package com.ge.dsp.common.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an SSLContext from a keystore and a truststore. A side without a store gets the JDK's defaults.
 *
 */
public class SSLContextFactory {

    private String trustStoreType;
    private String trustStorePath;
    private String trustStorePassword;
    private String keyStoreType;
    private String keyStorePath;
    private String keyStorePassword;
    private String certAlias;
    private String keyManagerPassword;
    private String protocol = "TLS";

    /**
     * @param trustStoreType the truststore type; the JDK's default type when null
     */
    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    /**
     * @param trustStorePath the truststore file; the JDK's default trust when null
     */
    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    /**
     * @param trustStorePassword the truststore password
     */
    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    /**
     * @param keyStoreType the keystore type; the JDK's default type when null
     */
    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    /**
     * @param keyStorePath the keystore file; no key when null
     */
    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * @param keyStorePassword the keystore password
     */
    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * @param certAlias the alias of the one keystore entry to use; every entry when null
     */
    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    /**
     * @param keyManagerPassword the password of the key
     */
    public void setKeyManagerPassword(String keyManagerPassword) {
        this.keyManagerPassword = keyManagerPassword;
    }

    /**
     * @param protocol the SSLContext protocol, TLS when not set
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * @return a new SSLContext initialized with the configured stores
     * @throws GeneralSecurityException if a store, key or the protocol cannot be used
     * @throws IOException if a store cannot be read
     */
    public SSLContext createSSLContext() throws GeneralSecurityException, IOException {
        KeyManager[] keyManagers = null;
        if (this.keyStorePath != null) {
            KeyStore keyStore = load(this.keyStoreType, this.keyStorePath, this.keyStorePassword);
            if (this.certAlias != null) {
                for (String alias : Collections.list(keyStore.aliases())) {
                    if (!alias.equalsIgnoreCase(this.certAlias)) {
                        keyStore.deleteEntry(alias);
                    }
                }
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, toChars(this.keyManagerPassword));
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers = null;
        if (this.trustStorePath != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(this.trustStoreType, this.trustStorePath, this.trustStorePassword));
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance(this.protocol);
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    private static KeyStore load(String type, String path, String password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (FileInputStream in = new FileInputStream(path)) {
            store.load(in, toChars(password));
        }
        return store;
    }

    private static char[] toChars(String value) {
        return value == null ? null : value.toCharArray();
    }
}
