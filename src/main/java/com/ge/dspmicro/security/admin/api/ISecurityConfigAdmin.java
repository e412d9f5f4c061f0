package com.ge.dspmicro.security.admin.api;

import java.io.IOException;
import java.util.Map;

/**
 * Service that reads and changes the properties of the security admin config file.
 *
 */
public interface ISecurityConfigAdmin {

    /**
     * @param property the key of the property
     * @return the property's value in the config file, or null if it is not there
     */
    String getProperty(String property);

    /**
     * Sets one property and writes it to the config file.
     * @param key the key of the property
     * @param value its new value
     * @throws IOException if the config file cannot be read or written
     */
    void setProperty(String key, String value) throws IOException;

    /**
     * Sets several properties and writes them to the config file at once.
     * @param props the keys and their new values
     * @throws IOException if the config file cannot be read or written
     */
    void setProperties(Map<String, String> props) throws IOException;
}
