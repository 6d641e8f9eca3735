/*
 * Unit checks of the key rules in Analytics.Dimension and Analytics.UserDimension. The short form
 * of a key drops its "#index" part, and matching and lookup compare only the name before it. A
 * user key is shortened to the last part of its path.
 */
package com.altero.pugpigbolt.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

/** The dimension key rules the providers rest on: a key is a name with an optional "#index". */
public class DimensionTest {

    @Test
    public void dimensionKeysAreMatchedByName() {
        assertEquals("pugpigID", Analytics.Dimension.shortDimensionFor("pugpigID#17"));
        assertEquals("pugpigID", Analytics.Dimension.stringDimensionFor("pugpigID#17"));
        assertEquals("pugpigScreenName", Analytics.Dimension.shortDimensionFor("pugpigScreenName"));
        assertTrue(Analytics.Dimension.equals("pugpigID#17", "pugpigID"));
        assertTrue(Analytics.Dimension.equals("pugpigID#17", "pugpigID#17"));
        // Matching compares whole names, so pugpigIDs#2 does not match pugpigID even though it
        // starts with it.
        assertFalse(Analytics.Dimension.equals("pugpigIDs#2", "pugpigID"));
        Map<String, String> dimensions = Map.of("pugpigURL#5", "https://example.com/a");
        // stringValue finds pugpigURL#5 by its bare name, and a name with no entry gives null.
        assertEquals("https://example.com/a", Analytics.Dimension.stringValue("pugpigURL", dimensions));
        assertNull(Analytics.Dimension.stringValue("pugpigPageName", dimensions));
    }

    @Test
    public void userKeysAreSchemaUris() {
        Map<String, String> info = Map.of(Analytics.UserDimension.USER_ID, "42", "http://schema.pugpig.com/user/subscriber_status", "active");
        // userID reads the value under USER_ID and gives null when that key is absent.
        assertEquals("42", Analytics.UserDimension.userID(info));
        assertNull(Analytics.UserDimension.userID(Map.of()));
        assertEquals("subscriber_status", Analytics.UserDimension.shortDimensionFor("http://schema.pugpig.com/user/subscriber_status"));
        assertEquals("active", Analytics.UserDimension.stringValue("http://schema.pugpig.com/user/subscriber_status", info));
    }
}
