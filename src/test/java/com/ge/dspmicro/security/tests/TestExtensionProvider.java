package com.ge.dspmicro.security.tests;

import java.security.Provider;

/**
 * A security provider that ServiceExtensionsIT lists in a fragment of the bundle.
 */
public class TestExtensionProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public TestExtensionProvider() {
        super("TestExtension", "1.0", "test extension");
    }
}
