/*
 * Checks that SecurityConfigAdminImpl reads a cfg with Properties escapes and non-ASCII text. It
 * also checks that setProperties changes the file line by line rather than writing all properties
 * anew.
 */
package com.ge.dspmicro.security.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ge.dspmicro.security.admin.impl.SecurityConfigAdminImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityConfigAdminImplTest {

    @Test
    void rewritesKeysInPlaceAndAppendsNewOnes(@TempDir Path dir) throws Exception {
        // The Java literal C:\\\\dir writes C:\\dir to the file, which Properties reads as C:\dir.
        Path cfg = Files.write(dir.resolve("test.cfg"), Arrays.asList("# comment", "", "a=1", "b=x=y", "a=2",
                "path=C:\\\\dir", "d = 4", "n=clé"));
        SecurityConfigAdminImpl admin = new SecurityConfigAdminImpl(cfg.toString());
        // Properties keeps the last value of a repeated key.
        assertEquals("2", admin.getProperty("a"));
        assertEquals("x=y", admin.getProperty("b"));
        assertEquals("C:\\dir", admin.getProperty("path"));
        assertEquals("clé", admin.getProperty("n"));

        // A LinkedHashMap keeps the changes in insertion order, so a new key lands at a known
        // place.
        Map<String, String> changes = new LinkedHashMap<>();
        changes.put("a", "3");
        changes.put("c", "new");
        // The spaced line d = 4 is expected back as d=5.
        changes.put("d", "5");
        admin.setProperties(changes);
        // Only the first line of a repeated key is rewritten; comment, blank line, order, escapes and
        // characters stay.
        assertEquals(Arrays.asList("# comment", "", "a=3", "b=x=y", "a=2", "path=C:\\\\dir", "d=5", "n=clé", "c=new"),
                Files.readAllLines(cfg));
        assertEquals("new", admin.getProperty("c"));
    }
}
