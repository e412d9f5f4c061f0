package com.ge.dspmicro.security.sslcontext.impl;

import com.ge.dsp.common.security.SSLContextFactory;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Builds the client and server SSL contexts from their factories.
 *
 */
public class SSLContextFactoryWrapper implements ISSLContextFactoryService {

    private final SSLContextFactory clientFactory;
    private final SSLContextFactory serverFactory;

    /**
     * @param clientFactory the factory of the client SSL context
     * @param serverFactory the factory of the server SSL context
     */
    public SSLContextFactoryWrapper(SSLContextFactory clientFactory, SSLContextFactory serverFactory) {
        this.clientFactory = clientFactory;
        this.serverFactory = serverFactory;
    }

    @Override
    public SSLContext getClientSSLContext() throws GeneralSecurityException, IOException {
        return this.clientFactory.createSSLContext();
    }

    @Override
    public SSLContext getServerSSLContext() throws GeneralSecurityException, IOException {
        return this.serverFactory.createSSLContext();
    }

    /**
     * Makes the client SSL context the default of HttpsURLConnection, and accepts every host name
     * when the config asks for no hostname verifier.
     * @param config the security admin config
     * @throws GeneralSecurityException if a client store or the protocol cannot be used
     * @throws IOException if a client store cannot be read
     */
    public void configHttpsURLConnectionDefaults(SecurityAdminConfig config) throws GeneralSecurityException, IOException {
        HttpsURLConnection.setDefaultSSLSocketFactory(getClientSSLContext().getSocketFactory());
        if (config.isNoHostnameVerifier()) {
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        }
    }
}
