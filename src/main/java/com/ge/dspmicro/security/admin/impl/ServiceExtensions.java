package com.ge.dspmicro.security.admin.impl;

import java.security.Provider;
import java.security.Security;
import java.util.ServiceLoader;

/**
 * Loads the security provider extensions that the bundle's class loader lists in
 * META-INF/services/java.security.Provider, for example from a fragment attached to the bundle.
 *
 */
public class ServiceExtensions {

    /**
     * Adds each listed provider whose name is not registered yet.
     * A broken entry throws {@link java.util.ServiceConfigurationError}.
     */
    public static void loadExtension() {
        for (Provider provider : ServiceLoader.load(Provider.class, ServiceExtensions.class.getClassLoader())) {
            if (Security.getProvider(provider.getName()) == null) {
                Security.addProvider(provider);
            }
        }
    }
}
