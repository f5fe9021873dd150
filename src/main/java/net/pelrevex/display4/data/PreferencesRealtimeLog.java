/*
 * Serializable record of one logged event: a numeric code, a text payload and a time value. The
 * accepted codes are defined as constants, grouped by area.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesRealtimeLog implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The codes run without gaps from 27 to 47, so a new code needs a value outside that range to
	 * stay distinct from the existing ones.
	 */
	public static final int EVENT_TIME_DISCREPANCY = 27;
	public static final int EVENT_BATTERY_DISCHARGING = 28;
	public static final int EVENT_LOW_MEMORY = 29;

	public static final int EVENT_CD_REFRESH_TOKEN = 30;
	public static final int EVENT_CD_REFRESH_TOKEN_FALLBACK = 31;
	public static final int EVENT_CD_GOOGLE_DRIVE = 32;
	public static final int EVENT_CD_URL_CONNECT = 33;
	public static final int EVENT_CD_EXTRACT_ERROR = 34;
	public static final int EVENT_CD_GOOGLE_DRIVE_PATH = 35;

	public static final int EVENT_CV_FAIL_INTRO = 36;
	public static final int EVENT_CV_FAIL_IDLE = 37;
	public static final int EVENT_CV_FAIL_LIFT = 38;
	public static final int EVENT_CV_FAIL_TOUCH = 39;
	public static final int EVENT_CAMPAIGN_VALIDATED = 40;

	public static final int EVENT_FOREGROUND = 41;
	public static final int EVENT_BACKGROUND = 42;

	public static final int EVENT_QR_CODE_PASS = 43;
	public static final int EVENT_QR_CODE_FAIL = 44;
	public static final int EVENT_QR_CODE_MISS = 45;
	public static final int EVENT_QR_CODE_NO_DATA = 46;
	public static final int EVENT_QR_FIXTURE_DUPLICATE = 47;

	/**
	 * Meant to hold one of the EVENT_ constants, though nothing here enforces that.
	 */
	public int code;
	public String data;
	public long time;
}
