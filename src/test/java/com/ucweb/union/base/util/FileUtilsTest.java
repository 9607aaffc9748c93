/*
 * Checks that FileUtils.joinPath ends every part with a slash, a lone part included.
 */
package com.ucweb.union.base.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void joinPathJoinsEveryPart() {
        assertEquals("a/b/c/", FileUtils.joinPath("a", "b", "c"));
        assertEquals("a/", FileUtils.joinPath("a"));
    }
}
