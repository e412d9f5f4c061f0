package com.ge.dspmicro.security.admin.impl;

/**
 * Thrown when the security utils service cannot be created.
 *
 */
public class SecurityUtilsException extends Exception {

    private static final long serialVersionUID = 1L;
}
