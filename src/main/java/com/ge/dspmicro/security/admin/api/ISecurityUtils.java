package com.ge.dspmicro.security.admin.api;

/**
 * Security utils service, registered while a ConfigurationAdmin service is available.
 *
 */
public interface ISecurityUtils {
}
