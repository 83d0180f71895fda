/*
 * Checks SharedPre's static store against a Robolectric application. set must be given a context
 * before put and get. Strings and ints round-trip, and a missing key yields the supplied default,
 * or -1 from get with no default.
 */
package com.cloud.db;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedPreTest {
    @Test
    public void putsAndReadsWithDefaults() {
        SharedPre.set(RuntimeEnvironment.getApplication());
        SharedPre.put("name", "浏览器");
        assertTrue(SharedPre.put("count", 3));
        assertEquals("浏览器", SharedPre.get("name", "无"));
        assertEquals(3, SharedPre.get("count"));
        assertEquals("无", SharedPre.get("missing", "无"));
        assertEquals(-1, SharedPre.get("missing"));
        assertEquals(8, SharedPre.get("missing", 8));
    }
}
