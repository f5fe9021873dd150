/*
 * Checks that a named preference store writes each value type, that a second instance on the same
 * name reads the values back, and that missing keys return the caller's default.
 */
package display.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void writesReachTheFileAndMissingKeysReadTheirDefault() {
        PreferenceStore writer = new PreferenceStore("RTFPreferencesTest");
        assertTrue(writer.putBoolean("b", true));
        assertTrue(writer.putInt("i", 7));
        // 1L << 40 does not fit in an int, so the read-back shows the long keeps its upper bits.
        assertTrue(writer.putLong("l", 1L << 40));
        assertTrue(writer.putString("s", "text"));

        // A second store on the same file reads what the first one committed.
        PreferenceStore reader = new PreferenceStore("RTFPreferencesTest");
        assertTrue(reader.getBoolean("b", false));
        assertEquals(7, reader.getInt("i", 0));
        assertEquals(1L << 40, reader.getLong("l", 0));
        assertEquals("text", reader.getString("s", ""));

        // A missing key reads its default.
        assertEquals(5, reader.getInt("x", 5));
        assertEquals("", reader.getString("y", ""));
    }
}
