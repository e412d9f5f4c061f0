package com.ge.dspmicro.security.sslcontext.api;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Service that gives other bundles the SSL contexts built from the security admin config.
 *
 */
public interface ISSLContextFactoryService {

    /**
     * @return a new SSL context for the client side, from the client keystore and truststore
     * @throws GeneralSecurityException if a store or the protocol cannot be used
     * @throws IOException if a store cannot be read
     */
    SSLContext getClientSSLContext() throws GeneralSecurityException, IOException;

    /**
     * @return a new SSL context for the server side, from the server keystore and truststore
     * @throws GeneralSecurityException if a store or the protocol cannot be used
     * @throws IOException if a store cannot be read
     */
    SSLContext getServerSSLContext() throws GeneralSecurityException, IOException;
}
