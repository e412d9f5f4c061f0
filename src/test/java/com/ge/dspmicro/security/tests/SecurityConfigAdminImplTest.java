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
        Path cfg = Files.write(dir.resolve("test.cfg"), Arrays.asList("# comment", "", "a=1", "b=x=y", "a=2"));
        SecurityConfigAdminImpl admin = new SecurityConfigAdminImpl(cfg.toString());
        // Properties keeps the last value of a repeated key.
        assertEquals("2", admin.getProperty("a"));
        assertEquals("x=y", admin.getProperty("b"));

        Map<String, String> changes = new LinkedHashMap<>();
        changes.put("a", "3");
        changes.put("c", "new");
        admin.setProperties(changes);
        // Only the first line of a repeated key is rewritten; comment, blank line and order stay.
        assertEquals(Arrays.asList("# comment", "", "a=3", "b=x=y", "a=2", "c=new"), Files.readAllLines(cfg));
        assertEquals("new", admin.getProperty("c"));
    }
}
