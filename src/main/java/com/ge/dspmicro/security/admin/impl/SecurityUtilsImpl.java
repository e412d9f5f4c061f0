package com.ge.dspmicro.security.admin.impl;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The security utils service, built on the security admin config and the ConfigurationAdmin service.
 *
 */
public class SecurityUtilsImpl implements ISecurityUtils {

    private final SecurityAdminConfig securityAdminConfig;
    private ConfigurationAdmin configAdmin;

    /**
     * @param securityAdminConfig the security admin config
     * @throws SecurityUtilsException if the service cannot be created
     */
    public SecurityUtilsImpl(SecurityAdminConfig securityAdminConfig) throws SecurityUtilsException {
        this.securityAdminConfig = securityAdminConfig;
    }

    /**
     * @param configAdmin the ConfigurationAdmin service to use
     */
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }
}
