/*
 * Checks that WorktimePreferences.fromJson maps the server's upper-case keys to its getters,
 * parses the recurrence count from text or number, and returns empty strings for null or missing
 * dates.
 */
package net.pelrevex.display4.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class WorktimePreferencesTest {

    @Test
    public void readsTheServersKeysAndKeepsDefaultsForMissingOnes() throws JSONException {
        // RECURAFTER arrives as the string "3" and is parsed to an int. The null ENDDATE and the
        // missing STARTDATE both read as empty strings.
        WorktimePreferences wt = WorktimePreferences.fromJson(new JSONObject(
                "{\"WORKTIMETYPE\":\"weekly\",\"STARTTIME\":\"08:00\",\"ENDTIME\":\"18:30\",\"RECURWEEKDAY\":\"1,2,3\","
                        + "\"RECURAFTER\":\"3\",\"ENDDATE\":null}"));
        assertEquals("weekly", wt.getType());
        assertEquals("08:00", wt.getStartTime());
        assertEquals("18:30", wt.getEndTime());
        assertEquals("1,2,3", wt.getRecurWeekday());
        assertEquals(3, wt.getRecurAfter());
        assertEquals("", wt.getEndDate());
        assertEquals("", wt.getStartDate());

        // A number arrives as text too.
        assertEquals(2, WorktimePreferences.fromJson(new JSONObject("{\"RECURAFTER\":2}")).getRecurAfter());
    }
}
