/*
 * Work time settings built only through fromJson, because the constructor is private. fromJson
 * copies ten JSON keys into volatile fields, and the getters return those values unchanged. Nine
 * of the values are strings and one, RECURAFTER, is parsed to an int.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorktimePreferences implements Serializable {


	private static final long serialVersionUID = 1L;

	/**
	 * Every string field starts as "" rather than null, so a getter returns "" when its key was
	 * absent or JSON null. recurAfter likewise stays 0.
	 */
	private volatile String type = "";

	private volatile String startTime = "";

	private volatile String endTime = "";

	private volatile String startDate = "";

	private volatile String endDate = "";

	private volatile String recurWeekday = "";

	private volatile String recurWeek = "";

	private volatile String recurMonth = "";

	private volatile String recurYear = "";


	private volatile int recurAfter = 0;

	private WorktimePreferences() {}

	/**
	 * Each key is read only when it is present and not JSON null. For example,
	 * {"STARTTIME":"08:00","RECURAFTER":"3"} yields startTime "08:00", recurAfter 3 and "" for
	 * every other string.
	 */
	public final static WorktimePreferences fromJson(JSONObject json) throws JSONException {
		WorktimePreferences wt = new WorktimePreferences();
		if (json.has("WORKTIMETYPE") && !json.isNull("WORKTIMETYPE"))
			wt.type = json.getString("WORKTIMETYPE");
		if (json.has("STARTTIME") && !json.isNull("STARTTIME"))
			wt.startTime = json.getString("STARTTIME");
		if (json.has("ENDTIME") && !json.isNull("ENDTIME"))
			wt.endTime = json.getString("ENDTIME");
		if (json.has("STARTDATE") && !json.isNull("STARTDATE"))
			wt.startDate = json.getString("STARTDATE");
		if (json.has("ENDDATE") && !json.isNull("ENDDATE"))
			wt.endDate = json.getString("ENDDATE");
		if (json.has("RECURWEEKDAY") && !json.isNull("RECURWEEKDAY"))
			wt.recurWeekday = json.getString("RECURWEEKDAY");
		if (json.has("RECURWEEK") && !json.isNull("RECURWEEK"))
			wt.recurWeek = json.getString("RECURWEEK");
		if (json.has("RECURMONTH") && !json.isNull("RECURMONTH"))
			wt.recurMonth = json.getString("RECURMONTH");
		if (json.has("RECURYEAR") && !json.isNull("RECURYEAR"))
			wt.recurYear = json.getString("RECURYEAR");
		if (json.has("RECURAFTER") && !json.isNull("RECURAFTER"))
			wt.recurAfter = Integer.parseInt(json.getString("RECURAFTER"));
		return wt;
	}

	public final String getType() {
		return type;
	}

	public final String getStartTime() {
		return startTime;
	}

	public final String getEndTime() {
		return endTime;
	}

	public final String getStartDate() {
		return startDate;
	}

	public final String getEndDate() {
		return endDate;
	}

	public final String getRecurWeekday() {
		return recurWeekday;
	}

	public final String getRecurWeek() {
		return recurWeek;
	}

	public final String getRecurMonth() {
		return recurMonth;
	}

	public final String getRecurYear() {
		return recurYear;
	}

	public final int getRecurAfter() {
		return recurAfter;
	}
}
